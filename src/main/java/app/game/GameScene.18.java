package app.game;

import app.core.data.Flags;
import app.text.Draw;
import app.text.ScrollText;
import app.core.world.Effect;
import app.core.world.Hero;
import app.core.world.ImageBank;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScene {
    private int targetIndex = -1;
    private GameScreen game;
    public static boolean dialogActive;
    private boolean closing;
    public int lineCount;
    private int current;
    public boolean dirty;
    private int selection;
    private int scrollOffset;
    private int panelHeight;
    private int[] xPositions;
    private int[] yPositions;
    public static int frameCount;
    private int[] slotValues;
    private boolean[] hitFlags;
    private int stage;
    private boolean animating;
    private int difficulty;
    private int score;
    private int attackCount;
    private int colIndex;
    private int lastCol;
    private boolean paused;
    private boolean locked;
    public byte[] saveData;
    private int combo;
    private int blinkTick;
    private int itemTotal;
    private int menuState;
    public ScrollText canvas;
    public int mapWidth;
    private Hero player;
    private boolean checkedOut = false;
    public boolean loaded;
    public int count = 0;

    private void drawItemList(Graphics g2) {
        // The panel grows 15 px per line from a 20 px base and is capped at panelHeight. For
        // example, 4 lines give 80 px; with panelHeight 60 the width stays 60.
        int width = (20 + (15 * this.lineCount) > this.panelHeight ? this.panelHeight : 20 + (15 * this.lineCount)) + 0;
        // This centres the growing panel inside a panelHeight tall band that starts at y 100. For
        // example, panelHeight 200 and width 80 give a top of 60 + 100 = 160.
        this.game.menu.drawPanel(g2, ((this.panelHeight - width) >> 1) + 100, 240, width);
        // The clip is inset 10 px on each side of the panel. Rows that have not yet been revealed
        // by the growing panel are hidden.
        g2.setClip(10, ((this.panelHeight - width) >> 1) + 100 + 10, 220, width - 20);
        int startY = 100 + 0 + 10;
        g2.setColor(13456384);
        if (frameCount == 1) {
            ScrollText.drawOutlined(this.game.menu.strings.get(41), 31829, 16777215, 240 >> 1, startY, 17);
            startY = Draw.lineHeight + startY;
        } else if (this.xPositions == null) {
            g2.drawString(this.game.menu.strings.get(43), 240 >> 1, startY, 17);
            // The full 240 x 320 clip must be restored before the early return, or every later
            // draw this frame would stay clipped to the panel.
            g2.setClip(0, 0, 240, 320);
            return;
        }
        g2.drawString(this.game.menu.strings.get(44), 240 >> 1, startY, 17);
        int startY2 = startY + Draw.lineHeight;
        // xPositions and yPositions are read as pairs by index, so yPositions must be at least as
        // long as xPositions.
        int length = this.xPositions.length;
        for (int i2 = 0; i2 < length; i2++) {
            // Rows are 30 px apart. The icon's right edge sits at x 114, vertically centred, and
            // the count text starts at x 116, giving a 2 px gap.
            g2.drawImage(Effect.getIcon(this.xPositions[i2], -1, 100), 114, (i2 * 30) + startY2 + 15, 2 | 8);
            g2.drawString("X" + this.yPositions[i2], 116, (i2 * 30) + startY2 + 7, 4 | 16);
        }
        g2.setClip(0, 0, 240, 320);
    }

    private void drawButton(Graphics g2, String str, int x, int y, boolean flag) {
        int k2 = Draw.font.stringWidth(str);
        g2.setColor(0);
        if (flag) {
            int y2 = 286;
            Image icon;
            Image frame;
            // Short labels use the small button frame, longer ones the wide frame
            if (k2 == Draw.font.stringWidth("是")) {
                // scrollOffset cycles 0..3, so the alternate icon shows on one call in four.
                icon = this.scrollOffset == 3 ? ImageBank.get(93).frame(5) : ImageBank.get(93).frame(4);
                frame = ImageBank.get(93).frame(2);
            } else {
                icon = this.scrollOffset == 3 ? ImageBank.get(93).frame(7) : ImageBank.get(93).frame(6);
                frame = ImageBank.get(93).frame(3);
            }
            g2.drawImage(frame, x, y2, 0 | 1 | 2);
            g2.drawImage(icon, x, y2, 0 | 1 | 2);
            this.scrollOffset++;
            this.scrollOffset %= 4;
        }
        // The label only selects which frame of bank 93 is current. Unrecognised labels fall back
        // to frame 8, the same as the first label.
        if ("是".equals(str)) {
            ImageBank.get(93).frame(8);
        } else if ("否".equals(str)) {
            ImageBank.get(93).frame(9);
        } else if ("购买".equals(str)) {
            ImageBank.get(93).frame(10);
        } else if ("卖出".equals(str)) {
            ImageBank.get(93).frame(11);
        } else {
            ImageBank.get(93).frame(8);
        }
        // The button is always drawn at y 286, centred on x, whatever y is passed.
        g2.drawImage(ImageBank.get(93).currentFrame, x, 286, 0 | 1 | 2);
    }

    private void drawActionBar(Graphics g2) {
        int offsetFrame = 0;
        // height equals panelHeight, so the centring offset is 0 and the panel top is always 75.
        int height = this.panelHeight;
        this.game.menu.drawPanel(g2, ((this.panelHeight - height) >> 1) + 75, 240, height);
        g2.setColor(13456384);
        if (isStateKey(50) && this.menuState == 4) {
            g2.drawString(this.game.menu.strings.get(46), 120, 85, 17);
        } else {
            g2.drawString(this.game.menu.strings.get(45), 120, 85, 17);
        }
        int startY = 85 + (Draw.lineHeight + 30);
        switch (this.menuState) {
            case 1:
                // The hint is highlighted on one tick in four (blinkTick % 4 == 3). Only on that
                // tick is frame offset 0 used.
                boolean highlight = this.blinkTick % 4 == 3;
                offsetFrame = highlight ? 0 : 1;
                this.game.menu.drawKeyHint(g2, 120, startY, this.combo, highlight, offsetFrame, 0);
                break;
            case 2:
                if (this.player.isCharged()) {
                    this.game.menu.drawKeyHint(g2, 120, startY + 5, this.combo, false, 1, 0);
                    // When charged, the marker above the hint is drawn on three ticks out of four,
                    // so it blinks.
                    if (this.blinkTick % 4 != 3) {
                        ImageBank.get(31).frame(82);
                        g2.drawImage(ImageBank.get(31).currentFrame, 120, startY - 13, 1 | 32);
                        break;
                    }
                } else {
                    // Java's % keeps the sign of the left operand, so (blinkTick - 10) % 4 is
                    // negative or zero until blinkTick reaches 10. The first highlight therefore
                    // comes at tick 13, and it repeats every fourth tick after that.
                    boolean highlight2 = (this.blinkTick - 10) % 4 == 3;
                    // The non-highlighted frame is shown until blinkTick passes 10.
                    offsetFrame = this.blinkTick > 10 ? 0 : 1;
                    this.game.menu.drawKeyHint(g2, 120, startY + 5, this.combo, highlight2, offsetFrame, 2);
                    break;
                }
                break;
            case 4:
                for (int i2 = 0; i2 < this.itemTotal; i2++) {
                    int startOffset = 15;
                    if (this.itemTotal % 2 > 0) {
                        startOffset = 0;
                    }
                    // Hints are spaced 30 px apart and centred on x 120. An even count is shifted
                    // by 15 px. For example, 3 items land at 90, 120 and 150, and 2 items land at
                    // 105 and 135.
                    this.game.menu.drawKeyHint(g2, (i2 - (this.itemTotal / 2)) * 30 + 120 + startOffset, startY, this.combo, this.blinkTick % 4 == 3, this.blinkTick % 4 == 3 ? 0 : 1, 0);
                }
                break;
            default:
                break;
        }
        // One tick per draw; blinkTick drives all blink timing in this bar.
        this.blinkTick++;
    }

    private void drawTabs(Graphics g2, int x, int y, boolean left, boolean right) {
        drawArrows(g2, 50, y, true, true, this.selection);
    }

    /**
     * Arrows are placed x px either side of the screen centre 120. toggle 0 highlights the left
     * arrow; any positive toggle highlights the right one.
     */
    public final void drawArrows(Graphics g2, int x, int y, boolean left, boolean right, int toggle) {
        if (left) {
            Arrows.draw(g2, 120 - x, y, 1, toggle == 0);
        }
        if (right) {
            Arrows.draw(g2, x + 120, y, 2, toggle > 0);
        }
    }

    /**
     * Does nothing unless a dialog is active and still open (dirty). frameCount is used here as
     * the dialog kind and picks which keys are handled. Closing a panel sets dirty to false.
     */
    public final void handleDialogKeys() {
        if (!dialogActive) {
            return;
        }
        if (this.dirty) {
            // Keys are ignored until the dialog panel has fully opened
            if (20 + (15 * this.lineCount) >= this.panelHeight) {
                switch (frameCount) {
                    case 1:
                    case 4:
                        switch (Draw.pressedKey) {
                            case -7:
                            case -6:
                            case -5:
                            case 53:
                                // This is the inverse of the panel formula in drawItemList, so 20
                                // + 15 * lineCount fits panelHeight after closing. For example,
                                // panelHeight 200 gives (200 - 20) / 15 = 12 lines, and 20 + 15 *
                                // 12 = 200.
                                this.lineCount = (this.panelHeight - 20) / 15;
                                this.dirty = false;
                                // Listed items are added to the player only when the dialog is
                                // confirmed. A null list grants nothing.
                                if (this.xPositions != null) {
                                    for (int i2 = 0; i2 < this.xPositions.length; i2++) {
                                        this.player.addItem(this.xPositions[i2], this.yPositions[i2]);
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    case 3:
                        switch (Draw.pressedKey) {
                            case -7:
                            case -6:
                            case -5:
                            case 53:
                                this.lineCount = (this.panelHeight - 20) / 15;
                                this.dirty = false;
                                break;
                            default:
                                break;
                        }
                        break;
                    case 11:
                    case 12:
                    case 13:
                    case 14:
                    case 15:
                    case 16:
                    case 17:
                    case 18:
                        switch (Draw.pressedKey) {
                            case -3:
                            case 52:
                                this.selection--;
                                // Adding 2 before % keeps selection in 0..1 when it drops to -1,
                                // because Java's % keeps the sign of the left operand. For
                                // example, (-1 + 2) % 2 = 1.
                                this.selection = (this.selection + 2) % 2;
                                break;
                            case -4:
                            case 54:
                                this.selection++;
                                this.selection %= 2;
                                break;
                            // Cancelling writes 2 to Flags.values[1], while confirming writes the
                            // selection (0 or 1), so readers can tell the cancel exit apart.
                            case -7:
                                dialogActive = false;
                                this.game.resetSub();
                                Flags.values[1] = 2;
                                GameScreen.clearCamera();
                                break;
                            case -6:
                            case -5:
                            case 53:
                                dialogActive = false;
                                this.game.resetSub();
                                Flags.values[1] = this.selection;
                                GameScreen.clearCamera();
                                switch (frameCount) {
                                    case 11:
                                        // Only kind 11, confirmed on the first choice while
                                        // Flags.values[22] is positive, goes on to checkUnlock and
                                        // state 8.
                                        if (this.selection <= 0 && Flags.values[22] > 0) {
                                            checkUnlock();
                                            setState((byte) 8);
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    case 21:
                    case 22:
                    case 41:
                        switch (Draw.pressedKey) {
                            case -4:
                            case 54:
                                this.selection++;
                                this.selection %= 2;
                                break;
                            case -3:
                            case 52:
                                this.selection--;
                                this.selection = (this.selection + 2) % 2;
                                break;
                            case -6:
                            case -5:
                            case 53:
                                this.lineCount = (this.panelHeight - 20) / 15;
                                this.dirty = false;
                                break;
                            default:
                                break;
                        }
                        break;
                    case 23:
                    case 24:
                    case 27:
                    case 28:
                    case 32:
                    case 33:
                    case 46:
                    case 52:
                    case 54:
                    case 55:
                    case 56:
                    case 59:
                    case 60:
                    case 61:
                    case 62:
                    case 63:
                    case 64:
                    case 65:
                    case 66:
                        switch (Draw.pressedKey) {
                            case -7:
                            case -6:
                            case -5:
                            case 53:
                                // Kind 33 cannot be dismissed until lineCount has reached 20. All
                                // other kinds in this group close on the first confirm key.
                                if (frameCount != 33 || this.lineCount >= 20) {
                                    this.lineCount = (this.panelHeight - 20) / 15;
                                    this.dirty = false;
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    case 25:
                    case 26:
                        switch (Draw.pressedKey) {
                            case -7:
                            case -6:
                            case -5:
                            case 53:
                                this.lineCount = (this.panelHeight - 20) / 15;
                                this.dirty = false;
                                break;
                            default:
                                break;
                        }
                        break;
                    // Kind 31 drives live player control, so each branch below works from the
                    // player's state rather than from the dialog.
                    case 31:
                        switch (this.player.getState()) {
                            case 1:
                            case 20:
                                // Holding key -2 or 56 with weapon 0 switches to state 5 instead
                                // of any other handling in this state.
                                if ((!hasKey(-2) && !hasKey(56)) || !this.player.isWeapon(0)) {
                                    // Holding 53 or -5 starts charging on the first frame. On
                                    // later frames a full charge moves to state 16, and letting go
                                    // of the key clears the charge.
                                    if (Draw.heldKey != 53 && Draw.heldKey != -5) {
                                        this.player.resetCharge();
                                    } else if (!this.player.charging) {
                                        this.player.charging = true;
                                    } else if (this.player.isCharged()) {
                                        this.player.setState(16);
                                    }
                                    // Releasing the attack key moves to state 11. This check runs
                                    // after the charge check, so a release on the same frame wins
                                    // over state 16.
                                    if (Draw.releasedKey == 53 || Draw.releasedKey == -5) {
                                        this.player.setState(11);
                                        resetFlags();
                                        break;
                                    }
                                    // A jump sets state 3 with an upward speed of -24. Horizontal
                                    // drift is then chosen from keys 49 and 51.
                                    if (hasKey(-1) || hasKey(50) || hasKey(49) || hasKey(51)) {
                                        this.player.setState(3);
                                        this.player.setSpeedY(-24);
                                        if (hasKey(51)) {
                                            // With both 49 and 51 held, the key pressed this frame
                                            // picks the side. With neither freshly pressed, the
                                            // player keeps the current facing.
                                            if (hasKey(49)) {
                                                if (Draw.pressedKey == 51) {
                                                    movePlayer(2);
                                                    if (isStateKey(51)) {
                                                        resetStateKey();
                                                    }
                                                } else if (Draw.pressedKey == 49) {
                                                    movePlayer(1);
                                                    if (isStateKey(49)) {
                                                        resetStateKey();
                                                    }
                                                } else if (Draw.pressedKey == -1 || Draw.pressedKey == 50) {
                                                    if (isStateKey(50) && this.menuState == 1) {
                                                        resetStateKey();
                                                    }
                                                } else {
                                                    movePlayer(this.player.getFacing());
                                                }
                                            } else if (Draw.pressedKey != -1 && Draw.pressedKey != 50) {
                                                movePlayer(2);
                                                if (isStateKey(51)) {
                                                    resetStateKey();
                                                }
                                            }
                                        } else if (hasKey(49)) {
                                            if (Draw.pressedKey != -1 && Draw.pressedKey != 50) {
                                                movePlayer(1);
                                                if (isStateKey(49)) {
                                                    resetStateKey();
                                                }
                                            }
                                        } else if (isStateKey(50) && this.menuState == 1) {
                                            resetStateKey();
                                        }
                                    }
                                    // Holding both horizontal directions at once moves neither
                                    // way.
                                    if (hasKey(-4) || hasKey(54)) {
                                        if (!hasKey(-3) && !hasKey(52)) {
                                            movePlayer(2);
                                            if (isStateKey(54)) {
                                                resetStateKey();
                                            }
                                        }
                                    } else if (hasKey(-3) || hasKey(52)) {
                                        movePlayer(1);
                                        if (isStateKey(52)) {
                                            resetStateKey();
                                        }
                                    }
                                } else {
                                    this.player.setState(5);
                                }
                                break;
                            case 2:
                                // In state 2 the attack starts as soon as the key is held, with no
                                // charge step.
                                if (Draw.heldKey == 53 || Draw.heldKey == -5) {
                                    this.player.setState(11);
                                    resetFlags();
                                    break;
                                }
                                if (hasKey(-1) || hasKey(50) || hasKey(49) || hasKey(51)) {
                                    this.player.setState(3);
                                    this.player.setSpeedY(-24);
                                    if (hasKey(51)) {
                                        if (hasKey(49)) {
                                            if (Draw.pressedKey == 51) {
                                                movePlayer(2);
                                                if (isStateKey(51)) {
                                                    resetStateKey();
                                                }
                                            } else if (Draw.pressedKey == 49) {
                                                movePlayer(1);
                                                if (isStateKey(49)) {
                                                    resetStateKey();
                                                }
                                            } else if (Draw.pressedKey == -1 || Draw.pressedKey == 50) {
                                                if (isStateKey(50) && this.menuState == 1) {
                                                    resetStateKey();
                                                }
                                            } else {
                                                movePlayer(this.player.getFacing());
                                            }
                                        } else if (Draw.pressedKey != -1 && Draw.pressedKey != 50) {
                                            movePlayer(2);
                                            if (isStateKey(51)) {
                                                resetStateKey();
                                            }
                                        }
                                    } else if (hasKey(49)) {
                                        if (Draw.pressedKey != -1 && Draw.pressedKey != 50) {
                                            movePlayer(1);
                                            if (isStateKey(49)) {
                                                resetStateKey();
                                            }
                                        }
                                    } else if (isStateKey(50) && this.menuState == 1) {
                                        resetStateKey();
                                    }
                                } else if (hasKey(-4) || hasKey(54) || hasKey(-3) || hasKey(52)) {
                                    if (!hasKey(-4) && !hasKey(54)) {
                                        movePlayer(1);
                                        if (isStateKey(52)) {
                                            resetStateKey();
                                        }
                                    } else if (!hasKey(-3) && !hasKey(52)) {
                                        movePlayer(2);
                                        if (isStateKey(54)) {
                                            resetStateKey();
                                        }
                                    } else {
                                        // Both horizontal directions held at once stops the run
                                        // and returns to state 1.
                                        this.player.setState(1);
                                    }
                                } else {
                                    this.player.setState(1);
                                }
                                break;
                            case 3:
                                if (Draw.heldKey == 53 || Draw.heldKey == -5) {
                                    this.player.setState(11);
                                    resetFlags();
                                    break;
                                }
                                if (hasKey(-4) || hasKey(54) || hasKey(-3) || hasKey(52)) {
                                    if (!hasKey(-4) && !hasKey(54)) {
                                        movePlayer(1);
                                    } else if (!hasKey(-3) && !hasKey(52)) {
                                        movePlayer(2);
                                    }
                                }
                                if (this.player.isWeapon(0)) {
                                    // An air attack needs a fresh press and attackLocked false.
                                    // With airStep above 0 it gives a small lift of -16 and marks
                                    // an air attack; otherwise vertical speed is zeroed and
                                    // checkedOut is set.
                                    if ((Draw.pressedKey == -1 || Draw.pressedKey == 50 || Draw.pressedKey == 49 || Draw.pressedKey == 51) && !this.player.attackLocked) {
                                        this.player.setState(4);
                                        this.checkedOut = false;
                                        if (this.player.getAirStep() > 0) {
                                            this.player.setSpeedY(-16);
                                            this.player.setAirAttack(true);
                                        } else {
                                            this.player.setSpeedY(0);
                                            this.checkedOut = true;
                                        }
                                        if (Draw.pressedKey == 51) {
                                            movePlayer(2);
                                        } else if (Draw.pressedKey == 49) {
                                            movePlayer(1);
                                        }
                                        if (isStateKey(50) && this.menuState == 4) {
                                            resetStateKey();
                                        }
                                        // The effect is spawned 10 px below the player's position.
                                        this.player.spawnEffect(5, this.player.getDepth(), this.player.getX(), this.player.getY() + 10);
                                    }
                                } else if (this.player.isWeapon(1) && !this.player.climbing && !this.player.hurt && this.player.getAirStep() >= 0 && this.player.getAirStep() < 4 && (hasKey(49) || hasKey(51))) {
                                    if (hasKey(51)) {
                                        if (hasKey(49)) {
                                            // With both diagonal keys held, the held key must
                                            // match the facing for the dash to start.
                                            if (Draw.heldKey == 51) {
                                                if (this.player.getFacing() == 2) {
                                                    this.player.setState(8);
                                                    this.player.setSpeedX(5);
                                                }
                                            } else if (Draw.heldKey == 49 && this.player.getFacing() == 1) {
                                                this.player.setState(8);
                                                this.player.setSpeedX(-5);
                                            }
                                        } else if (this.player.getFacing() == 2) {
                                            this.player.setState(8);
                                            this.player.setSpeedX(5);
                                        }
                                    } else if (this.player.getFacing() == 1) {
                                        this.player.setState(8);
                                        this.player.setSpeedX(-5);
                                    }
                                }
                                break;
                            case 4:
                                if (Draw.heldKey == 53 || Draw.heldKey == -5) {
                                    this.player.setState(11);
                                    resetFlags();
                                    break;
                                } else if (hasKey(-4) || hasKey(54) || hasKey(-3) || hasKey(52)) {
                                    if (!hasKey(-4) && !hasKey(54)) {
                                        movePlayer(1);
                                        break;
                                    } else if (!hasKey(-3) && !hasKey(52)) {
                                        movePlayer(2);
                                        break;
                                    }
                                }
                                break;
                            case 5:
                                // Letting go of the down keys jumps the animation straight to
                                // frame 7. It does nothing once the animation is at frame 7 or
                                // later.
                                if (!hasKey(-2) && !hasKey(56) && this.player.getAnimation().getFrame() < 7) {
                                    this.player.getAnimation().setFrame(7);
                                    break;
                                }
                                break;
                            case 8:
                                // The wall slide keeps pushing while the key toward the facing
                                // side is held. Letting go ends the slide and rewinds the
                                // animation to frame 2.
                                if (this.player.wallSliding) {
                                    if (this.player.getFacing() == 2) {
                                        if (hasKey(51)) {
                                            this.player.setSpeedX(5);
                                            break;
                                        } else {
                                            this.player.wallSliding = false;
                                            this.player.getAnimation().setFrame(2);
                                            break;
                                        }
                                    } else if (hasKey(49)) {
                                        this.player.setSpeedX(-5);
                                        break;
                                    } else {
                                        this.player.wallSliding = false;
                                        this.player.getAnimation().setFrame(2);
                                        break;
                                    }
                                }
                                break;
                            case 11:
                                // State 11 reaches the combo check only while climbing and while
                                // the tile below is not an action tile.
                                if (!this.player.climbing || isActionKey(tileIndexBelow(this.player, 0, 0))) {
                                    break;
                                }
                                // falls through to the combo check shared with states 12 to 14
                            case 12:
                            case 13:
                            case 14:
                                // The combo step passed to canCombo is state - 11 + 1, so state 11
                                // asks for step 1 and state 14 for step 4. The animation must be
                                // past frame 0.
                                if ((Draw.heldKey == 53 || Draw.heldKey == -5) && this.player.getAnimation().getFrame() > 0 && this.player.canCombo((this.player.getState() - 11) + 1)) {
                                    this.player.advanceCombo(1);
                                }
                                break;
                            case 16:
                                // specialUsed makes the special fire only once per charge. The
                                // sound played depends on the current weapon.
                                if ((Draw.releasedKey == 53 || Draw.releasedKey == -5) && !this.player.specialUsed) {
                                    this.player.specialUsed = true;
                                    this.player.resetCharge();
                                    resetFlags();
                                    if (this.player.isWeapon(0)) {
                                        GameScreen.playSfx("spd");
                                        break;
                                    } else if (this.player.isWeapon(1)) {
                                        GameScreen.playSfx("sgb");
                                        break;
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    case 43:
                    case 44:
                    case 45:
                    case 51:
                    case 53:
                        switch (Draw.pressedKey) {
                            case -4:
                            case 54:
                                this.selection++;
                                this.selection %= 2;
                                break;
                            case -3:
                            case 52:
                                this.selection--;
                                this.selection = (this.selection + 2) % 2;
                                break;
                            case -6:
                            case -5:
                            case 53:
                                this.lineCount = (this.panelHeight - 20) / 15;
                                this.dirty = false;
                                // For kind 51, confirming the first choice adds -1 of the item at
                                // the menu's selected index.
                                if (this.selection <= 0 && frameCount == 51) {
                                    this.player.addItem(this.player.itemAt(this.game.menu.selectedIndex), -1);
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    case 102:
                    case 104:
                    case 105:
                    case 114:
                        switch (Draw.pressedKey) {
                            case -6:
                            case -5:
                            case 53:
                                // These kinds close with lineCount -1 instead of the panel-fit
                                // value used by the other kinds.
                                this.lineCount = -1;
                                this.dirty = false;
                                break;
                            default:
                                break;
                        }
                        break;
                    case 103:
                    case 106:
                    case 108:
                    case 109:
                    case 110:
                    case 111:
                    case 112:
                    case 113:
                    case 115:
                    case 116:
                        switch (Draw.pressedKey) {
                            case -7:
                                // Key -7 always closes with selection 1. Key -6 closes with
                                // selection 0 only after the text canvas has reached its end.
                                this.selection = 1;
                                this.lineCount = -1;
                                this.dirty = false;
                                GameScreen.clearCamera();
                                break;
                            case -6:
                                if (this.canvas.isAtEnd()) {
                                    this.selection = 0;
                                    this.lineCount = -1;
                                    this.dirty = false;
                                    GameScreen.clearCamera();
                                }
                                break;
                            case -3:
                            case -4:
                            case 52:
                            case 54:
                                return;
                            default:
                                break;
                        }
                        break;
                    case 107:
                        // Short-circuit order matters: canvas.handleKey is only called for keys 53
                        // and -5, and the dialog closes only when it returns true.
                        if ((Draw.pressedKey == 53 || Draw.pressedKey == -5) && this.canvas.handleKey(Draw.pressedKey)) {
                            this.lineCount = -1;
                            this.dirty = false;
                        }
                        break;
                    // Any kind not listed above ignores keys.
                    default:
                        return;
                }
            }
        }
    }
}
