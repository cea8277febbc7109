package app.game;

import game.core.GameCanvas;
import game.core.Sprite;
import game.data.Flags;
import game.entity.Hero;

/**
 * Turns this frame's keys into actions for the current scene state. The states handled here are 1
 * (play), 4 (handlePauseKeys), 5 (chapter strip), 6 (level list), 7 (result), 8 (game over) and 9
 * (handleOptionKeys). Each action accepts two key codes, for example -4 or 54, and the pairs must
 * be kept together when changing keys.
 */
public final class GameScene {
  private int state;
  private int previousState = -1;
  private GameScreen game;
  /**
   * When set, handleInput sends all input to handleScriptInput. This check comes before
   * game.paused and before every state.
   */
  public static boolean scriptRunning;
  private boolean loading;
  public boolean active;
  private int[] values;
  private int[] offsets;
  public static int count;
  private int[] limits;
  private int[] counters;
  private boolean[] marks;
  private int frameCount;
  private boolean levelMenuLocked;
  private int timer;
  /**
   * Together with unlockedLevel, this marks the newest level that can be reached. It starts at
   * chapter 1, level 0 and only moves forward in state 7.
   */
  private int unlockedChapter = 1;
  private int unlockedLevel;
  private int chapter;
  private int level;
  private int cursor;
  private int selection;
  /**
   * Indexed as (chapter - 1) * 5 + level.
   */
  private boolean[] levelUnlocked;
  private boolean paused;
  private int scrollY;
  private int slideSpeed;
  private boolean slideFinished;
  private int scrollX;
  private int levelMenuTicks;
  private int resultTicks;
  private boolean resultAnimating;
  private int gameOverTicks;
  public int score;
  public byte[] saveData;
  public Sprite sprite;
  public int money;
  private Hero hero;
  private boolean lastLevelCleared;
  /**
   * Holds the skill number queued by a skill key. While it is above 0, no gameplay key is read
   * outside chapter 0.
   */
  private int pendingSkill;
  private boolean doubleJumpFromRest = false;
  public boolean soundOn;
  public int stageId;
  public int bonusPoints = 0;

  /**
   * Reads GameCanvas.pressedKey, heldKey and releasedKey, so how an action triggers depends on
   * which of the three is tested.
   */
  public final void handleInput() {
      if (scriptRunning) {
          this.handleScriptInput();
          return;
      }
      if (this.game.paused) {
          return;
      }
      // Nothing runs after this switch, so return and break keys both end the method. Code added
      // after the switch would run only on the break keys paths.
      keys: switch (this.state) {
          case 1:
              {
                  // An open menu takes every key. Mode 5 only confirms; any other mode forwards
                  // the keys to the menu.
                  if (this.game.menu.isOpen) {
                      switch (this.game.menu.mode) {
                          case 5:
                              this.game.menu.confirmSelection();
                              break;
                          default:
                              this.game.menu.handleKeys();
                              return;
                      }
                      break;
                  }
                  // The chapter 0 branch has no skill keys, no charge and no attack. Its -6 key
                  // also skips the Flags.values[17] check used in other chapters.
                  if (this.chapter == 0) {
                      if (GameCanvas.pressedKey == -6) {
                          this.setState(4);
                          this.initState();
                      } else if (GameCanvas.pressedKey == -7) {
                          // Without isFullVersion, -7 shows dialog 104 instead of opening state 9.
                          if (!this.isFullVersion((byte) 0)) {
                              this.showDialog(this.getText(104), 104);
                          } else {
                              this.setState(9);
                              this.initState();
                          }
                      } else {
                          // 48 switches character only from states 1 and 20. In any other state,
                          // 48 falls through to the hero switch like any other key.
                          if (!this.hero.isInState(1) && !this.hero.isInState(20) || GameCanvas.pressedKey != 48) {
                              switch (this.hero.getState()) {
                                  case 1:
                                  case 20:
                                      if (!this.isKeyHeld(-2) && !this.isKeyHeld(56) || !this.hero.isCharacter(0)) {
                                          // The four jump codes all start a jump. 49 and 51 also
                                          // step left or right, but -1 and 50 jump straight up
                                          // even while 49 or 51 is held.
                                          if (this.isKeyHeld(-1) || this.isKeyHeld(50) || this.isKeyHeld(49) || this.isKeyHeld(51)) {
                                              this.hero.setState(3);
                                              // A jump from the ground starts at vertical velocity
                                              // -24.
                                              this.hero.setVelocityY(-24);
                                              if (this.isKeyHeld(51)) {
                                                  // When 49 and 51 are both held, the one pressed this
                                                  // frame decides the direction. If neither was just
                                                  // pressed, the hero keeps its current direction.
                                                  if (this.isKeyHeld(49)) {
                                                      if (GameCanvas.pressedKey == 51) {
                                                          this.walk(2);
                                                      } else if (GameCanvas.pressedKey == 49) {
                                                          this.walk(1);
                                                      } else if (GameCanvas.pressedKey != -1 && GameCanvas.pressedKey != 50) {
                                                          this.walk(this.hero.getDirection());
                                                      }
                                                  } else if (GameCanvas.pressedKey != -1 && GameCanvas.pressedKey != 50) {
                                                      this.walk(2);
                                                  }
                                              } else if (this.isKeyHeld(49) && GameCanvas.pressedKey != -1 && GameCanvas.pressedKey != 50) {
                                                  this.walk(1);
                                              }
                                          }
                                          // -4/54 steps toward direction 2 and -3/52 toward
                                          // direction 1. With both held, the hero takes no step.
                                          if (!this.isKeyHeld(-4) && !this.isKeyHeld(54)) {
                                              if (!this.isKeyHeld(-3) && !this.isKeyHeld(52)) {
                                                  break keys;
                                              }
                                              this.walk(1);
                                              return;
                                          }
                                          if (!this.isKeyHeld(-3) && !this.isKeyHeld(52)) {
                                              this.walk(2);
                                              return;
                                          }
                                          break keys;
                                      }
                                      // Only character 0 enters state 5 by holding -2/56; other
                                      // characters ignore those keys here.
                                      this.hero.setState(5);
                                      return;
                                  case 2:
                                      // With no keys held, or with both directions held, the hero
                                      // returns to state 1.
                                      if (!this.isKeyHeld(-1) && !this.isKeyHeld(50) && !this.isKeyHeld(49) && !this.isKeyHeld(51)) {
                                          if (!this.isKeyHeld(-4) && !this.isKeyHeld(54) && !this.isKeyHeld(-3) && !this.isKeyHeld(52)) {
                                              this.hero.setState(1);
                                              return;
                                          }
                                          if (!this.isKeyHeld(-4) && !this.isKeyHeld(54)) {
                                              this.walk(1);
                                              return;
                                          }
                                          if (!this.isKeyHeld(-3) && !this.isKeyHeld(52)) {
                                              this.walk(2);
                                              return;
                                          }
                                          this.hero.setState(1);
                                          return;
                                      }
                                      this.hero.setState(3);
                                      this.hero.setVelocityY(-24);
                                      if (this.isKeyHeld(51)) {
                                          if (this.isKeyHeld(49)) {
                                              if (GameCanvas.pressedKey == 51) {
                                                  this.walk(2);
                                                  return;
                                              }
                                              if (GameCanvas.pressedKey != 49) {
                                                  if (GameCanvas.pressedKey != -1 && GameCanvas.pressedKey != 50) {
                                                      this.walk(this.hero.getDirection());
                                                      return;
                                                  }
                                                  break keys;
                                              }
                                              // This plain break lands on the shared walk(1) after
                                              // the hero switch.
                                              break;
                                          }
                                          if (GameCanvas.pressedKey != -1 && GameCanvas.pressedKey != 50) {
                                              this.walk(2);
                                              return;
                                          }
                                          break keys;
                                      }
                                      if (this.isKeyHeld(49) && GameCanvas.pressedKey != -1 && GameCanvas.pressedKey != 50) {
                                          break;
                                      }
                                      break keys;
                                  case 3:
                                      // Second jump in mid-air
                                      if (this.hero.isCharacter(0) && (GameCanvas.pressedKey == -1 || GameCanvas.pressedKey == 50 || GameCanvas.pressedKey == 49
                                              || GameCanvas.pressedKey == 51) && !this.hero.doubleJumpUsed) {
                                          this.hero.setState(4);
                                          this.doubleJumpFromRest = false;
                                          // When already falling (velocity above 0), the second
                                          // jump kicks up at -16 and calls setDoubleJump(true).
                                          // While still rising it only zeroes the vertical speed
                                          // and sets doubleJumpFromRest.
                                          if (this.hero.getVelocityY() > 0) {
                                              this.hero.setVelocityY(-16);
                                              this.hero.setDoubleJump(true);
                                          } else {
                                              this.hero.setVelocityY(0);
                                              this.doubleJumpFromRest = true;
                                          }
                                          if (GameCanvas.pressedKey == 51) {
                                              this.walk(2);
                                          } else if (GameCanvas.pressedKey == 49) {
                                              this.walk(1);
                                          }
                                          // The effect is placed 10 below the hero's y.
                                          this.hero.addEffect(5, this.hero.getLayer(), this.hero.getX(), this.hero.getY() + 10);
                                          return;
                                      }
                                  // State 3 falls into this case when no second jump happens, so
                                  // both air states share the same steering.
                                  case 4:
                                      if (!this.isKeyHeld(-4) && !this.isKeyHeld(54) && !this.isKeyHeld(-3) && !this.isKeyHeld(52)) {
                                          break keys;
                                      }
                                      if (this.isKeyHeld(-4) || this.isKeyHeld(54)) {
                                          if (!this.isKeyHeld(-3) && !this.isKeyHeld(52)) {
                                              this.walk(2);
                                              return;
                                          }
                                          break keys;
                                      }
                                      // Only -3/52 is held here; the plain break reaches the
                                      // shared walk(1).
                                      break;
                                  case 5:
                                      // Releasing -2/56 before the state 5 animation reaches frame
                                      // 7 jumps it straight to frame 7.
                                      if (!this.isKeyHeld(-2) && !this.isKeyHeld(56) && this.hero.getAnimation().getFrame() < 7) {
                                          this.hero.getAnimation().setFrame(7);
                                          return;
                                      }
                                      break keys;
                                  default:
                                      break keys;
                              }
                              // This is the shared tail of the chapter 0 hero switch. Every plain
                              // break above lands here and steps toward direction 1. One example
                              // is pressing 49 while both 49 and 51 are held in state 2. Another
                              // is holding only -3/52 in state 3 or 4.
                              this.walk(1);
                              break;
                          }
                          // Switches to the next character that is available
                          int next;
                          int index;
                          // Scans forward from the next index, wrapping modulo 3, and skips
                          // characters whose level is 0 or less. Example: current 2 with levels
                          // {1,0,3} starts at 0 and picks 0. With {0,0,3} it visits 0, 1, 2 and
                          // stops on the current one, so nothing changes and no sound plays. At
                          // least one of the three levels must be above 0, or the loop never ends.
                          for (index = (next = this.hero.getCharacterIndex() + 1) % 3; this.hero.getCharacterLevels()[index] <= 0; index++, index %= 3) {}
                          if (this.hero.getCharacterIndex() != index) {
                              this.hero.setCharacter(index);
                              GameScreen.playSfx("cc");
                          }
                      }
                  } else if (!this.hero.isLocked() && this.pendingSkill <= 0) {
                      if (GameCanvas.pressedKey == -6) {
                          if (!this.game.paused) {
                              // -6 opens state 4 only when Flags.values[17] is above 0; otherwise
                              // it shows tip 54.
                              if (Flags.values[17] <= 0) {
                                  this.game.showTip(54, true);
                                  break;
                              }
                              this.setState(4);
                              this.initState();
                              break;
                          }
                      } else {
                          if (GameCanvas.pressedKey == -7) {
                              if (!this.isFullVersion((byte) 0)) {
                                  this.showDialog(this.getText(104), 104);
                                  break;
                              }
                              this.setState(9);
                              this.initState();
                              break;
                          }
                          if ((this.hero.isInState(1) || this.hero.isInState(20)) && GameCanvas.pressedKey == 48) {
                              int next;
                              int index;
                              // Same scan as in the chapter 0 branch, with the same need for at
                              // least one character level above 0.
                              for (index = (next = this.hero.getCharacterIndex() + 1) % 3; this.hero.getCharacterLevels()[index] <= 0; index++, index %= 3) {}
                              if (this.hero.getCharacterIndex() != index) {
                                  this.hero.setCharacter(index);
                                  GameScreen.playSfx("cc");
                              }
                              break;
                          }
                          // Skills can start only from states 1 and 20.
                          if (this.hero.isInState(1) || this.hero.isInState(20)) {
                              if (this.pendingSkill > 0) {
                                  return;
                              }
                              // Skill keys: each needs a character level and costs energy
                              switch (GameCanvas.pressedKey) {
                                  // Each skill key needs a minimum character level (4 for this
                                  // key) and costs energy. The cost depends on the character: 40
                                  // for character 0, 60 for character 1, 60 for the rest. Energy
                                  // is taken only after the check passes, so a shortfall calls
                                  // showLowEnergy and queues nothing.
                                  case 35:
                                      if (this.hero.getCharacterLevels()[this.hero.getCharacterIndex()] < 4) {
                                          this.game.showTip(55, true);
                                          break;
                                      }
                                      if (this.hero.isCharacter(0)) {
                                          if (this.hero.getEnergy() < 40) {
                                              this.showLowEnergy();
                                              break;
                                          }
                                          this.pendingSkill = 4;
                                          this.hero.addEnergy(-40);
                                          break;
                                      }
                                      if (this.hero.isCharacter(1)) {
                                          if (this.hero.getEnergy() < 60) {
                                              this.showLowEnergy();
                                              break;
                                          }
                                          this.pendingSkill = 2;
                                          this.hero.addEnergy(-60);
                                          break;
                                      }
                                      if (this.hero.getEnergy() < 60) {
                                          this.showLowEnergy();
                                          break;
                                      }
                                      this.pendingSkill = 12;
                                      this.hero.addEnergy(-60);
                                      break;
                                  // Needs level 3. Character 0 has no skill on this key: no tip,
                                  // no cost, nothing queued.
                                  case 42:
                                      if (this.hero.getCharacterLevels()[this.hero.getCharacterIndex()] < 3) {
                                          this.game.showTip(55, true);
                                          break;
                                      }
                                      if (!this.hero.isCharacter(0)) {
                                          if (this.hero.isCharacter(1)) {
                                              if (this.hero.getEnergy() < 40) {
                                                  this.showLowEnergy();
                                                  break;
                                              }
                                              this.pendingSkill = 14;
                                              this.hero.addEnergy(-40);
                                              break;
                                          }
                                          if (this.hero.getEnergy() < 50) {
                                              this.showLowEnergy();
                                              break;
                                          }
                                          this.pendingSkill = 1;
                                          this.hero.addEnergy(-50);
                                      }
                                      break;
                                  // Needs level 1. Character 0 must also pass canUseSkill, and a
                                  // failure there shows the same tip 55 as a level that is too
                                  // low.
                                  case 55:
                                      if (this.hero.getCharacterLevels()[this.hero.getCharacterIndex()] < 1) {
                                          this.game.showTip(55, true);
                                          break;
                                      }
                                      if (this.hero.isCharacter(0)) {
                                          if (!this.canUseSkill()) {
                                              this.game.showTip(55, true);
                                              break;
                                          }
                                          if (this.hero.getEnergy() < 20) {
                                              this.showLowEnergy();
                                              break;
                                          }
                                          this.pendingSkill = 6;
                                          this.hero.addEnergy(-20);
                                          break;
                                      }
                                      if (this.hero.isCharacter(1)) {
                                          if (this.hero.getEnergy() < 40) {
                                              this.showLowEnergy();
                                              break;
                                          }
                                          this.pendingSkill = 15;
                                          this.hero.addEnergy(-40);
                                          break;
                                      }
                                      if (this.hero.getEnergy() < 30) {
                                          this.showLowEnergy();
                                          break;
                                      }
                                      this.pendingSkill = 7;
                                      this.hero.addEnergy(-30);
                                      break;
                                  // Needs level 2. Costs are 20, 50 and 40 for character 0,
                                  // character 1 and the rest.
                                  case 57:
                                      if (this.hero.getCharacterLevels()[this.hero.getCharacterIndex()] < 2) {
                                          this.game.showTip(55, true);
                                          break;
                                      }
                                      if (this.hero.isCharacter(0)) {
                                          if (this.hero.getEnergy() < 20) {
                                              this.showLowEnergy();
                                              break;
                                          }
                                          this.pendingSkill = 16;
                                          this.hero.addEnergy(-20);
                                          break;
                                      }
                                      if (this.hero.isCharacter(1)) {
                                          if (this.hero.getEnergy() < 50) {
                                              this.showLowEnergy();
                                              break;
                                          }
                                          this.pendingSkill = 17;
                                          this.hero.addEnergy(-50);
                                          break;
                                      }
                                      if (this.hero.getEnergy() < 40) {
                                          this.showLowEnergy();
                                          break;
                                      }
                                      this.pendingSkill = 3;
                                      this.hero.addEnergy(-40);
                                      break;
                                  default:
                                      break;
                              }
                              // Entering state 6 sends the state switch below to its default
                              // return, so starting a skill uses up the rest of this frame's
                              // input.
                              if (this.pendingSkill > 0) {
                                  this.hero.setState(6);
                              }
                          }
                          switch (this.hero.getState()) {
                              case 1:
                              case 20:
                                  // Character 0 holding -2/56 goes to state 5 and skips the charge
                                  // and jump handling.
                                  if (!this.isKeyHeld(-2) && !this.isKeyHeld(56) || !this.hero.isCharacter(0)) {
                                      // The first frame with fire (53/-5) held only sets
                                      // chargeStarted. Later held frames switch to state 16 once
                                      // isCharged. Any frame without fire held resets the charge.
                                      if (GameCanvas.heldKey != 53 && GameCanvas.heldKey != -5) {
                                          this.hero.resetCharge();
                                      } else if (!this.hero.chargeStarted) {
                                          this.hero.chargeStarted = true;
                                      } else if (this.hero.isCharged()) {
                                          this.hero.setState(16);
                                      }
                                      // From states 1 and 20, a plain attack fires when fire is
                                      // released, not pressed. In states 2, 3 and 4, holding fire
                                      // attacks at once.
                                      if (GameCanvas.releasedKey != 53 && GameCanvas.releasedKey != -5) {
                                          if (this.isKeyHeld(-1) || this.isKeyHeld(50) || this.isKeyHeld(49) || this.isKeyHeld(51)) {
                                              this.hero.setState(3);
                                              this.hero.setVelocityY(-24);
                                              if (this.isKeyHeld(51)) {
                                                  if (this.isKeyHeld(49)) {
                                                      if (GameCanvas.pressedKey == 51) {
                                                          this.walk(2);
                                                      } else if (GameCanvas.pressedKey == 49) {
                                                          this.walk(1);
                                                      } else if (GameCanvas.pressedKey != -1 && GameCanvas.pressedKey != 50) {
                                                          this.walk(this.hero.getDirection());
                                                      }
                                                  } else if (GameCanvas.pressedKey != -1 && GameCanvas.pressedKey != 50) {
                                                      this.walk(2);
                                                  }
                                              } else if (this.isKeyHeld(49) && GameCanvas.pressedKey != -1 && GameCanvas.pressedKey != 50) {
                                                  this.walk(1);
                                              }
                                              // The jump boost is decided once, when the jump
                                              // starts.
                                              if (this.shouldBoostJump()) {
                                                  this.hero.setJumpBoost(true);
                                              }
                                          }
                                          if (!this.isKeyHeld(-4) && !this.isKeyHeld(54)) {
                                              if (!this.isKeyHeld(-3) && !this.isKeyHeld(52)) {
                                                  return;
                                              }
                                              this.walk(1);
                                              break keys;
                                          }
                                          if (!this.isKeyHeld(-3) && !this.isKeyHeld(52)) {
                                              this.walk(2);
                                              break keys;
                                          }
                                          return;
                                      }
                                      this.hero.setState(11);
                                      this.startAttack();
                                      break keys;
                                  }
                                  this.hero.setState(5);
                                  break keys;
                              case 2:
                                  // In this state, holding fire attacks immediately instead of
                                  // charging.
                                  if (GameCanvas.heldKey != 53 && GameCanvas.heldKey != -5) {
                                      if (!this.isKeyHeld(-1) && !this.isKeyHeld(50) && !this.isKeyHeld(49) && !this.isKeyHeld(51)) {
                                          if (!this.isKeyHeld(-4) && !this.isKeyHeld(54) && !this.isKeyHeld(-3) && !this.isKeyHeld(52)) {
                                              this.hero.setState(1);
                                              // Stopping over a tile that is not blocking, and off
                                              // any platform, becomes a fall from rest (velocity
                                              // 0) instead of state 1.
                                              if (!isBlockingTile(this.tileAt(this.tileIndexAt(this.hero, this.hero.getTileX(), 0))) && !isOnPlatform(this.hero)) {
                                                  this.hero.setState(3);
                                                  this.hero.setVelocityY(0);
                                                  break keys;
                                              }
                                              return;
                                          }
                                          if (!this.isKeyHeld(-4) && !this.isKeyHeld(54)) {
                                              this.walk(1);
                                              break keys;
                                          }
                                          if (!this.isKeyHeld(-3) && !this.isKeyHeld(52)) {
                                              this.walk(2);
                                              break keys;
                                          }
                                          // Holding both directions stops the hero.
                                          this.hero.setState(1);
                                          break keys;
                                      }
                                      this.hero.setState(3);
                                      this.hero.setVelocityY(-24);
                                      if (this.isKeyHeld(51)) {
                                          if (this.isKeyHeld(49)) {
                                              if (GameCanvas.pressedKey == 51) {
                                                  this.walk(2);
                                              } else if (GameCanvas.pressedKey == 49) {
                                                  this.walk(1);
                                              } else if (GameCanvas.pressedKey != -1 && GameCanvas.pressedKey != 50) {
                                                  this.walk(this.hero.getDirection());
                                              }
                                          } else if (GameCanvas.pressedKey != -1 && GameCanvas.pressedKey != 50) {
                                              this.walk(2);
                                          }
                                      } else if (this.isKeyHeld(49) && GameCanvas.pressedKey != -1 && GameCanvas.pressedKey != 50) {
                                          this.walk(1);
                                      }
                                      if (this.shouldBoostJump()) {
                                          this.hero.setJumpBoost(true);
                                          break keys;
                                      }
                                      return;
                                  }
                                  this.hero.setState(11);
                                  this.startAttack();
                                  break keys;
                              case 3:
                                  if (GameCanvas.heldKey != 53 && GameCanvas.heldKey != -5) {
                                      if (this.isKeyHeld(-4) || this.isKeyHeld(54) || this.isKeyHeld(-3) || this.isKeyHeld(52)) {
                                          if (!this.isKeyHeld(-4) && !this.isKeyHeld(54)) {
                                              this.walk(1);
                                          } else if (!this.isKeyHeld(-3) && !this.isKeyHeld(52)) {
                                              this.walk(2);
                                          }
                                      }
                                      // Character 0 gets one second jump per doubleJumpUsed, using
                                      // the same -16 / 0 rule as the chapter 0 branch.
                                      if (this.hero.isCharacter(0)) {
                                          if (GameCanvas.pressedKey != -1 && GameCanvas.pressedKey != 50 && GameCanvas.pressedKey != 49
                                                  && GameCanvas.pressedKey != 51 || this.hero.doubleJumpUsed) {
                                              return;
                                          }
                                          this.hero.setState(4);
                                          this.doubleJumpFromRest = false;
                                          if (this.hero.getVelocityY() > 0) {
                                              this.hero.setVelocityY(-16);
                                              this.hero.setDoubleJump(true);
                                          } else {
                                              this.hero.setVelocityY(0);
                                              this.doubleJumpFromRest = true;
                                          }
                                          if (GameCanvas.pressedKey == 51) {
                                              this.walk(2);
                                          } else if (GameCanvas.pressedKey == 49) {
                                              this.walk(1);
                                          }
                                          this.hero.addEffect(5, this.hero.getLayer(), this.hero.getX(), this.hero.getY() + 10);
                                          break keys;
                                      }
                                      // Air dash for the second character
                                      if (this.hero.isCharacter(1) && !this.hero.airActionUsed && !this.hero.wallContact && this.hero.getVelocityY() >= 0 && this.hero.getVelocityY() < 4
                                              && (this.isKeyHeld(49) || this.isKeyHeld(51))) {
                                          // The dash needs character 1, airActionUsed unset and no
                                          // wallContact. Vertical velocity must be from 0 up to
                                          // but not including 4, that is, just past the top of the
                                          // jump. It only goes the way the hero faces: 51 with
                                          // direction 2 gives +5, and 49 with direction 1 gives
                                          // -5. With both keys held, heldKey chooses. A key that
                                          // does not match the facing ends input without turning
                                          // the hero.
                                          if (this.isKeyHeld(51)) {
                                              if (this.isKeyHeld(49)) {
                                                  if (GameCanvas.heldKey == 51) {
                                                      if (this.hero.getDirection() == 2) {
                                                          this.hero.setState(8);
                                                          this.hero.setVelocityX(5);
                                                          break keys;
                                                      }
                                                      return;
                                                  }
                                                  if (GameCanvas.heldKey == 49 && this.hero.getDirection() == 1) {
                                                      this.hero.setState(8);
                                                      this.hero.setVelocityX(-5);
                                                      break keys;
                                                  }
                                                  return;
                                              }
                                              if (this.hero.getDirection() == 2) {
                                                  this.hero.setState(8);
                                                  this.hero.setVelocityX(5);
                                                  break keys;
                                              }
                                              return;
                                          }
                                          if (this.hero.getDirection() == 1) {
                                              this.hero.setState(8);
                                              this.hero.setVelocityX(-5);
                                              break keys;
                                          }
                                      }
                                      return;
                                  }
                                  this.hero.setState(11);
                                  this.startAttack();
                                  break keys;
                              case 4:
                                  if (GameCanvas.heldKey != 53 && GameCanvas.heldKey != -5) {
                                      if (!this.isKeyHeld(-4) && !this.isKeyHeld(54) && !this.isKeyHeld(-3) && !this.isKeyHeld(52)) {
                                          return;
                                      }
                                      if (!this.isKeyHeld(-4) && !this.isKeyHeld(54)) {
                                          this.walk(1);
                                          break keys;
                                      }
                                      if (!this.isKeyHeld(-3) && !this.isKeyHeld(52)) {
                                          this.walk(2);
                                          break keys;
                                      }
                                      return;
                                  }
                                  this.hero.setState(11);
                                  this.startAttack();
                                  break keys;
                              case 5:
                                  if (!this.isKeyHeld(-2) && !this.isKeyHeld(56) && this.hero.getAnimation().getFrame() < 7) {
                                      this.hero.getAnimation().setFrame(7);
                                      break keys;
                                  }
                                  return;
                              case 8:
                                  // While dashing, keeping the facing key held renews the ±5 speed
                                  // each frame. Letting go ends the dash and sets the animation to
                                  // frame 2.
                                  if (this.hero.dashing) {
                                      if (this.hero.getDirection() == 2) {
                                          if (this.isKeyHeld(51)) {
                                              this.hero.setVelocityX(5);
                                              break keys;
                                          }
                                          this.hero.dashing = false;
                                          this.hero.getAnimation().setFrame(2);
                                          break keys;
                                      }
                                      if (this.isKeyHeld(49)) {
                                          this.hero.setVelocityX(-5);
                                          break keys;
                                      }
                                      this.hero.dashing = false;
                                      this.hero.getAnimation().setFrame(2);
                                      break keys;
                                  }
                                  return;
                              case 11:
                                  // From state 11, the chain check is reached only when
                                  // airActionUsed is set and the tile under the hero is not
                                  // ground. Otherwise input ends here.
                                  if (this.hero.airActionUsed && !isGroundTile(this.tileIndexUnder(this.hero, 0, 0))) {
                                      break;
                                  }
                                  return;
                              // Attack states 12 to 14 always go on to the chain check below.
                              case 12:
                              case 13:
                              case 14:
                                  break;
                              case 16:
                                  // Charged attack fires when the fire key is released
                                  if (GameCanvas.releasedKey != 53 && GameCanvas.releasedKey != -5 || this.hero.chargeReleased) {
                                      return;
                                  }
                                  this.hero.chargeReleased = true;
                                  this.hero.resetCharge();
                                  this.startAttack();
                                  if (this.hero.isCharacter(0)) {
                                      GameScreen.playSfx("spd");
                                      break keys;
                                  }
                                  if (this.hero.isCharacter(1)) {
                                      GameScreen.playSfx("sgb");
                                  }
                                  return;
                              default:
                                  return;
                          }
                          // Holding fire during an attack chains into the next attack
                          if ((GameCanvas.heldKey == 53 || GameCanvas.heldKey == -5) && this.hero.getAnimation().getFrame() > 0 && this.hero.canChainAttack(this.hero.getState() - 11 + 1)) {
                              this.hero.comboAttack(1);
                              break;
                          }
                      }
                  }
                  return;
              }
          case 4:
              this.game.menu.handlePauseKeys();
              return;
          case 5:
              {
                  // Keys are ignored while the chapter strip slides; input is read only at
                  // slideSpeed 0. -4/54 slides at -10 and -3/52 at +10. Clearing slideFinished
                  // lets the new slide run.
                  if (this.slideSpeed == 0) {
                      switch (GameCanvas.pressedKey) {
                          case -6:
                              this.game.showTip(52, true);
                              break keys;
                          case -5:
                          case 53:
                              // Chapter 0 cannot be entered from the strip; confirming shows tip
                              // 52, the same as -6.
                              if (this.chapter == 0) {
                                  this.game.showTip(52, true);
                                  break keys;
                              }
                              this.setState(6);
                              this.initState();
                              break;
                          case -4:
                          case 54:
                              this.slideSpeed = -10;
                              this.slideFinished = false;
                              break keys;
                          case -3:
                          case 52:
                              this.slideSpeed = 10;
                              this.slideFinished = false;
                              break keys;
                          default:
                              break;
                      }
                  }
                  return;
              }
          case 6:
              {
                  // The level list ignores keys for its first 8 ticks and while levelMenuLocked is
                  // set.
                  if (this.levelMenuTicks >= 8 && !this.levelMenuLocked) {
                      switch (GameCanvas.pressedKey) {
                          case -7:
                              this.setState(5);
                              this.initState();
                              break;
                          case -6:
                          case -5:
                          case 53:
                              // chapter runs 1 to 5 and level 0 to 4, so the index runs 0 to 24.
                              // Chapter 3, level 2 is entry 12. A level that is not unlocked
                              // ignores the key without any message.
                              if (this.levelUnlocked[(this.chapter - 1) * 5 + this.level]) {
                                  // Only chapter 1, level 2 is gated by isFullVersion. Dialog 106
                                  // text has two variants chosen by payment channel: channel 1
                                  // uses the count 4 and adds nothing more. Any other channel uses
                                  // 2 and appends getSentMessageCount.
                                  if (this.chapter == 1 && this.level == 2 && !this.isFullVersion((byte) 0)) {
                                      this.showDialog(new StringBuffer()
                                              .append("\u5f00\u542f\u6240\u6709\u5267\u60c5\u548c\u5173\u5361\uff0c\u53ea\u9700\u652f\u4ed8\u4fe1\u606f\u8d394\u5143\uff0c\u9700\u53d1\u9001")
                                              .append(GameScreen.payment.getChannel() == 1 ? "\u4e00" : "\u4e24")
                                              .append("\u6761\u77ed\u4fe1\uff0c").append(GameScreen.payment.getChannel() == 1 ? 4 : 2)
                                              .append("\u5143/\u6761\uff08\u4e0d\u542b\u901a\u4fe1\u8d39\uff09")
                                              .append(GameScreen.payment.getChannel() == 1 ? ""
                                              : new StringBuffer().append("\uff0c\u5df2\u53d1\u9001")
                                              .append(this.getSentMessageCount((byte) 0)).toString()).append("\u6761\u3002").toString(),
                                              106);
                                      break keys;
                                  }
                                  // The last level of each chapter needs its flag set first
                                  if (this.level == 4) {
                                      switch (this.chapter) {
                                          case 1:
                                              if (Flags.values[109] != 1) {
                                                  this.game.showTip(56, true);
                                                  break keys;
                                              }
                                              break;
                                          case 2:
                                              if (Flags.values[117] != 1) {
                                                  this.game.showTip(56, true);
                                                  break keys;
                                              }
                                              break;
                                          case 3:
                                              if (Flags.values[123] != 1) {
                                                  this.game.showTip(56, true);
                                                  break keys;
                                              }
                                              break;
                                          case 4:
                                              if (Flags.values[130] != 1) {
                                                  this.game.showTip(56, true);
                                                  break keys;
                                              }
                                              break;
                                          case 5:
                                              if (Flags.values[135] != 1) {
                                                  this.game.showTip(56, true);
                                                  break keys;
                                              }
                                              break;
                                          default:
                                              break;
                                      }
                                  }
                                  // These checks run after the flag check. Chapter 4 is blocked
                                  // with tip 10 when Flags.values[14] is above 0 while
                                  // Flags.values[84] is 0. Chapter 5 needs Flags.values[96] to be
                                  // nonzero, else it shows tip 11.
                                  if (this.chapter == 4 && this.level == 4) {
                                      if (Flags.values[14] > 0 && Flags.values[84] == 0) {
                                          this.game.showTip(10, true);
                                          break keys;
                                      }
                                  } else if (this.chapter == 5 && this.level == 4 && Flags.values[96] == 0) {
                                      this.game.showTip(11, true);
                                      break keys;
                                  }
                                  this.openScene((byte) 1);
                                  break keys;
                              }
                              break;
                          case -2:
                          case 56:
                              // The level cursor wraps within 0 to 4 in both directions.
                              this.level++;
                              if (this.level >= 5) {
                                  this.level = 0;
                                  break keys;
                              }
                              break;
                          case -1:
                          case 50:
                              this.level--;
                              if (this.level < 0) {
                                  this.level = 4;
                                  break keys;
                              }
                              break;
                          default:
                              break;
                      }
                  }
                  return;
              }
          case 7:
              {
                  switch (GameCanvas.pressedKey) {
                      case -6:
                      case -5:
                      case 53:
                          // The result screen ignores confirm for its first 30 ticks.
                          if (this.resultTicks >= 30) {
                              this.resultAnimating = false;
                              // Unlocks the next level when the newest one was cleared
                              if (this.chapter == this.unlockedChapter && this.level == this.unlockedLevel) {
                                  this.unlockedLevel++;
                                  if (this.unlockedLevel >= 5) {
                                      this.unlockedChapter++;
                                      this.unlockedLevel = 0;
                                      if (this.unlockedChapter > 5) {
                                          this.unlockedChapter = 4;
                                          this.unlockedLevel = 4;
                                      }
                                  }
                              }
                              // Progress is saved on every accepted confirm, before the next scene
                              // is chosen, including the bonus path that stays on this screen.
                              this.saveProgress();
                              if (this.lastLevelCleared) {
                                  if (Flags.values[97] > 0) {
                                      // The bonus applies only when bonusPoints is exactly 30000.
                                      // 30000 + 20000 gives 50000, the same total passed to
                                      // setTotal, and the screen stays. Because the value no
                                      // longer equals 30000, the next confirm opens scene 7.
                                      if (this.bonusPoints == 30000) {
                                          GameScreen.refreshStatus();
                                          this.bonusPoints += 20000;
                                          GameCanvas.saveRecord(this.bonusPoints, 28340, 0);
                                          GameCanvas.flush();
                                          GameScreen.scoreBoard.setTotal(50000);
                                          break keys;
                                      }
                                      this.openScene((byte) 7);
                                      break keys;
                                  }
                                  // With Flags.values[97] at 0 or below, the last level leads to
                                  // scene 6 instead of 7.
                                  this.openScene((byte) 6);
                                  break keys;
                              }
                              this.openScene((byte) 2);
                          }
                          break;
                      default:
                          break;
                  }
                  return;
              }
          case 8:
              {
                  switch (GameCanvas.pressedKey) {
                      case -6:
                      case -5:
                      case 53:
                          // Game over ignores confirm until 31 ticks have passed.
                          if (this.gameOverTicks >= 31) {
                              this.showDialog(this.getText(108), 108);
                          }
                          break;
                      default:
                          break;
                  }
                  return;
              }
          case 9:
              this.game.menu.handleOptionKeys();
              break;
          default:
              break;
      }
  }
}
