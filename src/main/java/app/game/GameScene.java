package app.game;

import app.text.Draw;
import app.text.ScrollText;
import engine.core.entity.Actor;
import engine.core.entity.Backdrop;
import engine.core.entity.Boss;
import engine.core.entity.Effect;
import engine.core.entity.Enemy;
import engine.core.entity.Guardian;
import engine.core.entity.Hero;
import engine.core.entity.ImageBank;
import engine.core.entity.LevelData;
import engine.core.entity.Sprite;
import engine.core.state.Flags;
import engine.core.world.Layer;
import game.map.layer.Camera;
import lib.core.res.ResourceBank;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 游戏场景，保存场景数据并处理状态之间的切换。
 */
public final class GameScene {
    /**
     * 当前状态
     */
    private int state;

    /**
     * 上一状态
     */
    private int lastRow = -1;

    /**
     * 待切换到的状态，-1 表示没有待切换的状态
     */
    private int lastCol = -1;

    /**
     * 游戏实例
     */
    private GameScreen game;

    private byte mode;
    public static boolean dialogOpen;
    private boolean paused;
    public int dialogSteps;
    private int frame;
    public boolean dirty;
    private int selection;
    private int scrollOffset;
    private int panelHeight;
    private String label;
    private int[] xPositions;
    private int[] yPositions;
    public static int dialogId;
    private int[] hitCounts;
    private int[] scores;
    private boolean[] visited;
    private boolean finished;
    private int timer;

    //Spinner
    private boolean locked;

    private int counter;

  /**
   * Together with unlockedLevel, this marks the newest level that can be reached. It starts at
   * chapter 1, level 0 and only moves forward in state 7.
   */
    private int speed = 1;

    private int attackCount;

    /**
     * 场景类型，决定进入状态 1 时使用的背景
     */
    private int stage;

    private int colIndex;

    /** Per-column spawn variant pick in the level data table. */
    private int room;

    private int targetRoom;
    private int targetX;
    private int baseValue;

  /**
   * Indexed as (chapter - 1) * 5 + level.
   */
    private boolean[] unlocked;

    private int angle = 270;
    private int activeIndex;
    private boolean slideFinished;

    /**
     * 进入状态 5 时清零的计时
     */
    private int timeLeft;

    private int delayTimer;

    /**
     * 进入状态 6 时清零的计时
     */
    //Level List
    private int frames;

    /**
     * 进入状态 7 时清零的计时
     */
    private int elapsed;

    private boolean confirmed;
    private int randomChoice;
    private boolean resultAnimating;

    /**
     * 当前背景的资源名
     */
    private String backgroundName;

    private boolean canAct = true;
    private boolean busy;
    private int bannerTick;
    private int fontSize;
    private boolean moveRight;
    private boolean drawOverlay;
    private boolean runEnded;
    private long lastTimeMillis;
    private long lastTime;
    private long leftoverMillis;
    private boolean counterOn;
    private int counterTick;

    /**
     * 模式为 4 时离开状态 2 后置为 true
     */
    public boolean holdingLoadScreen;

    public int loadScreenTicks;
    private int bonusA;
    private int bonusB;
    private int bonusC;
    private int mapWidth;
    private int levelValue;
    private long frameTime;
    private long deltaTime;
    private long carryMillis;

    /**
     * 进入状态 2 时置为 true
     */
    private boolean pendingRespawn;

    private boolean needsInit;

    /**
     * 游戏存档数据
     */
    public byte[] saveData;

    private boolean logActive;
    private int[] messageIds;
    private int messageAge;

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
    // Vertical inset of the walkable surface inside a tile, per stage
    private static final int[] rowOffsets = {16, 16, 22, 9, 7, 12};

    /**
     * Row is the stage and column is colIndex. Stage must lie in 0..5 and colIndex inside that
     * row, and row 0 has a single entry. The floor line used below is level.height - 24 *
     * bossOffsets[stage][colIndex] - rowOffsets[stage]. For example, stage 1 with colIndex 1 and a
     * level height of 480 gives 480 - 168 - 16 = 296.
     */
    private static final int[][] bossOffsets = {{2}, {2, 7, 3, 3, 3}, {1, 2, 2, 2, 3}, {3, 2, 2, 2, 2}, {2, 2, 2, 2, 3},
            {2, 2, 14, 2, 3}};

    private static final int[] floorCounts = {1, 13, 13, 13, 13, 15};
    private Actor[] npcs;

    /**
     * Indexed by NPC slot. Only entries 1 to 13 are read for placement.
     */
    private static final int[][] playerPos;

    /**
     * 游戏地图
     */
    private Camera map;

    private LevelTable table;
    public ScrollText leftPanel;
    public ScrollText canvas;
    public int dialogLine;
    public int dialogLineCount;

    /**
     * 玩家角色对象
     */
    private Hero player;

    private Hero loadedPlayer;
    private Enemy[] enemies;
    private Boss boss;
    private Boss[] bosses;
    private Guardian[] critters;
    private Guardian guardian;
    private Backdrop background;
    private Effect[] pickups;
    private LevelData battleLog;

    /**
     * 为 true 时进入状态 1 使用 Boss 背景
     */
    private boolean bossActive;

    private boolean enemiesActive;
    private boolean bossEngaged;

    /**
     * 为 true 时进入状态 1 先恢复场景
     */
    private boolean dimmed;

    private boolean collectorActive;

    /**
     * -1 means no boss actor is latched. The first match in updatePlayer stores its index in
     * Game.objects.
     */
    private int bossIndex = -1;

    private int heldItem = -1;

  /**
   * Holds the skill number queued by a skill key. While it is above 0, no gameplay key is read
   * outside chapter 0.
   */
    /** Index of the npc whose attack is currently checked against enemies. */
    private int cooldown;

    private boolean storyNpcPresent;
    private boolean doubleJumpFromRest = false;
    public boolean loaded;
    private int idleTicks;
    public int paymentId;
    private int missingItem;
    private String[] messages = {"\u77ed\u4fe1\u53d1\u9001\u4e2d", "\u6210\u529f", "\u5931\u8d25",
            "\u5546\u5e97\u529f\u80fd\u5c1a\u672a\u5f00\u653e", "\u8be5\u529f\u80fd\u5df2\u7ecf\u8d2d\u4e70",
            "\u5f00\u542f\u6240\u6709\u5267\u60c5\u548c\u5173\u5361\uff0c\u53ea\u9700\u652f\u4ed8\u4fe1\u606f\u8d394\u5143\uff0c\u9700\u53d1\u9001\u4e00\u6761\u77ed\u4fe1\uff0c4\u5143/\u6761\uff08\u4e0d\u542b\u901a\u4fe1\u8d39\uff09\u3002",
            "\u4f60\u597d\u5c0f\u6c14\u54e6\uff01\u5c45\u7136\u4e3a\u4e86\u90a3\u4e48\u4e00\u70b9\u94b1\uff0c\u5c31\u653e\u8fc7\u4e86\u90aa\u6076\u7684\u53c9\u9ad8\u6cf3\u88c5\u9b54\u738b\u3002\u96be\u9053\u4f60\u4e0d\u60f3\u770b\u5230\u6211\u5728\u540e\u9762\u7684\u5b8c\u7f8e\u8868\u73b0\u5417\uff1f\u6211\u770b\u4f60\u8fd8\u662f\u5148\u56de\u3010\u5bbf\u8425\u5730\u3011\u518d\u8003\u8651\u8003\u8651\u5427\uff01",
            "\u6e38\u620f\u5931\u8d25|\u662f\u5426\u539f\u5730\u590d\u6d3b\uff1f",
            "\u662f\u5426\u91cd\u65b0\u8bfb\u53d6\u8bb0\u5f55\uff1f|\uff08\u5982\u4e0d\u8bfb\u53d6\u8bb0\u5f55\uff0c\u5219\u8fd4\u56de\u4e3b\u83dc\u5355\uff09",
            "\u5f00\u542f\u539f\u5730\u590d\u6d3b\u529f\u80fd\uff08\u91cd\u65b0\u5f00\u59cb\u6e38\u620f\u4e5f\u65e0\u9700\u518d\u6b21\u8d2d\u4e70\uff09\uff0c\u53ea\u9700\u652f\u4ed8\u4fe1\u606f\u8d392\u5143\uff0c\u9700\u53d1\u9001\u4e00\u6761\u77ed\u4fe1\uff0c2\u5143/\u6761\uff08\u4e0d\u542b\u901a\u4fe1\u8d39\uff09\u3002",
            "\u60a8\u6240\u6301\u6709\u7684|\u6570\u91cf\u4e0d\u8db3\uff0c\u662f\u5426\u7acb\u5373\u8d2d\u4e70\uff1f",
            "\u8d2d\u4e70\u52a8\u611f\u5927\u793c\u5305\uff0c\u7acb\u5373\u62e5\u6709100\u679a\u52c7\u6c14\u52cb\u7ae0\u3001100\u4e2a\u7ea2\u6c34\u6676\u548c100\u4e2a\u91d1\u94a5\u5319\uff0c\u53ea\u9700\u652f\u4ed8\u4fe1\u606f\u8d392\u5143\uff0c\u9700\u53d1\u9001\u4e00\u6761\u77ed\u4fe1\uff0c2\u5143/\u6761\uff08\u4e0d\u542b\u901a\u4fe1\u8d39\uff09\u3002",
            "\u5f00\u542f\u65e0\u9650\u52a8\u529b\u529f\u80fd\uff08\u91cd\u65b0\u5f00\u59cb\u6e38\u620f\u4e5f\u65e0\u9700\u518d\u6b21\u8d2d\u4e70\uff09\uff0c\u53ea\u9700\u652f\u4ed8\u4fe1\u606f\u8d392\u5143\uff0c\u9700\u53d1\u9001\u4e00\u6761\u77ed\u4fe1\uff0c2\u5143/\u6761\uff08\u4e0d\u542b\u901a\u4fe1\u8d39\uff09\u3002",
            "\u52a8\u529b\u503c\u4e0d\u8db3\uff0c\u65e0\u6cd5\u4f7f\u7528\u8be5\u6280\u80fd  \uff08\u53ef\u5728\u5546\u5e97\u4e2d\u8d2d\u4e70=\u65e0\u9650\u52a8\u529b=\u529f\u80fd\uff09\u3002",
            "\u5f00\u542f\u53cc\u500d\u7ecf\u9a8c\uff08\u91cd\u65b0\u5f00\u59cb\u6e38\u620f\u4e5f\u65e0\u9700\u518d\u6b21\u8d2d\u4e70\uff09\uff0c\u53ea\u9700\u652f\u4ed8\u4fe1\u606f\u8d392\u5143\uff0c\u9700\u53d1\u9001\u4e00\u6761\u77ed\u4fe1\uff0c2\u5143/\u6761\uff08\u4e0d\u542b\u901a\u4fe1\u8d39\uff09\u3002",
            "\u4e00\u6b21\u6027\u8d2d\u4e7010000\u91d1\u5e01\uff0c\u53ea\u9700\u652f\u4ed8\u4fe1\u606f\u8d392\u5143\uff0c\u9700\u53d1\u9001\u4e00\u6761\u77ed\u4fe1\uff0c2\u5143/\u6761\uff08\u4e0d\u542b\u901a\u4fe1\u8d39\uff09\u3002"};

    /**
     * 为 false 时，下一次状态切换跳过离开与进入的处理
     */
    private boolean firstRun = true;

    private Vector pendingActions = new Vector();
    private boolean bossStarted = false;
    public int count = 0;
    private boolean exiting = false;
    private boolean autoMode;
    private boolean defeatHandled;
    private boolean chasing;
    private int chaseTicks;
    private int chaseTargetX;
    private int chaseTargetY;
    private boolean overlayOn;  // 屏幕震动
    private int attempt;
    private int overlayX;
    private int overlayY;
    private boolean countingDown;
    private int blinkPhase;
    private int healTarget;
    private boolean attackPending;
    private int attackTimer;
    private int attackLimit;
    private int atkCount;
    private int keyChar;
    private int flagBits;
    private int delay;
    private int frameLimit;
    private boolean hasHighlights;
    private int[] highlightIds;
    private boolean[] highlightFlash;
    private int[] highlightTimers;
    private int highlightAge;
    private int effectId;
    private int effectTick;
    private int effectX;
    private int effectY;
    private int pendingEvent;
    private int score;
    private int combo;
    private int blinkTick;
    private int itemTotal;
    private int menuState;
    private int choice;
    private boolean closing;
    private int hideDelay;
    private int scoreAdd;
    private boolean animating;
    private boolean holding;

    /**
     * 进入状态 8 时清零的计时
     */
    private int animTick;

    private boolean flipped;

    /**
     * Only the two ScrollText panels are created here. The arrays, the map and the actors stay
     * null until they are set elsewhere.
     */
    public GameScene(GameScreen game) {
        this.game = game;
        leftPanel = new ScrollText();
        canvas = new ScrollText();
    }

    /**
     * 执行待切换的状态：先处理离开上一状态，再处理进入新状态
     */
    public final void applyPendingState() {
        if (lastCol < 0) {
            return;
        }
        // Copy the old state before overwriting it, so the leave handling below switches on the
        // state being left while the enter handling switches on the new one.
        lastRow = state;
        state = lastCol;
        // Clear the request before running any handlers. A requestState() call made from inside a
        // handler then stays pending for the next call and is not wiped out by this one.
        lastCol = -1;
        // Skip the leave and enter handling for this one change only, then re-arm it.
        // requestState() always sets firstRun to true, so a request made through it is never
        // skipped.
        if (!firstRun) {
            firstRun = true;
            return;
        }
        switch (lastRow) {
            case 1:
                // Suspend the scene before the boss check, so leaving state 1 always suspends it,
                // boss or not.
                setDimmed(true);
                if (bossActive && stage == 5) {
                    pausePlay();
                }
                break;
            case 2:
                // In mode 4, leaving state 2 keeps the loading screen up; its tick count
                // restarts from zero each time.
                if (mode == 4) {
                    holdingLoadScreen = true;
                    loadScreenTicks = 0;
                }
                // Sound keeps playing only on the move from state 2 to state 1. Every other exit
                // from state 2 stops it.
                if (state != 1) {
                    GameScreen.pauseBgm();
                }
                break;
            case 4:
                GameScreen.pauseBgm();
                // Image 94 is released only when leaving state 4. Any state that draws it
                // afterwards must load it again.
                ImageBank.get(94).release();
                break;
            default:
                break;
        }
        switch (state) {
            case 1:
                {
                    // Restore the scene before loadBackground(), so the background is loaded for a
                    // scene that is active again.
                    if (dimmed) {
                        setDimmed(false);
                    }
                    // The boss background takes priority over sceneType. enterBossScene() runs
                    // only when sceneType is 5.
                    if (bossActive) {
                        backgroundName = "bbg";
                        if (stage == 5) {
                            startCounter();
                        }
                    } else {
                        // For a sceneType not listed here, backgroundName keeps its previous
                        // value, and that background is loaded again.
                        switch (stage) {
                            case 0:
                                backgroundName = "czbg";
                                break;
                            case 1:
                                backgroundName = "slbg";
                                break;
                            case 2:
                            case 4:
                                backgroundName = "wqbg";
                                break;
                            case 3:
                                backgroundName = "sjbg";
                                break;
                            case 5:
                                backgroundName = "jdbg";
                                break;
                            default:
                                break;
                        }
                    }
                    // Story mode replaces every background, including "bbg", unless sceneType is
                    // 0. The check comes after enterBossScene(), so the boss scene is still
                    // entered.
                    if (game.subState == 1 && stage != 0) {
                        backgroundName = "story";
                    }
                    playLevelBgm();
                    return;
                }
            case 2:
                // Keys are reset before the menu is shown, so a press carried over from the
                // previous state does not reach the menu.
                GameScreen.resetKeys();
                pendingRespawn = true;
                game.menu.resetLoading();
                return;
            case 3:
                backgroundName = "story";
                playLevelBgm();
                return;
            case 4:
                // Deliberate fall-through: state 4 resets the menu and then also resets keys, as
                // state 9 does.
                game.menu.openPauseMenu();
                // 继续执行状态 9 的处理
            case 9:
                GameScreen.resetKeys();
                break;
            case 5:
                timeLeft = 0;
                return;
            case 6:
                frames = 0;
                return;
            case 7:
                elapsed = 0;
                // player must be non-null on entering state 7. Both branches end the enter
                // handling; only a visible player gets setState(1).
                if (player.visible) {
                    player.setState(1);
                    return;
                }
                break;
            case 8:
                animTick = 0;
                return;
            default:
                break;
        }
    }

    /**
     * 请求切换状态，在下一次 applyPendingState() 时生效
     * @param state 目标状态
     */
    public final void requestState(int state) {
        // Re-arm the leave and enter handling and overwrite any earlier pending state. Only the
        // last request before applyPendingState() takes effect.
        firstRun = true;
        lastCol = state;
    }

    /**
     * Turns this frame's keys into actions for the current scene state. The states handled here are 1
     * (play), 4 (handlePauseMenuKey), 5 (chapter strip), 6 (level list), 7 (result), 8 (game over) and 9
     * (handleMainMenuKey). Each action accepts two key codes, for example -4 or 54, and the pairs must
     * be kept together when changing keys.
     */

  /**
   * Reads Draw.pressedKey, heldKey and releasedKey, so how an action triggers depends on
   * which of the three is tested.
   */
  public final void tick() {
      if (dialogOpen) {
          this.handleDialogKeys();
          return;
      }
      if (this.game.busy) {
          return;
      }
      // Nothing runs after this switch, so return and break keys both end the method. Code added
      // after the switch would run only on the break keys paths.
      keys: switch (this.state) {
          case 1:
              {
                  // An open menu takes every key. Mode 5 only confirms; any other mode forwards
                  // the keys to the menu.
                  if (this.game.menu.subMenuActive) {
                      switch (this.game.menu.shopMode) {
                          case 5:
                              this.game.menu.handleUpgradeKey();
                              break;
                          default:
                              this.game.menu.handleShopKey();
                              return;
                      }
                      break;
                  }
                  // The chapter 0 branch has no skill keys, no charge and no attack. Its -6 key
                  // also skips the Flags.values[17] check used in other chapters.
                  if (this.stage == 0) {
                      if (Draw.pressedKey == -6) {
                          this.requestState(4);
                          this.applyPendingState();
                      } else if (Draw.pressedKey == -7) {
                          // Without isFullVersion, -7 shows dialog 104 instead of opening state 9.
                          if (!this.isFlagSet((byte) 0)) {
                              this.setText(this.getSlotName(104), 104);
                          } else {
                              this.requestState(9);
                              this.applyPendingState();
                          }
                      } else {
                          // 48 switches character only from states 1 and 20. In any other state,
                          // 48 falls through to the hero switch like any other key.
                          if (!this.player.isInState(1) && !this.player.isInState(20) || Draw.pressedKey != 48) {
                              switch (this.player.getState()) {
                                  case 1:
                                  case 20:
                                      if (!this.hasKey(-2) && !this.hasKey(56) || !this.player.isCharacter(0)) {
                                          // The four jump codes all start a jump. 49 and 51 also
                                          // step left or right, but -1 and 50 jump straight up
                                          // even while 49 or 51 is held.
                                          if (this.hasKey(-1) || this.hasKey(50) || this.hasKey(49) || this.hasKey(51)) {
                                              this.player.setState(3);
                                              // A jump from the ground starts at vertical velocity
                                              // -24.
                                              this.player.setVelocityY(-24);
                                              if (this.hasKey(51)) {
                                                  // When 49 and 51 are both held, the one pressed this
                                                  // frame decides the direction. If neither was just
                                                  // pressed, the hero keeps its current direction.
                                                  if (this.hasKey(49)) {
                                                      if (Draw.pressedKey == 51) {
                                                          this.movePlayer(2);
                                                      } else if (Draw.pressedKey == 49) {
                                                          this.movePlayer(1);
                                                      } else if (Draw.pressedKey != -1 && Draw.pressedKey != 50) {
                                                          this.movePlayer(this.player.getDirection());
                                                      }
                                                  } else if (Draw.pressedKey != -1 && Draw.pressedKey != 50) {
                                                      this.movePlayer(2);
                                                  }
                                              } else if (this.hasKey(49) && Draw.pressedKey != -1 && Draw.pressedKey != 50) {
                                                  this.movePlayer(1);
                                              }
                                          }
                                          // -4/54 steps toward direction 2 and -3/52 toward
                                          // direction 1. With both held, the hero takes no step.
                                          if (!this.hasKey(-4) && !this.hasKey(54)) {
                                              if (!this.hasKey(-3) && !this.hasKey(52)) {
                                                  break keys;
                                              }
                                              this.movePlayer(1);
                                              return;
                                          }
                                          if (!this.hasKey(-3) && !this.hasKey(52)) {
                                              this.movePlayer(2);
                                              return;
                                          }
                                          break keys;
                                      }
                                      // Only character 0 enters state 5 by holding -2/56; other
                                      // characters ignore those keys here.
                                      this.player.setState(5);
                                      return;
                                  case 2:
                                      // With no keys held, or with both directions held, the hero
                                      // returns to state 1.
                                      if (!this.hasKey(-1) && !this.hasKey(50) && !this.hasKey(49) && !this.hasKey(51)) {
                                          if (!this.hasKey(-4) && !this.hasKey(54) && !this.hasKey(-3) && !this.hasKey(52)) {
                                              this.player.setState(1);
                                              return;
                                          }
                                          if (!this.hasKey(-4) && !this.hasKey(54)) {
                                              this.movePlayer(1);
                                              return;
                                          }
                                          if (!this.hasKey(-3) && !this.hasKey(52)) {
                                              this.movePlayer(2);
                                              return;
                                          }
                                          this.player.setState(1);
                                          return;
                                      }
                                      this.player.setState(3);
                                      this.player.setVelocityY(-24);
                                      if (this.hasKey(51)) {
                                          if (this.hasKey(49)) {
                                              if (Draw.pressedKey == 51) {
                                                  this.movePlayer(2);
                                                  return;
                                              }
                                              if (Draw.pressedKey != 49) {
                                                  if (Draw.pressedKey != -1 && Draw.pressedKey != 50) {
                                                      this.movePlayer(this.player.getDirection());
                                                      return;
                                                  }
                                                  break keys;
                                              }
                                              // This plain break lands on the shared walk(1) after
                                              // the hero switch.
                                              break;
                                          }
                                          if (Draw.pressedKey != -1 && Draw.pressedKey != 50) {
                                              this.movePlayer(2);
                                              return;
                                          }
                                          break keys;
                                      }
                                      if (this.hasKey(49) && Draw.pressedKey != -1 && Draw.pressedKey != 50) {
                                          break;
                                      }
                                      break keys;
                                  case 3:
                                      // Second jump in mid-air
                                      if (this.player.isCharacter(0) && (Draw.pressedKey == -1 || Draw.pressedKey == 50 || Draw.pressedKey == 49
                                              || Draw.pressedKey == 51) && !this.player.doubleJumpUsed) {
                                          this.player.setState(4);
                                          this.doubleJumpFromRest = false;
                                          // When already falling (velocity above 0), the second
                                          // jump kicks up at -16 and calls setDoubleJump(true).
                                          // While still rising it only zeroes the vertical speed
                                          // and sets doubleJumpFromRest.
                                          if (this.player.getVelocityY() > 0) {
                                              this.player.setVelocityY(-16);
                                              this.player.setDoubleJump(true);
                                          } else {
                                              this.player.setVelocityY(0);
                                              this.doubleJumpFromRest = true;
                                          }
                                          if (Draw.pressedKey == 51) {
                                              this.movePlayer(2);
                                          } else if (Draw.pressedKey == 49) {
                                              this.movePlayer(1);
                                          }
                                          // The effect is placed 10 below the hero's y.
                                          this.player.addEffect(5, this.player.getLayer(), this.player.getX(), this.player.getY() + 10);
                                          return;
                                      }
                                  // State 3 falls into this case when no second jump happens, so
                                  // both air states share the same steering.
                                  case 4:
                                      if (!this.hasKey(-4) && !this.hasKey(54) && !this.hasKey(-3) && !this.hasKey(52)) {
                                          break keys;
                                      }
                                      if (this.hasKey(-4) || this.hasKey(54)) {
                                          if (!this.hasKey(-3) && !this.hasKey(52)) {
                                              this.movePlayer(2);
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
                                      if (!this.hasKey(-2) && !this.hasKey(56) && this.player.getAnimation().getFrame() < 7) {
                                          this.player.getAnimation().setFrame(7);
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
                              this.movePlayer(1);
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
                          for (index = (next = this.player.getCharacterIndex() + 1) % 3; this.player.getCharacterLevels()[index] <= 0; index++, index %= 3) {}
                          if (this.player.getCharacterIndex() != index) {
                              this.player.setCharacter(index);
                              GameScreen.playSfx("cc");
                          }
                      }
                  } else if (!this.player.isLocked() && this.cooldown <= 0) {
                      if (Draw.pressedKey == -6) {
                          if (!this.game.busy) {
                              // -6 opens state 4 only when Flags.values[17] is above 0; otherwise
                              // it shows tip 54.
                              if (Flags.values[17] <= 0) {
                                  this.game.startEvent(54, true);
                                  break;
                              }
                              this.requestState(4);
                              this.applyPendingState();
                              break;
                          }
                      } else {
                          if (Draw.pressedKey == -7) {
                              if (!this.isFlagSet((byte) 0)) {
                                  this.setText(this.getSlotName(104), 104);
                                  break;
                              }
                              this.requestState(9);
                              this.applyPendingState();
                              break;
                          }
                          if ((this.player.isInState(1) || this.player.isInState(20)) && Draw.pressedKey == 48) {
                              int next;
                              int index;
                              // Same scan as in the chapter 0 branch, with the same need for at
                              // least one character level above 0.
                              for (index = (next = this.player.getCharacterIndex() + 1) % 3; this.player.getCharacterLevels()[index] <= 0; index++, index %= 3) {}
                              if (this.player.getCharacterIndex() != index) {
                                  this.player.setCharacter(index);
                                  GameScreen.playSfx("cc");
                              }
                              break;
                          }
                          // Skills can start only from states 1 and 20.
                          if (this.player.isInState(1) || this.player.isInState(20)) {
                              if (this.cooldown > 0) {
                                  return;
                              }
                              // Skill keys: each needs a character level and costs energy
                              switch (Draw.pressedKey) {
                                  // Each skill key needs a minimum character level (4 for this
                                  // key) and costs energy. The cost depends on the character: 40
                                  // for character 0, 60 for character 1, 60 for the rest. Energy
                                  // is taken only after the check passes, so a shortfall calls
                                  // showLowEnergy and queues nothing.
                                  case 35:
                                      if (this.player.getCharacterLevels()[this.player.getCharacterIndex()] < 4) {
                                          this.game.startEvent(55, true);
                                          break;
                                      }
                                      if (this.player.isCharacter(0)) {
                                          if (this.player.getEnergy() < 40) {
                                              this.back();
                                              break;
                                          }
                                          this.cooldown = 4;
                                          this.player.addEnergy(-40);
                                          break;
                                      }
                                      if (this.player.isCharacter(1)) {
                                          if (this.player.getEnergy() < 60) {
                                              this.back();
                                              break;
                                          }
                                          this.cooldown = 2;
                                          this.player.addEnergy(-60);
                                          break;
                                      }
                                      if (this.player.getEnergy() < 60) {
                                          this.back();
                                          break;
                                      }
                                      this.cooldown = 12;
                                      this.player.addEnergy(-60);
                                      break;
                                  // Needs level 3. Character 0 has no skill on this key: no tip,
                                  // no cost, nothing queued.
                                  case 42:
                                      if (this.player.getCharacterLevels()[this.player.getCharacterIndex()] < 3) {
                                          this.game.startEvent(55, true);
                                          break;
                                      }
                                      if (!this.player.isCharacter(0)) {
                                          if (this.player.isCharacter(1)) {
                                              if (this.player.getEnergy() < 40) {
                                                  this.back();
                                                  break;
                                              }
                                              this.cooldown = 14;
                                              this.player.addEnergy(-40);
                                              break;
                                          }
                                          if (this.player.getEnergy() < 50) {
                                              this.back();
                                              break;
                                          }
                                          this.cooldown = 1;
                                          this.player.addEnergy(-50);
                                      }
                                      break;
                                  // Needs level 1. Character 0 must also pass canUseSkill, and a
                                  // failure there shows the same tip 55 as a level that is too
                                  // low.
                                  case 55:
                                      if (this.player.getCharacterLevels()[this.player.getCharacterIndex()] < 1) {
                                          this.game.startEvent(55, true);
                                          break;
                                      }
                                      if (this.player.isCharacter(0)) {
                                          if (!this.hasAttackableEnemy()) {
                                              this.game.startEvent(55, true);
                                              break;
                                          }
                                          if (this.player.getEnergy() < 20) {
                                              this.back();
                                              break;
                                          }
                                          this.cooldown = 6;
                                          this.player.addEnergy(-20);
                                          break;
                                      }
                                      if (this.player.isCharacter(1)) {
                                          if (this.player.getEnergy() < 40) {
                                              this.back();
                                              break;
                                          }
                                          this.cooldown = 15;
                                          this.player.addEnergy(-40);
                                          break;
                                      }
                                      if (this.player.getEnergy() < 30) {
                                          this.back();
                                          break;
                                      }
                                      this.cooldown = 7;
                                      this.player.addEnergy(-30);
                                      break;
                                  // Needs level 2. Costs are 20, 50 and 40 for character 0,
                                  // character 1 and the rest.
                                  case 57:
                                      if (this.player.getCharacterLevels()[this.player.getCharacterIndex()] < 2) {
                                          this.game.startEvent(55, true);
                                          break;
                                      }
                                      if (this.player.isCharacter(0)) {
                                          if (this.player.getEnergy() < 20) {
                                              this.back();
                                              break;
                                          }
                                          this.cooldown = 16;
                                          this.player.addEnergy(-20);
                                          break;
                                      }
                                      if (this.player.isCharacter(1)) {
                                          if (this.player.getEnergy() < 50) {
                                              this.back();
                                              break;
                                          }
                                          this.cooldown = 17;
                                          this.player.addEnergy(-50);
                                          break;
                                      }
                                      if (this.player.getEnergy() < 40) {
                                          this.back();
                                          break;
                                      }
                                      this.cooldown = 3;
                                      this.player.addEnergy(-40);
                                      break;
                                  default:
                                      break;
                              }
                              // Entering state 6 sends the state switch below to its default
                              // return, so starting a skill uses up the rest of this frame's
                              // input.
                              if (this.cooldown > 0) {
                                  this.player.setState(6);
                              }
                          }
                          switch (this.player.getState()) {
                              case 1:
                              case 20:
                                  // Character 0 holding -2/56 goes to state 5 and skips the charge
                                  // and jump handling.
                                  if (!this.hasKey(-2) && !this.hasKey(56) || !this.player.isCharacter(0)) {
                                      // The first frame with fire (53/-5) held only sets
                                      // charging. Later held frames switch to state 16 once
                                      // isCharged. Any frame without fire held resets the charge.
                                      if (Draw.heldKey != 53 && Draw.heldKey != -5) {
                                          this.player.resetCharge();
                                      } else if (!this.player.charging) {
                                          this.player.charging = true;
                                      } else if (this.player.isCharged()) {
                                          this.player.setState(16);
                                      }
                                      // From states 1 and 20, a plain attack fires when fire is
                                      // released, not pressed. In states 2, 3 and 4, holding fire
                                      // attacks at once.
                                      if (Draw.releasedKey != 53 && Draw.releasedKey != -5) {
                                          if (this.hasKey(-1) || this.hasKey(50) || this.hasKey(49) || this.hasKey(51)) {
                                              this.player.setState(3);
                                              this.player.setVelocityY(-24);
                                              if (this.hasKey(51)) {
                                                  if (this.hasKey(49)) {
                                                      if (Draw.pressedKey == 51) {
                                                          this.movePlayer(2);
                                                      } else if (Draw.pressedKey == 49) {
                                                          this.movePlayer(1);
                                                      } else if (Draw.pressedKey != -1 && Draw.pressedKey != 50) {
                                                          this.movePlayer(this.player.getDirection());
                                                      }
                                                  } else if (Draw.pressedKey != -1 && Draw.pressedKey != 50) {
                                                      this.movePlayer(2);
                                                  }
                                              } else if (this.hasKey(49) && Draw.pressedKey != -1 && Draw.pressedKey != 50) {
                                                  this.movePlayer(1);
                                              }
                                              // The jump boost is decided once, when the jump
                                              // starts.
                                              if (this.shouldBoostJump()) {
                                                  this.player.setJumpBoost(true);
                                              }
                                          }
                                          if (!this.hasKey(-4) && !this.hasKey(54)) {
                                              if (!this.hasKey(-3) && !this.hasKey(52)) {
                                                  return;
                                              }
                                              this.movePlayer(1);
                                              break keys;
                                          }
                                          if (!this.hasKey(-3) && !this.hasKey(52)) {
                                              this.movePlayer(2);
                                              break keys;
                                          }
                                          return;
                                      }
                                      this.player.setState(11);
                                      this.startAttack();
                                      break keys;
                                  }
                                  this.player.setState(5);
                                  break keys;
                              case 2:
                                  // In this state, holding fire attacks immediately instead of
                                  // charging.
                                  if (Draw.heldKey != 53 && Draw.heldKey != -5) {
                                      if (!this.hasKey(-1) && !this.hasKey(50) && !this.hasKey(49) && !this.hasKey(51)) {
                                          if (!this.hasKey(-4) && !this.hasKey(54) && !this.hasKey(-3) && !this.hasKey(52)) {
                                              this.player.setState(1);
                                              // Stopping over a tile that is not blocking, and off
                                              // any platform, becomes a fall from rest (velocity
                                              // 0) instead of state 1.
                                              if (!isPassableKind(this.tileTypeAt(this.tileIndexAt(this.player, this.player.getTileX(), 0))) && !collidesWithEnemy(this.player)) {
                                                  this.player.setState(3);
                                                  this.player.setVelocityY(0);
                                                  break keys;
                                              }
                                              return;
                                          }
                                          if (!this.hasKey(-4) && !this.hasKey(54)) {
                                              this.movePlayer(1);
                                              break keys;
                                          }
                                          if (!this.hasKey(-3) && !this.hasKey(52)) {
                                              this.movePlayer(2);
                                              break keys;
                                          }
                                          // Holding both directions stops the hero.
                                          this.player.setState(1);
                                          break keys;
                                      }
                                      this.player.setState(3);
                                      this.player.setVelocityY(-24);
                                      if (this.hasKey(51)) {
                                          if (this.hasKey(49)) {
                                              if (Draw.pressedKey == 51) {
                                                  this.movePlayer(2);
                                              } else if (Draw.pressedKey == 49) {
                                                  this.movePlayer(1);
                                              } else if (Draw.pressedKey != -1 && Draw.pressedKey != 50) {
                                                  this.movePlayer(this.player.getDirection());
                                              }
                                          } else if (Draw.pressedKey != -1 && Draw.pressedKey != 50) {
                                              this.movePlayer(2);
                                          }
                                      } else if (this.hasKey(49) && Draw.pressedKey != -1 && Draw.pressedKey != 50) {
                                          this.movePlayer(1);
                                      }
                                      if (this.shouldBoostJump()) {
                                          this.player.setJumpBoost(true);
                                          break keys;
                                      }
                                      return;
                                  }
                                  this.player.setState(11);
                                  this.startAttack();
                                  break keys;
                              case 3:
                                  if (Draw.heldKey != 53 && Draw.heldKey != -5) {
                                      if (this.hasKey(-4) || this.hasKey(54) || this.hasKey(-3) || this.hasKey(52)) {
                                          if (!this.hasKey(-4) && !this.hasKey(54)) {
                                              this.movePlayer(1);
                                          } else if (!this.hasKey(-3) && !this.hasKey(52)) {
                                              this.movePlayer(2);
                                          }
                                      }
                                      // Character 0 gets one second jump per doubleJumpUsed, using
                                      // the same -16 / 0 rule as the chapter 0 branch.
                                      if (this.player.isCharacter(0)) {
                                          if (Draw.pressedKey != -1 && Draw.pressedKey != 50 && Draw.pressedKey != 49
                                                  && Draw.pressedKey != 51 || this.player.doubleJumpUsed) {
                                              return;
                                          }
                                          this.player.setState(4);
                                          this.doubleJumpFromRest = false;
                                          if (this.player.getVelocityY() > 0) {
                                              this.player.setVelocityY(-16);
                                              this.player.setDoubleJump(true);
                                          } else {
                                              this.player.setVelocityY(0);
                                              this.doubleJumpFromRest = true;
                                          }
                                          if (Draw.pressedKey == 51) {
                                              this.movePlayer(2);
                                          } else if (Draw.pressedKey == 49) {
                                              this.movePlayer(1);
                                          }
                                          this.player.addEffect(5, this.player.getLayer(), this.player.getX(), this.player.getY() + 10);
                                          break keys;
                                      }
                                      // Air dash for the second character
                                      if (this.player.isCharacter(1) && !this.player.airActionUsed && !this.player.wallContact && this.player.getVelocityY() >= 0 && this.player.getVelocityY() < 4
                                              && (this.hasKey(49) || this.hasKey(51))) {
                                          // The dash needs character 1, airActionUsed unset and no
                                          // wallContact. Vertical velocity must be from 0 up to
                                          // but not including 4, that is, just past the top of the
                                          // jump. It only goes the way the hero faces: 51 with
                                          // direction 2 gives +5, and 49 with direction 1 gives
                                          // -5. With both keys held, heldKey chooses. A key that
                                          // does not match the facing ends input without turning
                                          // the hero.
                                          if (this.hasKey(51)) {
                                              if (this.hasKey(49)) {
                                                  if (Draw.heldKey == 51) {
                                                      if (this.player.getDirection() == 2) {
                                                          this.player.setState(8);
                                                          this.player.setVelocityX(5);
                                                          break keys;
                                                      }
                                                      return;
                                                  }
                                                  if (Draw.heldKey == 49 && this.player.getDirection() == 1) {
                                                      this.player.setState(8);
                                                      this.player.setVelocityX(-5);
                                                      break keys;
                                                  }
                                                  return;
                                              }
                                              if (this.player.getDirection() == 2) {
                                                  this.player.setState(8);
                                                  this.player.setVelocityX(5);
                                                  break keys;
                                              }
                                              return;
                                          }
                                          if (this.player.getDirection() == 1) {
                                              this.player.setState(8);
                                              this.player.setVelocityX(-5);
                                              break keys;
                                          }
                                      }
                                      return;
                                  }
                                  this.player.setState(11);
                                  this.startAttack();
                                  break keys;
                              case 4:
                                  if (Draw.heldKey != 53 && Draw.heldKey != -5) {
                                      if (!this.hasKey(-4) && !this.hasKey(54) && !this.hasKey(-3) && !this.hasKey(52)) {
                                          return;
                                      }
                                      if (!this.hasKey(-4) && !this.hasKey(54)) {
                                          this.movePlayer(1);
                                          break keys;
                                      }
                                      if (!this.hasKey(-3) && !this.hasKey(52)) {
                                          this.movePlayer(2);
                                          break keys;
                                      }
                                      return;
                                  }
                                  this.player.setState(11);
                                  this.startAttack();
                                  break keys;
                              case 5:
                                  if (!this.hasKey(-2) && !this.hasKey(56) && this.player.getAnimation().getFrame() < 7) {
                                      this.player.getAnimation().setFrame(7);
                                      break keys;
                                  }
                                  return;
                              case 8:
                                  // While dashing, keeping the facing key held renews the ±5 speed
                                  // each frame. Letting go ends the dash and sets the animation to
                                  // frame 2.
                                  if (this.player.dashing) {
                                      if (this.player.getDirection() == 2) {
                                          if (this.hasKey(51)) {
                                              this.player.setVelocityX(5);
                                              break keys;
                                          }
                                          this.player.dashing = false;
                                          this.player.getAnimation().setFrame(2);
                                          break keys;
                                      }
                                      if (this.hasKey(49)) {
                                          this.player.setVelocityX(-5);
                                          break keys;
                                      }
                                      this.player.dashing = false;
                                      this.player.getAnimation().setFrame(2);
                                      break keys;
                                  }
                                  return;
                              case 11:
                                  // From state 11, the chain check is reached only when
                                  // airActionUsed is set and the tile under the hero is not
                                  // ground. Otherwise input ends here.
                                  if (this.player.airActionUsed && !isPassableKind(this.tileIndexBelow(this.player, 0, 0))) {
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
                                  if (Draw.releasedKey != 53 && Draw.releasedKey != -5 || this.player.specialUsed) {
                                      return;
                                  }
                                  this.player.specialUsed = true;
                                  this.player.resetCharge();
                                  this.startAttack();
                                  if (this.player.isCharacter(0)) {
                                      GameScreen.playSfx("spd");
                                      break keys;
                                  }
                                  if (this.player.isCharacter(1)) {
                                      GameScreen.playSfx("sgb");
                                  }
                                  return;
                              default:
                                  return;
                          }
                          // Holding fire during an attack chains into the next attack
                          if ((Draw.heldKey == 53 || Draw.heldKey == -5) && this.player.getAnimation().getFrame() > 0 && this.player.canChainAttack(this.player.getState() - 11 + 1)) {
                              this.player.comboAttack(1);
                              break;
                          }
                      }
                  }
                  return;
              }
          case 4:
              this.game.menu.handlePauseMenuKey();
              return;
          case 5:
              {
                  // Keys are ignored while the chapter strip slides; input is read only at
                  // slideSpeed 0. -4/54 slides at -10 and -3/52 at +10. Clearing slideFinished
                  // lets the new slide run.
                  if (this.activeIndex == 0) {
                      switch (Draw.pressedKey) {
                          case -6:
                              this.game.startEvent(52, true);
                              break keys;
                          case -5:
                          case 53:
                              // Chapter 0 cannot be entered from the strip; confirming shows tip
                              // 52, the same as -6.
                              if (this.stage == 0) {
                                  this.game.startEvent(52, true);
                                  break keys;
                              }
                              this.requestState(6);
                              this.applyPendingState();
                              break;
                          case -4:
                          case 54:
                              this.activeIndex = -10;
                              this.slideFinished = false;
                              break keys;
                          case -3:
                          case 52:
                              this.activeIndex = 10;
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
                  if (this.frames >= 8 && !this.locked) {
                      switch (Draw.pressedKey) {
                          case -7:
                              this.requestState(5);
                              this.applyPendingState();
                              break;
                          case -6:
                          case -5:
                          case 53:
                              // chapter runs 1 to 5 and level 0 to 4, so the index runs 0 to 24.
                              // Chapter 3, level 2 is entry 12. A level that is not unlocked
                              // ignores the key without any message.
                              if (this.unlocked[(this.stage - 1) * 5 + this.colIndex]) {
                                  // Only chapter 1, level 2 is gated by isFullVersion. Dialog 106
                                  // text has two variants chosen by payment channel: channel 1
                                  // uses the count 4 and adds nothing more. Any other channel uses
                                  // 2 and appends getSentMessageCount.
                                  if (this.stage == 1 && this.colIndex == 2 && !this.isFlagSet((byte) 0)) {
                                      this.setText(new StringBuffer()
                                              .append("\u5f00\u542f\u6240\u6709\u5267\u60c5\u548c\u5173\u5361\uff0c\u53ea\u9700\u652f\u4ed8\u4fe1\u606f\u8d394\u5143\uff0c\u9700\u53d1\u9001")
                                              .append(GameScreen.payment.getChannel() == 1 ? "\u4e00" : "\u4e24")
                                              .append("\u6761\u77ed\u4fe1\uff0c").append(GameScreen.payment.getChannel() == 1 ? 4 : 2)
                                              .append("\u5143/\u6761\uff08\u4e0d\u542b\u901a\u4fe1\u8d39\uff09")
                                              .append(GameScreen.payment.getChannel() == 1 ? ""
                                              : new StringBuffer().append("\uff0c\u5df2\u53d1\u9001")
                                              .append(this.getField((byte) 0)).toString()).append("\u6761\u3002").toString(),
                                              106);
                                      break keys;
                                  }
                                  // The last level of each chapter needs its flag set first
                                  if (this.colIndex == 4) {
                                      switch (this.stage) {
                                          case 1:
                                              if (Flags.values[109] != 1) {
                                                  this.game.startEvent(56, true);
                                                  break keys;
                                              }
                                              break;
                                          case 2:
                                              if (Flags.values[117] != 1) {
                                                  this.game.startEvent(56, true);
                                                  break keys;
                                              }
                                              break;
                                          case 3:
                                              if (Flags.values[123] != 1) {
                                                  this.game.startEvent(56, true);
                                                  break keys;
                                              }
                                              break;
                                          case 4:
                                              if (Flags.values[130] != 1) {
                                                  this.game.startEvent(56, true);
                                                  break keys;
                                              }
                                              break;
                                          case 5:
                                              if (Flags.values[135] != 1) {
                                                  this.game.startEvent(56, true);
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
                                  if (this.stage == 4 && this.colIndex == 4) {
                                      if (Flags.values[14] > 0 && Flags.values[84] == 0) {
                                          this.game.startEvent(10, true);
                                          break keys;
                                      }
                                  } else if (this.stage == 5 && this.colIndex == 4 && Flags.values[96] == 0) {
                                      this.game.startEvent(11, true);
                                      break keys;
                                  }
                                  this.setState((byte) 1);
                                  break keys;
                              }
                              break;
                          case -2:
                          case 56:
                              // The level cursor wraps within 0 to 4 in both directions.
                              this.colIndex++;
                              if (this.colIndex >= 5) {
                                  this.colIndex = 0;
                                  break keys;
                              }
                              break;
                          case -1:
                          case 50:
                              this.colIndex--;
                              if (this.colIndex < 0) {
                                  this.colIndex = 4;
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
                  switch (Draw.pressedKey) {
                      case -6:
                      case -5:
                      case 53:
                          // The result screen ignores confirm for its first 30 ticks.
                          if (this.elapsed >= 30) {
                              this.resultAnimating = false;
                              // Unlocks the next level when the newest one was cleared
                              if (this.stage == this.speed && this.colIndex == this.attackCount) {
                                  this.attackCount++;
                                  if (this.attackCount >= 5) {
                                      this.speed++;
                                      this.attackCount = 0;
                                      if (this.speed > 5) {
                                          this.speed = 4;
                                          this.attackCount = 4;
                                      }
                                  }
                              }
                              // Progress is saved on every accepted confirm, before the next scene
                              // is chosen, including the bonus path that stays on this screen.
                              this.saveProgress();
                              if (this.bossActive) {
                                  if (Flags.values[97] > 0) {
                                      // The bonus applies only when bonusPoints is exactly 30000.
                                      // 30000 + 20000 gives 50000, the same total passed to
                                      // setTotal, and the screen stays. Because the value no
                                      // longer equals 30000, the next confirm opens scene 7.
                                      if (this.count == 30000) {
                                          GameScreen.stopBgm();
                                          this.count += 20000;
                                          Draw.saveRecord(this.count, 28340, 0);
                                          Draw.flush();
                                          GameScreen.overlay.submitScore(50000);
                                          break keys;
                                      }
                                      this.setState((byte) 7);
                                      break keys;
                                  }
                                  // With Flags.values[97] at 0 or below, the last level leads to
                                  // scene 6 instead of 7.
                                  this.setState((byte) 6);
                                  break keys;
                              }
                              this.setState((byte) 2);
                          }
                          break;
                      default:
                          break;
                  }
                  return;
              }
          case 8:
              {
                  switch (Draw.pressedKey) {
                      case -6:
                      case -5:
                      case 53:
                          // Game over ignores confirm until 31 ticks have passed.
                          if (this.animTick >= 31) {
                              this.setText(this.getSlotName(108), 108);
                          }
                          break;
                      default:
                          break;
                  }
                  return;
              }
          case 9:
              this.game.menu.handleMainMenuKey();
              break;
          default:
              break;
      }
  }

    /**
     * Per-frame game logic for the current scene.
     */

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
                if (enemiesActive && !isDimmed() && enemies != null) {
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
                                        temp = table.getRows((stage - 1) * 13 + colIndex * 3 + room + 2);
                                    } else if (stage == 4 && colIndex == 3 && Flags.values[14] < 1) {
                                        // Stage 4, column 3, while flag 14 is still below 1, reads
                                        // from the last three rows of the table. This only stays
                                        // in range while choice is 0, 1 or 2.
                                        temp = table.getRows(table.getRowCount() - 3 + room);
                                    } else {
                                        // Each stage owns 13 rows and each column owns 3 rows, one
                                        // per choice. For example, stage 2, column 1, choice 2
                                        // gives 13 + 3 + 2 = 18. Stage 0 would give a negative
                                        // row, but this block only runs when the enemy array
                                        // exists.
                                        temp = table.getRows((stage - 1) * 13 + colIndex * 3 + room);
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
                                            .setType(temp[i][0]);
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
                                                    // The first frame without ground clears onGround and
                                                    // zeroes the vertical speed. Later frames fall at
                                                    // speed + 4 until tile collision lands the enemy.
                                                    if (enemies[i].onGround) {
                                                        enemies[i].onGround = false;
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
                                                    if (enemies[i].onGround) {
                                                        enemies[i].onGround = false;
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
                                                        enemies[i].onGround = false;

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
                                                        enemies[i].onGround = false;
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
                                                            .setY(enemies[i]
                                                                .getY() - 30);
                                                    }
                                                    break;
                                                case 4:
                                                    if (enemies[i]
                                                            .getAnim()
                                                            .getFrame() == 5) {
                                                        enemies[i].onGround = false;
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
                                                        enemies[i].onGround = false;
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
                                                        enemies[i].onGround = false;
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
                                                        enemies[i].onGround = false;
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
                                                        enemies[i].onGround = false;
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
                                                        enemies[i].onGround = false;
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
                                                        enemies[i].onGround = false;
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
                                if (!enemies[i].onGround) {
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
                                                    if (enemies[i].getChildren()[j].onGround) {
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
                                    game.startEvent(47,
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
                                            && storyNpcPresent) {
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
                                                Game.objects[heldItem].playAnimation(1);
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
                                                Game.objects[bossIndex].setActive(true);
                                                Game.objects[bossIndex].setTimer(1);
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
                                                if (npcs[i].onGround) {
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
                                                        npcs[i].onGround = false;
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
                                                    if (Game.objects != null) {
                                                        for (int j = 0; j < Game.objects.length; j++) {
                                                            // Items match by grid cell, using integer division
                                                            // of both positions by the cell size. For example,
                                                            // with a cell width of 16, x 35 and x 40 are both in
                                                            // cell 2 and match.
                                                            if (Game.objects[j] != null
                                                                && Game.objects[j]
                                                                    .hasCategory(22)
                                                                && Game.objects[j].getX()
                                                                    / map.tiles.grid.cellWidth == tx
                                                                        / map.tiles.grid.cellWidth
                                                                && Game.objects[j].getY()
                                                                    / map.tiles.grid.cellHeight == ty
                                                                        / map.tiles.grid.cellHeight) {
                                                                player
                                                                    .addPickup(Game.objects[j]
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
                                                                if (!Effect.isSpecialItem(Game.objects[j]
                                                                    .getItemId())) {
                                                                    player.addValue(Game.objects[j]
                                                                        .getValue());
                                                                }

                                                                pushRecent(Game.objects[j]
                                                                    .getItemId());
                                                                int collected = Game.objects[j]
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
                                                                if (Effect.isSpecialItem(Game.objects[j]
                                                                    .getItemId())
                                                                    && player.getLevelType() == 1
                                                                    && !game.busy) {
                                                                    game.startEvent(58,
                                                                        true);
                                                                }

                                                                // The pool slot is cleared last because every line
                                                                // above still reads this sprite.
                                                                Game.objects[j] = null;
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
                if (Game.objects != null) {
                    // Each pool sprite is updated before its kind rules run, so the rules see this
                    // frame's animation position.
                    for (int i = 0; i < Game.objects.length; i++) {
                        if (Game.objects[i] != null) {
                            Game.objects[i].update();
                            switch (Game.objects[i].getKind()) {
                                case 4:
                                    // On its last frame a kind-4 sprite returns to sequence 0
                                    // without looping and goes back to its spawn position.
                                    // objectData is read at the same index as the pool slot, so the
                                    // two must stay aligned.
                                    if (Game.objects[i].getAnim().getFrame() == Game.objects[i].getAnim().getFrameCount()
                                        - 1) {
                                        Game.objects[i].getAnim().setSequence(0);
                                        Game.objects[i].getAnim().setLoop(false);
                                        int[] tmp = (int[]) Game.objectData
                                            .elementAt(i);
                                        Game.objects[i]
                                            .setPosition(tmp[0],
                                                tmp[1]);
                                    }
                                    break;
                                case 5:
                                    // Triggers once x is below -22.
                                    if (Game.objects[i].getX() + 22 < 0) {
                                        Game.objects[i]
                                            .setX(map.tiles.floorY);
                                    }
                                    break;
                                case 16:
                                    // A hidden kind-16 sprite counts hideDelay. On the 81st frame
                                    // it reappears with vx 0 and its speed taken from objectData.
                                    if (!Game.objects[i].isActive()) {
                                        Game.objects[i].hideDelay++;
                                        if (Game.objects[i].hideDelay > 80) {
                                            int[] tmp = (int[]) Game.objectData
                                                .elementAt(i);
                                            Game.objects[i].setVx(0);
                                            Game.objects[i].setX(tmp[0]);
                                            Game.objects[i].setActive(true);
                                        }
                                        break;
                                    }

                                    // A kind-16 sprite hides once its vertical speed passes 25,
                                    // and its counter restarts from 0.
                                    if (Game.objects[i].getSpeedX() > 25) {
                                        Game.objects[i].setActive(false);
                                        Game.objects[i].hideDelay = 0;
                                    }
                                    break;
                                case 17:
                                    // A hidden kind-17 sprite comes back on the 61st frame with
                                    // its speed taken from objectData.
                                    if (!Game.objects[i].isActive()) {
                                        Game.objects[i].hideDelay++;
                                        if (Game.objects[i].hideDelay > 60) {
                                            int[] tmp = (int[]) Game.objectData
                                                .elementAt(i);
                                            Game.objects[i].setX(tmp[0]);
                                            Game.objects[i].setActive(true);
                                        }
                                        break;
                                    }

                                    int[] tmp = (int[]) Game.objectData
                                        .elementAt(i);
                                    // A kind-17 sprite hides once it is 60 or more to the right of
                                    // the x stored in objectData.
                                    if (Game.objects[i].getX() - tmp[0] >= 60) {
                                        Game.objects[i]
                                            .setActive(false);
                                        Game.objects[i].hideDelay = 0;
                                    }
                                    break;
                                case 21:
                                    if (Game.objects[i].getChildren() != null) {
                                        for (int j = 0; j < Game.objects[i].getChildren().length; j++) {
                                            if (Game.objects[i].getChildren()[j] != null) {
                                                if (Game.objects[i].getChildren()[j].isActive()) {
                                                    // Airborne children of a kind-21 sprite fall at
                                                    // speed + 4 with tile collision.
                                                    if (!Game.objects[i].getChildren()[j].onGround) {
                                                        Game.objects[i].getChildren()[j].setVy(Game.objects[i]
                                                            .getChildren()[j]
                                                            .getSpeed()
                                                            + 4);
                                                        resolveTileCollision(Game.objects[i]
                                                            .getChildren()[j]);
                                                        Game.objects[i].getChildren()[j]
                                                            .setX(Game.objects[i].getChildren()[j].getX()
                                                                + Game.objects[i].getChildren()[j].getSpeedX());
                                                        Game.objects[i].getChildren()[j].setY(Game.objects[i]
                                                            .getChildren()[j].getY()
                                                            + Game.objects[i].getChildren()[j].getSpeed());
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    break;
                                case 31:
                                    // The hit mark on a kind-31 sprite is cleared every frame, so
                                    // it can be hit again on the next frame.
                                    Game.objects[i]
                                        .setHit(false);
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                }

                // -- ambient sprites --
                if (critters != null) {
                    for (int i = 0; i < critters.length; i++) {
                        if (critters[i] != null) {
                            critters[i]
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
                                    if (Game.objects != null) {
                                        for (int i = 0; i < Game.objects.length; i++) {
                                            if (Game.objects[i] != null) {
                                                if (Game.objects[i].isActive()) {
                                                    if (Game.objects[i].hasCategory(28)) {
                                                        if (!Game.objects[i].hasMark(2)) {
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
                                                                                if (Game.objects[i]
                                                                                    .collidesWith(npcs[cooldown]
                                                                                        .getChildren()[j])) {
                                                                                    Game.objects[i]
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

                    checkCombat();
                    checkStageObjects();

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
                            if (game.menu.progressStep == 10) {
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
                            if (game.menu.progressStep == 10) {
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
                                game.startEvent(42,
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

	private boolean hasKey(int key) {
		return this.game.isKeyDown(key);
	}

	public final void setState(byte mode) {
		// From state 4 at stage 0, mode 6 only moves to state 1; mode, stats and bossStarted are
		// left unchanged.
		if (mode == 6 && this.stage == 0 && this.state == 4) {
			requestState(1);
			applyPendingState();
			return;
		}
		this.mode = mode;
		switch (this.mode) {
		case 1:
			release();
			resetStats();
			break;
		case 2:
			release();
			break;
		case 3:
			release();
			break;
		case 4:
			release();
			this.bosses = new Boss[6];
			break;
		case 5:
			// Mode 5 keeps current resources and only marks them for re-initialisation.
			this.needsInit = true;
			break;
		case 6:
			release();
			this.stage = 0;
			resetStats();
			break;
		case 7:
			release();
			break;
		case 8:
			release();
			break;
		}

		this.bossStarted = false;
		applyStateFilters();
		requestState(2);
		applyPendingState();
	}

	public final void render(Graphics g) {
		Draw.begin(0);

		switch (this.state) {
		case 1:
			paintScene(g);
			// Keep allocating and holding 10 KB blocks until the heap has grown to at least 2048000 bytes
			Runtime runtime = Runtime.getRuntime();
			for (long totalMemory = runtime.totalMemory(); 2048000L > totalMemory; totalMemory = runtime.totalMemory()) {
				this.pendingActions.addElement(new byte[10240]);
			}
			if (this.game.menu.subMenuActive) {
				switch (this.game.menu.shopMode) {
				case 5:
					this.game.menu.drawUpgrade(g, 70);
					break;
				default:
					this.game.menu.drawShop(g, 83, 202, 207);
				}
			}

			if (this.holdingLoadScreen) {
				this.game.menu.drawLoading(g, 190);
				this.loadScreenTicks++;

				// The counter is painted for 26 frames after holdingLoadScreen is set, then cleared.
				if (this.loadScreenTicks > 25) {
					this.holdingLoadScreen = false;
					this.loadScreenTicks = 0;
				}
			}
			break;
		case 2:
			this.game.menu.drawLoading(g, 190);
			break;
		case 4:
			paintScene(g);
			int y = 207;
			if (this.game.menu.focusIndex == 5) {
				y += 30;
			}
			this.game.menu.drawPauseMenu(g, 83, 202, y, this.game.menu.focusIndex);
			break;
		case 5:
			drawSpinner(g);
			GameScreen.drawOutlinedText(new StringBuffer().append("积分：").append(this.count).toString(), 5, 2, 20, 16777215, 16711680);
			break;
		case 6:
			drawSpinner(g);
			drawLevelList(g);
			GameScreen.drawOutlinedText(new StringBuffer().append("积分：").append(this.count).toString(), 5, 2, 20, 16777215, 16711680);
			break;
		case 7:
			paintScene(g);
			int x = 120;
			int bossY = 130;
			if (this.elapsed < 5) {
				if (this.elapsed == 4) {
					x += 5;
				} else {
					// The sprite slides in from the right: elapsed 0 to 3 gives x = 296, 236, 176,
					// 116, then x is 125 at elapsed 4.
					x = 120 + (176 - (this.elapsed * 60));
				}
			} else {
				// For elapsed 5 to 9 the left operand is negative, so Java's remainder is
				// negative, no case matches and bossY stays 130.
				switch ((this.elapsed - 10) % 10) {
				case 0:
					bossY--;
					break;
				case 1:
					bossY -= 2;
					break;
				case 2:
					bossY -= 2;
					break;
				case 3:
					bossY--;
					break;
				case 5:
					bossY++;
					break;
				case 6:
					bossY += 2;
					break;
				case 7:
					bossY += 2;
					break;
				case 8:
					bossY++;
					break;
				}
			}
			if (this.elapsed < 4) {
				MenuScene.resources.setFrame(92);
			} else {
				MenuScene.resources.setFrame(91);
			}
			g.drawImage(MenuScene.resources.image, x, bossY, 3);
			if (this.elapsed > 5 && this.elapsed < 10) {
				MenuScene.resources.setFrame(94);
				int offsetY = 5;
				if (this.elapsed > 7) {
					offsetY += (this.elapsed - 9) * 10;
				} else {
					// The offset runs 5, -5, -5, 5 for elapsed 6 to 9, a small arc while x steps
					// by 26 from x-34.
					offsetY += (6 - this.elapsed) * 10;
				}
				g.drawImage(MenuScene.resources.image, (x - 34) + ((this.elapsed - 6) * 26), bossY + offsetY, 3);
			}
			if (this.elapsed > 9) {
				MenuScene.resources.setFrame(93);
				if (((this.elapsed - 10) / 2) % 2 == 0) {
					Draw.drawImageAt(MenuScene.resources.image, x + 5, bossY + 5, 3, 3);
				} else {
					g.drawImage(MenuScene.resources.image, x - 5, bossY - 5, 3);
				}
			}
			this.elapsed++;
			if (this.elapsed >= 30) {
				if (((this.elapsed - 30) % 10) < 6) {
					MenuScene.drawHint(g, 120, 213, 3);
				}
				// elapsed was already incremented, so once it reaches 30 it cycles through 30..49
				// and the prompt shows on 6 of every 10 frames.
				this.elapsed = 30 + ((this.elapsed - 30) % 20);
			}
			break;
		case 8:
			paintScene(g);
			if (!GameScene.dialogOpen) {
				drawAnimatedIcon(g);
			}
			break;
		case 9:
			this.game.menu.drawMainMenu(g);
			break;
			default:
				break;
		}
	}

    /**
     * Builds a level step by step: runPhase is called with a rising menu index, and each phase loads
     * one part, such as the save, map, hero, enemies, objects, NPCs, boss or pickups.
     */

    private void runPhase() {
        // Each phase covers five consecutive menu.index values, so index 0–4 runs phase 0 and 5–9
        // runs phase 1. Phases 11 to 13 and anything past 14 do nothing here. Phase 3 has to run
        // before phase 5, because type 22 and 24 objects query player.
        switch (game.menu.progressValue / 5) {
            case 0:
                // needsInit makes the save load run only once, until it is set again.
                if(needsInit) {
                    needsInit = false;
                    loadedPlayer = null;
                    loadedPlayer = new Hero();
                    loadedPlayer.loadSprite("role");
                    loadedPlayer.setFacing(2);
                    resetProgress();
                    int scrData = game.menu.tabIndex;
                    int temp;
                    temp = 0;
                    // The first three save values go to saveData[0..2]. temp is reused below for
                    // the packed map byte.
                    for(int i=0; i<3; i++){
                        saveData[temp++] = (byte) Draw.loadSaveValue(1, i);
                    }

                    //游戏标记
                    for (int i = 0; i < 89; i++) {
                        // Together with the two loops below, this fills flagValues[10..146]
                        // without gaps: 89 entries from 10 reach 98, 37 from 99 reach 135, and 11
                        // from 136 reach 146. Within a block, each save entry sits three positions
                        // after the previous one.
                        Flags.flagValues[i+10] = Draw.loadSaveValue(49, scrData+i*3);
                    }
                    for (int i = 0; i < 11; i++) {
                        Flags.flagValues[i+136] = Draw.loadSaveValue(4321, scrData+i*3);
                    }
                    for (int i = 0; i < 37; i++) {
                        Flags.flagValues[i+99] = Draw.loadSaveValue(4849, scrData+i*3);
                    }

                    for (int i = 0; i < 1; i++) {
                        int bossId = Draw.loadSaveValue(6625, scrData+i*3);
                        // A stored 255 is passed to setBlock as -1.
                        setBlock(bossId == 255 ? -1 : bossId);
                    }
                    //地图访问
                    for (int i = 0; i < 1; i++) {
                        // The byte cast sign-extends values above 127, but the masks below still
                        // extract only the two 4-bit halves.
                        temp = (byte) Draw.loadSaveValue(6673, scrData+i*3);
                    }
                    // The low nibble picks the map slot and the high nibble is its mode, so a
                    // stored 0x23 sets mapModes[3] = 2. Only this one slot comes from the save.
                    // visited is then set for every slot with a nonzero mode and is never cleared
                    // here.
                    hitCounts[temp&0xf] = temp>>4&0xf;
                    for (int i = 0; i < hitCounts.length; i++) {
                        if (hitCounts[i] != 0)
                            visited[i] = true;
                    }
                    for (int i = 0; i < 1; i++) {
                        speed = Draw.loadSaveValue(6721, i*3+scrData);
                    }
                    for (int i = 0; i < 1; i++) {
                        attackCount = Draw.loadSaveValue(6769, scrData+i*3);
                    }
                    for (int i = 0; i < 25; i++) {
                        unlocked[i] = Draw.loadSaveValue(6817, i*3+scrData) > 0;
                    }
                    //勇者属性
                    for (int i = 0; i < 1; i++) {
                        loadedPlayer.setLevel(Draw.loadSaveValue(8017, scrData+i*3));
                    }
                    for (int i = 0; i < 3; i++) {
                        // Equipment values are truncated to byte, so anything above 127 wraps to a
                        // negative number; switches below are treated the same way.
                        loadedPlayer.getEquipment()[i] = (byte) Draw.loadSaveValue(8065, scrData+i*3);
                    }
                    for (int i = 0; i < 1; i++) {
                        loadedPlayer.setCharacter(Draw.loadSaveValue(8209, scrData+i*3));
                    }
                    for (int i = 0; i < 1; i++) {
                        loadedPlayer.setExp(Draw.loadSaveValue(8260, scrData+i*3));
                    }
                    for (int i = 0; i < 1; i++) {
                        loadedPlayer.setHp(Draw.loadSaveValue(8452, scrData+i*3));
                    }
                    for (int i = 0; i < 1; i++) {
                        loadedPlayer.setMaxHp(Draw.loadSaveValue(8644, scrData+i*3));
                    }
                    for (int i = 0; i < 1; i++) {
                        loadedPlayer.setAttack(Draw.loadSaveValue(8836, scrData+i*3));
                    }
                    for (int i = 0; i < 1; i++) {
                        loadedPlayer.setDefense(Draw.loadSaveValue(9028, scrData+i*3));
                    }
                    for (int i = 0; i < 1; i++) {
                        loadedPlayer.setMp(Draw.loadSaveValue(9220, scrData+i*3));
                    }
                    for (int i = 0; i < 1; i++) {
                        loadedPlayer.setMaxMp(Draw.loadSaveValue(9412, scrData+i*3));
                    }
                    for (int i = 0; i < 1; i++) {
                        loadedPlayer.setAgility(Draw.loadSaveValue(9604, scrData+i*3));
                    }
                    for (int i = 0; i < 1; i++) {
                        loadedPlayer.setLuck(Draw.loadSaveValue(9796, scrData+i*3));
                    }
                    int[] ids = new int[64];
                    for (int i = 0; i < 64; i++) {
                        ids[i] = Draw.loadSaveValue(9985, i*3+scrData);
                    }
                    int[] counts = new int[64];
                    for (int i = 0; i < 64; i++) {
                        counts[i] = Draw.loadSaveValue(13060, i*3+scrData);
                    }
                    // All 64 ids and counts are read before any is applied, and they are paired by
                    // slot.
                    for (int i = 0; i < 64; i++) {
                        loadedPlayer.setItemCount(ids[i], counts[i]);
                    }
                    for (int i = 0; i < 16; i++) {
                        loadedPlayer.getSkills()[i] = Draw.loadSaveValue(25345, i*3+scrData);
                    }
                    for (int i = 0; i < 33; i++) {
                        loadedPlayer.getSwitches()[i] = (byte) Draw.loadSaveValue(26113, i*3+scrData);
                    }
                    for (int i = 0; i < 1; i++) {
                        bonusA = Draw.loadSaveValue(27700, scrData+i*3);
                    }
                    for (int i = 0; i < 1; i++) {
                        bonusB = Draw.loadSaveValue(27892, scrData+i*3);
                    }
                    for (int i = 0; i < 1; i++) {
                        bonusC = Draw.loadSaveValue(28084, scrData+i*3);
                    }
                    // Derived stats are recomputed only after every base attribute above is set.
                    // Calling this earlier would leave them computed from partial values.
                    loadedPlayer.refreshStats();
                    // With colIndex at 0, the next phase-1 load always builds map 0.
                    stage = 0;
                    resetStats();
                    if(player!=null)player=null;
                    player = loadedPlayer;
                    initHalf();
                }
                // A new game loads no save: its speaker portrait layer is built here.
                if (background == null) initHalf();
                break;
            case 1:
                // The previous map is released before a new one is built.
                if(map != null) {
                    map.release();
                    map = null;
                }
                //地图		加载地图数据
                map = new Camera();
                defeatHandled = false;
                busy = false;
                runEnded = false;
                moveRight = false;
                drawOverlay = false;
                // Column 0 is a single map, so stage is forced to 0. This also keeps bossActive
                // false and leaves phase 7 empty there.
                if(stage==0){
                    Game.mapIndex = 0;
                    colIndex = 0;
                }else{
                    // Each column 1–5 owns 13 map slots, and stage and choice pick one of them:
                    // column 2, stage 1, choice 2 gives 13+3+2+1 = 19. Column 5 past stage 2 skips
                    // two more slots, so stage 3, choice 0 gives 52+9+0+1+2 = 64.
                    if(stage==5 && colIndex>2){
                        Game.mapIndex = (stage-1)*13+colIndex*3+room+1+2;
                    }else{
                        Game.mapIndex = (stage-1)*13+colIndex*3+room+1;
                    }
                }
                // floorCounts and rowOffsets are indexed by colIndex, so colIndex must stay within
                // 0..5.
                Game.floorCount = floorCounts[stage];
                //boss
                bossActive = false;
                // Stage 4 is the only boss stage. The boss tileset is added before the column's
                // own tilesets.
                if(colIndex == 4){
                    bossActive = true;
                }
                Game.battleMode = false;
                if(bossActive)map.addTileset(5);
                switch(stage){
                    case 0:
                        map.addTileset(stage);
                        map.addTileset(1);
                        map.loadMap("map_0", 5, 5);
                        break;
                    case 1:
                        map.addTileset(stage-1);
                        map.loadMap("map_1", 65, 65);
                        break;
                    case 2:
                        map.addTileset(stage-1);
                        map.addTileset(0);
                        map.loadMap("map_2", 56, 56);
                        break;
                    case 3:
                        map.addTileset(stage-1);
                        //地图设置
                        map.loadMap("map_3", 53, 53);
                        //战斗设置
                        Game.battleMode = true;
                        //魔塔设置
                        Game.towerFloor = 26;
                        break;
                    case 4:
                        map.addTileset(stage-1);
                        map.addTileset(2);
                        map.loadMap("map_4", 78, 78);
                        //战斗设置
                        Game.battleMode = true;
                        //魔塔设置
                        Game.towerFloor = 28+(colIndex*3+room)*3;
                        break;
                    case 5:
                        map.addTileset(stage-1);
                        map.loadMap("map_5", 67, 67);
                        //战斗设置
                        Game.battleMode = true;
                        //魔塔设置
                        Game.towerFloor = 46;
                        break;
                }
                map.build();
                // Starts the camera 50 px left of score and places the 320 px tall view so its
                // bottom lies half a tile above the map bottom.
                map.scrollTo(targetX-50, map.layout.height-320-(map.layout.tileHeight>>1));
                map.setViewport(0, 0, 240, 320);
                // This needs the built map, so it comes after build and before phases 4 and 9,
                // which read enemy and pickup sets from it.
                table = new LevelTable(map);
                break;
            case 2:
                bossStarted = true;
                applyStateFilters();
                break;
            case 3:
                if(player==null){
                    player = new Hero();
                }
                player.loadSprite("role");
                // baseValue counts 24 px rows up from the map bottom, before the column's row
                // offset is subtracted.
                player.setPosition(targetX, map.layout.height-24*baseValue-rowOffsets[stage]);
                // A hero spawning over an isPassableKind tile starts grounded. Otherwise it starts
                // in action 3, and within 50 px of the bottom edge it gets a push of speedX 7 and
                // speedY -20.
                if(isPassableKind(tileIndexBelow(player, 0, 0))) {
                    player.onGround = true;
                    player.setAction(1);
                }else {
                    player.setAction(3);
                    if(map.layout.height-player.getY()<50){
                        player.setFacing(2);
                        player.setSpeedX(7);
                        player.setSpeedY(-20);
                    }
                }
                // The aura is shown by default, then hidden again on each entry while flag 14 is 0
                // or flag 3 is set.
                player.setAuraHidden(false);
                //首次进图英雄不带光环
                if(Flags.flagValues[14]==0){
                    player.setAuraHidden(true);
                }
                if(isFlagSet((byte)3)){
                    player.setAuraHidden(true);
                }
                break;
            case 4:
                enemiesActive = true;
                // Column 0 has no enemies, so enemies is left null.
                if(!(stage!=0)){
                    enemies=null;
                    enemiesActive=false;
                }else{
                    int[][] event;
                    if(stage==5 && colIndex>2){
                        // Enemy set numbering follows the map numbering without the +1, with the
                        // same two-slot skip for column 5 past stage 2.
                        event = table.getEnemies((stage-1)*13+colIndex*3+room+2);//修正
                    }else if(stage==4 && colIndex==3 && Flags.flagValues[14]<1){
                        // Column 4, stage 3 takes one of the last three sets while flag 14 is
                        // below 1. choice must stay within 0..2 to stay inside the set list.
                        event = table.getEnemies(table.getEnemySetCount()-3+room);
                    }else{
                        event = table.getEnemies((stage-1)*13+colIndex*3+room);
                    }
                    // Each row is {type, x, tile row, X range/direction, facing or Y range}, and y
                    // = height - tileHeight*row - the column's row offset.
                    int len = event.length;
                    enemies = new Enemy[len];
                    for(int j=0; j<len; j++) {
                        enemies[j] = new Enemy();
                        enemies[j].loadSprite("enemy");
                        enemies[j].setPosition(event[j][1], map.layout.height-map.layout.tileHeight*event[j][2]-rowOffsets[stage]);
                        enemies[j].setType(event[j][0]);
                        // Types 15 to 17 replace the enemy sprite with the map_9 sheet.
                        if(enemies[j].isType(15) || enemies[j].isType(16) || enemies[j].isType(17)){
                            enemies[j].loadSprite("map_9");
                        }
                        // A zero in column 3 means column 4 holds the facing. Otherwise the sign
                        // of column 3 gives the facing (non-negative → 2, negative → 1), and both
                        // magnitudes become the move range.
                        if(event[j][3]==0){
                            enemies[j].setFacing(event[j][4]);
                        }else{
                            enemies[j].setFacing((event[j][3]>=0)?2:1);
                        }
                        enemies[j].setMoveRange(Math.abs(event[j][3]), Math.abs(event[j][4]));
                        enemies[j].setAction(2);
                    }
                }
                break;
            case 5:
                //物体
                if(!Game.objectData.isEmpty()) {
                    Game.objects = new Guardian[Game.objectData.size()];
                    for(int i=0; i<Game.objects.length; i++) {
                        Game.objects[i] = new Guardian();
                        Game.objects[i].loadSprite("map_9");
                        int[] targetInfo = (int[]) Game.objectData.elementAt(i);
                        //x, y, w, h, 类型, 参数
                        Game.objects[i].setPosition(targetInfo[0], targetInfo[1]);
                        Game.objects[i].setGroup(targetInfo[2]);
                        Game.objects[i].setIndex(targetInfo[3]);
                        Game.objects[i].setType(targetInfo[4]);
                        Game.objects[i].setFacing((targetInfo[5]==0) ? 2 : 1);
                        // Every case that ends in continue skips the centred marker below. Only
                        // type 22 and 24 objects that remain on the map fall through to it.
                        switch(Game.objects[i].getType()) {
                            case 1:
                                Game.objects[i].setAction(Draw.random(18, 30));	//动画
                                continue;
                            case 2:
                                Game.objects[i].setAction(Draw.random(0, 5));
                                continue;
                            case 4:
                                Game.objects[i].setAction(Draw.random(10, 15));
                                continue;
                            case 6:
                                Game.objects[i].setAction(Draw.random(0, 3));
                                continue;
                            case 11:
                                Game.objects[i].setAction(0);
                                continue;
                            case 7:
                                Game.objects[i].setFacing(1);
                                Game.objects[i].setAction(Draw.random(0, 3));
                                continue;
                            case 8:
                                Game.objects[i].setFacing(1);
                                Game.objects[i].setAction(0);
                                continue;
                            case 28:
                                Game.objects[i].setAction(0);
                                continue;
                            case 9:
                                Game.objects[i].setAction(Draw.random(5, 10));
                                continue;
                            case 18:
                                Game.objects[i].setAction(Draw.random(0, 2));
                                Game.objects[i].addEffect(9, Game.objects[i].getFrame(), Game.objects[i].getX(), Game.objects[i].getY()+12);
                                continue;
                            case 22:
                                //座标修正
                                Game.objects[i].setPosition(Game.objects[i].getX(), Game.objects[i].getY()-rowOffsets[stage]);
                                Game.objects[i].setItem(targetInfo[5]);
                                Game.objects[i].setFacing(2);
                                // A collected item leaves a null slot in Game.objects, so later
                                // users of the array must skip nulls. This line also needs player
                                // to exist already.
                                if(player.hasCollected(Game.objects[i].getItem())) {
                                    //隐藏
                                    setTileAtPixel(Game.objects[i], 0, 0, -1);
                                    Game.objects[i] = null;
                                    continue;
                                }else{
                                    //替换
                                    setTileAtPixel(Game.objects[i], 0, 0, 3);
                                }
                                break;
                            case 24:
                                //座标修正
                                Game.objects[i].setPosition(Game.objects[i].getX(), Game.objects[i].getY()-rowOffsets[stage]);
                                // The parameter packs item*100 + count, so 2705 gives item 27 and
                                // count 5.
                                Game.objects[i].setItem(targetInfo[5]/100);
                                Game.objects[i].setItemCount(targetInfo[5]%100);
                                Game.objects[i].setFacing(2);
                                if(player.hasCollectedBonus(Game.objects[i].getBonusId())) {
                                    //隐藏
                                    setTileAtPixel(Game.objects[i], 0, 0, -1);
                                    Game.objects[i] = null;
                                    continue;
                                }else{
                                    // Item 27 is shown as a type 22 object. Other uncollected
                                    // bonus objects are placed with -1 but kept in the array.
                                    if(Game.objects[i].getItem()==27) {
                                        Game.objects[i].setType(22);
                                        //替换
                                        setTileAtPixel(Game.objects[i], 0, 0, 3);
                                    }else{
                                        setTileAtPixel(Game.objects[i], 0, 0, -1);
                                    }
                                }
                                break;
                            case 19:
                                Game.objects[i].setAction(Draw.random(0, 1));
                                continue;
                            case 25:

                                Game.objects[i].setPosition(Game.objects[i].getX(), Game.objects[i].getY()-rowOffsets[stage]);
                                Game.objects[i].setAction(0);
                                // Only the last type 25 object is kept in gateIndex, and the field
                                // is not reset when no gate is present.
                                heldItem = i;
                                continue;
                            case 20:
                                Game.objects[i].setAction(Draw.random(0, 4));
                                continue;
                            case 21:
                                Game.objects[i].setPosition(Game.objects[i].getX(), Game.objects[i].getY()-rowOffsets[stage]);
                                Game.objects[i].setAction(0);
                                Game.objects[i].setBlocking(false);
                                continue;
                            case 15:
                            case 16:
                            case 17:
                                Game.objects[i].setAction(0);
                                continue;
                            default:
                                continue;
                        }
                        //居中对齐
                        Game.objects[i].showMarker(6, Game.objects[i].getX(), Game.objects[i].getY()-(Effect.getIcon(Game.objects[i].getItem(), -1, 100).getHeight()>>1)-3);
                    }
                }

                //生物
                int temp = Draw.random(1, 2);
                // The critter count comes from Draw.random(1, 2), and each critter starts 100 px
                // further right. Column 5 uses type 29, placed lower (y 100–120 instead of 40–60).
                critters = new Guardian[temp];
                for(int i=0; i<critters.length; i++) {
                    critters[i] = new Guardian();
                    critters[i].loadSprite("map_9");
                    critters[i].setPosition(Draw.random(0, 100)+i*100, stage==5 ? Draw.random(100, 120) : Draw.random(40, 60));
                    critters[i].setType(stage==5 ? 29 : 3);
                    critters[i].setFacing(2);
                    critters[i].setAction(Draw.randomInt()%2);
                }
                switch(stage) {
                    case 3:
                        guardian = new Guardian();
                        guardian.loadSprite("map_9");
                        guardian.setPosition(143, 84);
                        guardian.setType(14);
                        guardian.setFacing(2);
                        guardian.setAction(0);
                        break;
                }
                break;
            case 6:
                // There are 18 slots. Column 0 fills slots 1–13 from npcPositions, leaving slot 0
                // and slots 14–17 empty. Story NPCs in other columns use the slot equal to their
                // script id.
                npcs = new Actor[14+4];
                if (stage == 0){
                    for(int i=0; i<14; i++) {
                        if(i==0) continue;
                        npcs[i] = new Actor();
                        npcs[i].loadSprite("npc");
                        //NPC行动脚本
                        npcs[i].setScript(i);
                        //NPC座标
                        npcs[i].setPosition(playerPos[i][0], playerPos[i][1]);
                        npcs[i].setAction(1);
                        // NPCs with any of behaviors 1, 5, 6, 7, 11 or 13 face 1; all others face
                        // 2.
                        if (!npcs[i].hasBehavior(6) && !npcs[i].hasBehavior(7) && !npcs[i].hasBehavior(1) &&
                                !npcs[i].hasBehavior(5) && !npcs[i].hasBehavior(11) &&
                                !npcs[i].hasBehavior(13))
                            npcs[i].setFacing(2);
                        else
                            npcs[i].setFacing(1);
                    }
                    // Slot 2 is removed while flag 62 is set and flag 67 is still 0.
                    if (Flags.flagValues[62] != 0 && Flags.flagValues[67] == 0)
                        npcs[2] = null;
                }
                else {
                    //添加npc
                    switch (stage) {
                        case 1:
                            if (colIndex == 3 && room == 2 && Flags.flagValues[108] == 1){
                                npcs[12] = new Actor();
                                npcs[12].loadSprite("npc");
                                npcs[12].setScript(12);
                                npcs[12].setPosition(670, 320);
                                npcs[12].setAction(1);
                                npcs[12].setFacing(1);
                                // In every case here the event argument is the NPC's x minus 80
                                // (670 → 590, 650 → 570, 400 → 320).
                                GameScreen.setGameSize(0, 590);
                            }
                            break;
                        case 2:
                            if (colIndex == 3 && room == 2 && Flags.flagValues[115] == 1){
                                npcs[1] = new Actor();
                                npcs[1].loadSprite("npc");
                                npcs[1].setScript(1);
                                npcs[1].setPosition(670, 338);
                                npcs[1].setAction(1);
                                npcs[1].setFacing(1);
                                GameScreen.setGameSize(0, 590);
                            }
                            break;
                        case 3:
                            if(room==2) {
                                // storyNpcPresent is reset only on choice 2 in column 3;
                                // everywhere else it keeps its previous value.
                                storyNpcPresent = false;
                                switch(colIndex) {
                                    case 0:
                                        if(Flags.flagValues[118]==1) {
                                            npcs[2] = new Actor();
                                            npcs[2].loadSprite("npc");
                                            npcs[2].setScript(2);
                                            npcs[2].setPosition(650, 183);
                                            npcs[2].setAction(1);
                                            npcs[2].setFacing(1);
                                            storyNpcPresent = true;
                                            GameScreen.setGameSize(0, 570);
                                        }
                                        break;
                                    case 1:
                                        if(Flags.flagValues[119]==2 || Flags.flagValues[120]==2) {
                                            npcs[2] = new Actor();
                                            npcs[2].loadSprite("npc");
                                            npcs[2].setScript(2);
                                            npcs[2].setPosition(400, 351);
                                            npcs[2].setAction(1);
                                            npcs[2].setFacing(1);
                                            storyNpcPresent = true;
                                            GameScreen.setGameSize(0, 320);
                                        }
                                        break;
                                    case 2:
                                        if(Flags.flagValues[121]==2) {
                                            npcs[2] = new Actor();
                                            npcs[2].loadSprite("npc");
                                            npcs[2].setScript(2);
                                            npcs[2].setPosition(670, 351);
                                            npcs[2].setAction(1);
                                            npcs[2].setFacing(1);
                                            storyNpcPresent = true;
                                            GameScreen.setGameSize(0, 590);
                                        }
                                        break;
                                    case 3:
                                        if(Flags.flagValues[67]!=0 && Flags.flagValues[68]!=1) {
                                            npcs[3] = new Actor();
                                            npcs[3].loadSprite("npc");
                                            npcs[3].setScript(3);
                                            npcs[3].setPosition(670, 351);
                                            npcs[3].setAction(1);
                                            npcs[3].setFacing(1);
                                            GameScreen.setGameSize(0, 590);
                                        }
                                        break;
                                }
                            }
                            break;
                        case 4:
                            if (colIndex == 0 && room == 2 && Flags.flagValues[125] == 1){
                                npcs[7] = new Actor();
                                npcs[7].loadSprite("npc");
                                npcs[7].setScript(7);
                                npcs[7].setPosition(670, 377);
                                npcs[7].setAction(1);
                                npcs[7].setFacing(1);
                                GameScreen.setGameSize(0, 590);
                            }
                            break;
                    }
                }
                break;
            case 7:
                // Nothing is built here unless phase 1 saw stage 4.
                if(!bossActive)break;
                bossEngaged = true;
                boss = new Boss();
                switch(stage){
                    case 1:
                        boss.loadSprite("boss_1");
                        boss.setBossId(1);
                        boss.setPosition(190, map.layout.height-72-rowOffsets[stage]);
                        break;
                    case 2:
                        boss.loadSprite("boss_2");
                        boss.setBossId(2);
                        boss.setPosition(190, map.layout.height-48-rowOffsets[stage]+10);
                        break;
                    case 3:
                        boss.loadSprite("boss_3");
                        boss.setBossId(3);
                        // Column 3's boss stands 50 px from the right edge, eight 24 px rows up.
                        boss.setPosition(map.layout.width-50, map.layout.height-24*8-rowOffsets[stage]);
                        break;
                    case 4:
                        boss.loadSprite("boss_4");
                        boss.setBossId(4);
                        // stage is always 4 when a boss is built, so this reads
                        // mapBossOffsets[4][4] = 3, which places the boss 72 px above the bottom
                        // before the row offset.
                        boss.setPosition(190, map.layout.height-bossOffsets[stage][colIndex]*24-rowOffsets[stage]);
                        break;
                    case 5:
                        boss.loadSprite("boss_5");
                        boss.setBossId(5);
                        boss.setPosition(190, map.layout.height-72-rowOffsets[stage]);
                        break;
                }
                boss.setFacing(1);
                boss.setAction(1);
                break;
            case 8:
                prepareStage();
                break;
            case 9:
                int actionIndex = -1;
                // Only stage 2 of columns 1 and 4 has pickups, of kind 15 and 16. In every other
                // stage, pickups keeps whatever it held before.
                if(stage==1&&colIndex==2){
                    actionIndex = 15;
                }else if(stage==4&&colIndex==2){
                    actionIndex = 16;
                }
                if(actionIndex != -1) {
                    int[][] event;
                    if(actionIndex==15) {
                        event = table.getPickupsOfKind15(room);
                    }else{
                        event = table.getPickupsOfKind16(room);
                    }
                    int len = event.length;
                    pickups = new Effect[len];
                    for(int j=0; j<len; j++) {
                        pickups[j] = new Effect();
                        pickups[j].setItem(actionIndex);
                        // Pickups use {x, tile row} and the same y formula as enemies.
                        pickups[j].setPosition(event[j][0], map.layout.height-map.layout.tileHeight*event[j][1]-rowOffsets[stage]);
                        pickups[j].setBlocking(true);
                        //居中对齐
                        pickups[j].showMarker(6, pickups[j].getX(), pickups[j].getY()-(Effect.getIcon(pickups[j].getItem(), -1, 100).getHeight()>>1)-3);
                    }
                }
                // Cleared on every pass of this phase, even when no pickups are built.
                bossIndex = -1;
                break;
            case 10:
                followTarget();
                break;
            case 14:
                clearRecent();
                clearHighlights();
        }
        // Runs on every call once menu.index reaches 100, independently of the phase switch.
        if(game.menu.progressValue >= 100){
            pendingRespawn = false;
            if(game.busy){
                game.resetSub();
            }
        }
    }

    /**
     * Readies the room for play: the chapter's backdrop layer (sub-group Game.towerFloor) is
     * loaded, and a hero left walking on his own by a won level is given back to the player.
     */
    private void prepareStage() {
        Game.background = Game.battleMode ? new Layer(map, Game.towerFloor) : null;
        autoMode = false;
    }

    private void release() {
        int index;
        if (enemies != null) {
            for (index = 0; index < enemies.length; ++index) {
                if (enemies[index] != null) {
                    enemies[index] = null;
                }
            }
            // References are dropped before the banks are cleared and collection is requested, so
            // the released objects can be reclaimed.
            enemies = null;
        }
        if (npcs != null) {
            for (index = 0; index < npcs.length; ++index) {
                if (npcs[index] != null) {
                    npcs[index] = null;
                }
            }
            npcs = null;
        }
        if (boss != null) {
            boss = null;
        }
        ImageBank.clear();
        ResourceBank.clear();
        System.gc();
    }

    private void applyStateFilters() {
        switch (mode) {
            case 1:
                // The boss branches load their own resource lists and break early, skipping the
                // shared list loaded after the non-boss branches.
                if (bossActive) {
                    if (stage == 1) {
                        ImageBank.load(new int[] {1, 2, 3, 4, 12, 13, 31, 41, 44, 46, 51, 92, 94});
                    } else if (stage == 4) {
                        ImageBank.load(new int[] {1, 2, 3, 4, 12, 13, 31, 44, 45, 46, 51, 92, 94});
                    } else {
                        // For stages other than 1 and 4, one boss image follows the stage, for
                        // example stage 3 loads 43.
                        ImageBank.load(new int[] {1, 2, 3, 4, 12, 13, 31, 41 + stage - 1, 46, 51, 92, 94});
                    }
                    ResourceBank.load(new String[] {"role", "map_9", "npc", new StringBuffer().append("boss_").append(stage).toString(), "half"});
                    break;
                } else if (stage == 0) {
                    ImageBank.load(new int[] {1, 2, 3, 4, 11, 12, 13, 31, 51, 92, 93, 94});
                } else {
                    ImageBank.load(new int[] {1, 2, 3, 4, 12, 13, 21, 22, 23, 31, 51, 92, 94}, bossStarted);
                }
                ResourceBank.load(new String[] {"role", "enemy", "map_9", "npc", "half"});
                break;
            case 2:
            // Modes 2 and 8 load the same assets.
            case 8:
                ImageBank.load(new int[] {1, 2, 3, 4, 11, 12, 13, 51, 91, 94});
                ResourceBank.load(new String[] {"role", "npc", "half"});
                break;
            case 3:
                ImageBank.load(new int[] {1, 2, 3, 4, 12, 13, 21, 22, 23, 31, 51, 92, 94});
                ResourceBank.load(new String[] {"role", "enemy", "map_9", "npc", "half"});
                break;
            case 4:
                if (bossActive) {
                    if (stage == 4) {
                        ImageBank.load(new int[] {1, 2, 3, 4, 12, 13, 31, 44, 45, 46, 51, 92, 94});
                        ResourceBank.load(new String[] {"role", "map_9", "npc", "boss_4", "boss_5", "half"});
                    } else {
                        ImageBank.load(new int[] {1, 2, 3, 4, 12, 13, 31, 45, 46, 51, 92, 94});
                        ResourceBank.load(new String[] {"role", "map_9", "npc", "boss_5", "half"});
                    }
                    break;
                } else if (stage == 0) {
                    ImageBank.load(new int[] {1, 2, 3, 4, 11, 12, 13, 31, 51, 92, 93, 94});
                } else {
                    ImageBank.load(new int[] {1, 2, 3, 4, 12, 13, 21, 22, 23, 31, 51, 92, 94});
                }
                ResourceBank.load(new String[] {"role", "enemy", "map_9", "npc", "half"});
                break;
            case 5:
                ImageBank.load(new int[] {1, 2, 3, 4, 11, 12, 13, 31, 51, 92, 93, 94});
                ResourceBank.load(new String[] {"role", "map_9", "npc", "half"});
                break;
            case 6:
                ImageBank.load(new int[] {1, 2, 3, 4, 11, 12, 13, 31, 51, 92, 93, 94});
                ResourceBank.load(new String[] {"role", "map_9", "npc", "half"});
                break;
            case 7:
                ImageBank.load(new int[] {1, 2, 3, 4, 12, 13, 94, 99});
                ResourceBank.load(new String[] {"role", "npc"});
        }
    }

    private void initHalf() {
        background = new Backdrop();
        background.load("half");
    }

    public final void showMessage(String text) {
        background.showText(text);
    }

    public final void setBlock(int block) {
        if (battleLog == null) {
            return;
        }
        // The log is replaced only when one exists and it is not already on this block. A null log
        // stays null.
        if (battleLog.isBlock(block)) {
            return;
        }
        battleLog = null;
        battleLog = new LevelData(block);
    }

    public final void loadRecord(int slot) {
        int offset, index;
        if (battleLog == null) {
            battleLog = new LevelData();
        }
        if (hitCounts == null) {
            // These three arrays are created together, only on the first load, and keep their
            // contents across later loads.
            hitCounts = new int[14];
            scores = new int[14];
            visited = new boolean[14];
            for (index = 1; index < 14; ++index) {
                hitCounts[index] = 0;
                scores[index] = 0;
                visited[index] = false;
            }
        }
        if (loadedPlayer != null) {
            loadedPlayer = null;
        }
        loadedPlayer = new Hero();
        loadedPlayer.load("role");
        offset = slot;
        // Record entries of the three slots are interleaved: entry i of a slot is at i * 3 + slot.
        for (index = 0; index < 1; ++index) {
            // A nonzero first byte for the slot marks it as occupied. A zero byte leaves the
            // freshly loaded default hero, but it is still attached to the menu. saveData must be
            // non-null and longer than slot.
            this.saveData[offset] = (byte)Draw.read(1, index * 1 + offset * 1);
        }
        if (this.saveData[offset] != 0) {
            for (index = 0; index < 1; ++index) {
                this.loadedPlayer.setLevel(Draw.read(8017, index * 1 + offset * 1));
            }
            for (index = 0; index < 3; ++index) {
                this.loadedPlayer.getStats()[index] = (byte)Draw.read(8065, index * 3 + offset * 1);
            }
            for (index = 0; index < 1; ++index) {
                this.loadedPlayer.setCharacter(Draw.read(8209, index * 1 + offset * 1));
            }
            int[] itemIds = new int[64];
            for (index = 0; index < 64; ++index) {
                // Item ids and counts use a stride of 3, so for slot 2, entry 5 is read from
                // position 5 * 3 + 2 = 17.
                itemIds[index] = Draw.read(9985, index * 3 + offset * 1);
            }
            int[] itemCounts = new int[64];
            for (index = 0; index < 64; ++index) {
                itemCounts[index] = Draw.read(13060, index * 3 + offset * 1);
            }
            for (index = 0; index < 64; ++index) {
                this.loadedPlayer.setItem(itemIds[index], itemCounts[index]);
            }
            for (index = 0; index < 16; ++index) {
                this.loadedPlayer.getSkills()[index] = Draw.read(25345, index * 3 + offset * 1);
            }
            for (index = 0; index < 1; ++index) {
                // The loop runs only for index 0, so the stride of 4 never applies and the read
                // lands at position slot.
                this.mapWidth = Draw.read(27700, index * 4 + offset * 1);
            }
            for (index = 0; index < 1; ++index) {
                this.levelValue = Draw.read(27892, index * 4 + offset * 1);
            }
        }
        game.menu.setHero(loadedPlayer);
    }

    private void updateActions() {
        int index;
        if (game.busy) {
            return;
        }
        if (battleLog == null) {
            return;
        }
        // State 3 discards the log and starts a fresh one, and no targets are checked on this
        // call.
        if (battleLog.getState() == 3) {
            battleLog = null;
            battleLog = new LevelData();
            return;
        }
        if (battleLog.getProgress() < 0) {
            return;
        }
        // A target id of 0 ends the scan. The state is re-read for each target, so a switch made
        // on one target changes which case the next target takes.
        for (index = 0; index < battleLog.getTargets().length; ++index) {
            if (battleLog.getTargets()[index].getId() == 0) {
                return;
            }
            switch (battleLog.getState()) {
                case 1:
                    // Holding the required count moves the log from state 1 to 2. State 2 drops
                    // back to 1 as soon as the count is no longer held.
                    if (player.hasItem(battleLog.getTargets()[index].getId(), battleLog.getCounts()[index])) {
                        battleLog.setState(2);
                        GameScene.this.fillFreeSlot(4);
                        if (battleLog.getProgress() == 1 && !game.busy
                                && Flags.active[146] <= 0) {
                            game.startEvent(23, true);
                        }
                    }
                    break;
                case 2:
                    if (player.hasItem(battleLog.getTargets()[index].getId(), battleLog.getCounts()[index])) {
                        break;
                    }
                    battleLog.setState(1);
                    GameScene.this.fillFreeSlot(3);
            }
        }
    }

    public final void playLevelBgm() {
        GameScreen.playBgm(backgroundName);
        System.out.println(new StringBuffer().append("soundName===========").append(backgroundName).toString());
    }

    public final void selectSound(int id) {
        switch (id) {
            case 1:
                // For stages other than 4 and 5, id 1 keeps the previous track, and an unknown id
                // also replays the current name.
                if (stage == 4) {
                    backgroundName = "wqbg";
                } else if (stage == 5) {
                    backgroundName = "jdbg";
                }
                break;
            case 2:
                backgroundName = "bbg";
                break;
            case 3:
                backgroundName = "story";
        }
        GameScreen.playBgm(backgroundName);
    }

    public final void setStage(int s, int col, int cmd) {
        stage = s;
        colIndex = col;
        resetStats();
        room = cmd;
        setState((byte)4);
    }

    public final void resizeList(int size) {
        int index;
        if (size <= 0) {
            return;
        }
        if (player == null) {
            return;
        }
        // A size above 1 removes size - 1 trailing members. A size of 1 rebuilds the hero from
        // "role", and zero, negative or no player does nothing.
        if (size > 1) {
            for (index = 0; index < size - 1; ++index) {
                player.removeMember(player.lastMember());
            }
            return;
        }
        player = null;
        player = new Hero();
        player.load("role");
    }

    public final void adjustItem(int index, int value) {
        // Adds only the difference, so the stat ends at value, for example from 7 with value 10 it
        // adds 3.
        player.addStat(index, value - player.getStats()[index]);
    }

    public final void placeItem(int index, int col, boolean fromRight) {
        int stageLimit;
        if (fromRight) {
            stageLimit = rowOffsets[stage];
            // Mirrors the column from the right edge using a 24-pixel step and a per-stage margin.
            // For example, width 240, col 2 and stage 0 give 240 - 48 - 16 = 176. stage must be 0
            // to 5.
            col = map.view.height - col * 24 - stageLimit;
        }
        player.setPosition(index, col);
        player.setMode(1);
        followTarget();
    }
    public final void setStartPosition(int index, int col, int fromRight) { placeItem(index, col, fromRight != 0); }

    private void resetStats() {
        if (stage == 0) {
            targetX = 950;
            // Stage 0 has only one boss offset, so colIndex is ignored there. Other stages index
            // their row by colIndex, which must stay within 0 to 4.
            baseValue = bossOffsets[stage][0];
        } else {
            if ((stage != 3) || (colIndex != 4)) {
                targetX = 50;
            } else {
                targetX = 170;
            }
            baseValue = bossOffsets[stage][colIndex];
        }
        room = 0;
    }

    /**
     * Scene-level game state: the hero, npcs, map and trigger bookkeeping. updatePlayer drives the
     * hero once per frame.
     */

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
                    resolveTileCollision(player);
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
                    if ((doubleJumpFromRest == true) && (player.getVelocityY() > 4))
                    {
                        player.setVelocityY(-16);
                        doubleJumpFromRest = false;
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
                    resolveTileCollision(player);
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
                if (player.dashing)
                {
                    player.setHoldTime(player.getHoldTime() - 2);
                    if (player.getHoldTime() <= 0)
                    {
                        player.setHoldTime(0);
                        player.dashing = false;
                        player.getAnimation().setFrame(0x02);
                    }
                }
                // While still holding, frame 2 rewinds to 0, which keeps frames 0 and 1 looping.
                // After release the animation runs on and ends in the falling state.
                if (player.getAnimation().getFrame() == 0x02)
                {
                    if (player.dashing)
                    {
                        player.getAnimation().setFrame(0x00);
                    }
                } else if (player.getAnimation().isFinished())
                {
                    player.setState(3);
                }
                resolveTileCollision(player);
                break;

            case 9:
                if (isDefeated(player) == false)
                {
                    // defeatHandled is set before the branch, so the sound, velocity reset and state
                    // choice run only on the first such frame. That holds as long as the flag
                    // stays true, even when a busy game skips event 13.
                    if (defeatHandled == false)
                    {
                        GameScreen.stopBgm();
                        GameScreen.playOnce("lose");
                        defeatHandled = true;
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
                    resolveTileCollision(player);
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
                    resolveTileCollision(player);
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
                                if (isPassableKind(tileTypeAt(tileIndexAt(player, 0, 0))) == false)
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
                                if (isPassableKind(tileTypeAt(tileIndexAt(player, 0, 0))) == false)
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
                                if (isPassableKind(tileTypeAt(tileIndexAt(player, 0, 0))) == false)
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
                            resolveTileCollision(player);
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
                                resolveTileCollision(player);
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
                                if (isPassableKind(tileTypeAt(tileIndexAt(player, 0, 0))) == true)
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
                                    resolveTileCollision(player);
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
                                if (isPassableKind(tileTypeAt(tileIndexAt(player, 0, 0))) == false)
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
                                resolveTileCollision(player);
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
                            resolveTileCollision(player);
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
                                resolveTileCollision(player);
                            }
                            break;
                    }
                }
                break;

            case 15:
                if (player.getAnimation().isFinished() == true)
                {
                    if (isPassableKind(tileTypeAt(tileIndexAt(player, 0, 0))) == false)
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
                            if ((isPassableKind(tileTypeAt(tileIndexAt(player, 0, 0))) == false) && (player.getAnimation().getFrame() >= 8) && (player.getAnimation().getFrame() <= 11))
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
                                    resolveTileCollision(player);
                                }
                            }
                            break;

                        case 1:
                            if ((isPassableKind(tileTypeAt(tileIndexAt(player, 0, 0))) == false) && (player.getAnimation().getFrame() == 11))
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
                                    resolveTileCollision(player);
                                }
                            }
                            break;
                    }
                }
                break;

            case 16:
                if (player.getAnimation().isFinished() == true)
                {
                    if ((isPassableKind(tileTypeAt(tileIndexAt(player, 0, 0))) == false) && (player.hasItem(0x00)))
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
                                    if (isActionKey(tileIndexBelow(player, 0, 0)) == false)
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
                                    if (isActionKey(tileIndexBelow(player, 0, 0)) == false)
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
                    resolveTileCollision(player);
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

            alignToTile(player);
            // Push-out is skipped while falling (states 3 and 4). State 8 uses handleHeroBlock
            // instead, and the actor loop below runs only on ground away from an action-key foot
            // tile.
            if ((Game.objects != null) && !(player.isState(3) || player.isState(4)))
            {
                if ((player instanceof Hero) && (player.isState(8)))
                {
                    alignVertical(player);
                } else if (((player.onGround == true)) && (isActionKey(tileIndexBelow(player, 0, 0)) == false))
                {
                    if (player instanceof Hero)
                    {
                        player.applyPosition();
                    }
                    for (int i = 0; i < Game.objects.length; i++)
                    {
                        if (Game.objects[i] != null)
                        {
                            if (Game.objects[i].isActive())
                            {
                                // Only actors of kind 0x19 or 0x1C that are not in mode 2 push the
                                // hero out.
                                if (((Game.objects[i].isKind(0x19)) && (!Game.objects[i].isMode(2)))
                                    || ((Game.objects[i].isKind(0x1C)) && (!Game.objects[i].isMode(2))))
                                {
                                    boolean nearby = player.overlaps(Game.objects[i]);
                                    if (nearby)
                                    {
                                        // currot is the distance from the hero's origin to the
                                        // edge facing the actor, signed by direction and
                                        // alignment. With width 40 and anchorX 10, direction 2
                                        // with align 2 gives 30.
                                        int currot = 0;
                                        switch (player.getDirection())
                                        {
                                            case 1:
                                                if (player.getAlign() == 2)
                                                {
                                                    currot = player.anchorX;
                                                } else if (player.getAlign() == 1)
                                                {
                                                    currot = player.anchorX - player.width;
                                                }
                                                break;

                                            case 2:
                                                if (player.getAlign() == 2)
                                                {
                                                    currot = player.width - player.anchorX;
                                                } else if (player.getAlign() == 1)
                                                {
                                                    currot = -player.anchorX;
                                                }
                                                break;
                                        }

                                        if (player.onGround)
                                        {
                                            if (player.getY() == Game.objects[i].getY() - Game.objects[i].height + 1)
                                            {
                                                // This break leaves the whole actor loop, not one
                                                // iteration. When the hero's Y equals the actor's
                                                // top (actor Y minus height plus 1), no later actor
                                                // is checked this frame.
                                                break;
                                            }
                                            // The hero is placed on whichever side of the actor he
                                            // was already on, so he cannot tunnel through it.
                                            if (player.getX() < Game.objects[i].getX())
                                            {
                                                player.setX(Game.objects[i].getX() - Game.objects[i].anchorX - currot);
                                            } else
                                            {
                                                player.setX(Game.objects[i].getX() - Game.objects[i].anchorX + Game.objects[i].width - currot);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Direction 1 mirrors the sprite, so the left limit uses width minus anchorX and the
            // right limit uses anchorX. Direction 2 is the reverse. With width 40, anchorX 10 and
            // minX 0, a direction 1 hero at X 20 moves to 30.
            switch (player.getDirection())
            {
                case 1:
                    if ((player.getX() - (player.width - player.anchorX)) < minX)
                    {
                        player.setX(minX + player.width - player.anchorX);
                    }
                    if ((player.getX() + player.anchorX) > maxX)
                    {
                        player.setX(maxX - player.anchorX);
                    }
                    break;
                case 2:
                    if ((player.getX() + (player.width - player.anchorX)) > maxX)
                    {
                        player.setX(maxX - (player.width - player.anchorX));
                    }
                    if ((player.getX() - player.anchorX) < minX)
                    {
                        player.setX(minX + player.anchorX);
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
        if ((tileValueAtPixel(player, 0, 0) == 0x05) && (player.isState(9) == false))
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
            if ((player.hasItem(0x00)) && (player.getLevels()[0] >= 03) && (this.bossIndex < 0) && (Game.objects != null))
            {
                for (int i = 0; i < Game.objects.length; i++)
                {
                    if (Game.objects[i] != null)
                    {
                        if (Game.objects[i].isKind(21))
                        {
                            if (Game.objects[i].isMode(0) == true)
                            {
                                boolean inRange = this.overlapsRect(Game.objects[i], 30, 80, 180, 190);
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
            if ((stage == 0x01) && (colIndex == 3) && (room == 2) && (game.busy == false)
                && (Flags.values[0x6C] == 1) && (npcs[0x0C] != null)
                && ((npcs[0x0C].getX() - player.getX()) < 120) && (player.getY() > 300) && (player.onGround))
            {
                attackCount++;
                game.startEvent(0x02, true);
                return;
            }

            // Like the stage 1 trigger, this one counts into attackCount before starting its
            // event. The stage 3 triggers for columns 0 to 2 do not count.
            if ((stage == 0x02) && (colIndex == 0x03) && (room == 0x02) && (game.busy == false)
                && (Flags.values[0x73] == 1) && (npcs[0x01] != null)
                && ((npcs[0x01].getX() - player.getX()) < 120) && (player.onGround))
            {
                attackCount++;
                game.startEvent(0x03, true);
                return;
            }

            // 0xDC is 220 and 480 is a pixel X, so this fires only with the hero right of X 480
            // and above Y 220.
            if ((stage == 0x03) && (colIndex == 0x00) && (room == 2) && (game.busy == false)
                && (Flags.values[0x76] == 1) && (npcs[0x02] != null)
                && ((npcs[0x02].getX() - player.getX()) < 120) && (player.onGround)
                && (player.getX() > 480) && (player.getY() < 0xDC))
            {
                game.startEvent(0x04, true);
                return;
            }

            // 0x10E is 270, so the hero must be right of X 270.
            if ((stage == 0x03) && (colIndex == 0x01) && (room == 2) && (game.busy == false)
                && (Flags.values[0x77] == 2) && (npcs[0x02] != null)
                && ((npcs[0x02].getX() - player.getX()) < 120) && (player.onGround) && (player.getX() > 0x10E))
            {
                game.startEvent(0x05, true);
                return;
            }

            // The conditions match the previous block except for the flag index. When both flags
            // equal 2, event 5 wins and this block is not reached on that frame.
            if ((stage == 0x03) && (colIndex == 0x01) && (room == 2) && (game.busy == false)
                && (Flags.values[0x78] == 2) && (npcs[0x02] != null)
                && ((npcs[0x02].getX() - player.getX()) < 120) && (player.onGround) && (player.getX() > 0x10E))
            {
                game.startEvent(0x06, true);
                return;
            }

            // 0x208 is 520, so the hero must be right of X 520.
            if ((stage == 0x03) && (colIndex == 0x02) && (room == 2) && (game.busy == false)
                && (Flags.values[0x79] == 2) && (npcs[0x02] != null)
                && ((npcs[0x02].getX() - player.getX()) < 120) && (player.onGround) && (player.getX() > 0x208))
            {
                game.startEvent(0x07, true);
                return;
            }

            if ((stage == 0x03) && (colIndex == 0x03) && (room == 2) && (game.busy == false)
                && (Flags.values[0x43] > 0) && (Flags.values[0x44] == 0) && (npcs[0x03] != null)
                && ((npcs[0x03].getX() - player.getX()) < 120) && (player.onGround))
            {
                attackCount++;
                game.startEvent(0x08, true);
                return;
            }

            if ((stage == 0x04) && (colIndex == 0x00) && (room == 0x02) && (game.busy == false)
                && (Flags.values[0x7D] == 1) && (npcs[0x07] != null)
                && ((npcs[0x07].getX() - player.getX()) < 120) && (player.onGround == true))
            {
                attackCount++;
                game.startEvent(0x09, true);
                return;
            }

            // Tile values 0x51 to 0x5D map to cells 1 to 13, e.g. 0x51 gives 1 and 0x5D gives 13.
            // hitCounts therefore needs at least 14 entries.
            if ((tileValueAtPixel(player, 0, 0) >= 0x51) && (tileValueAtPixel(player, 0, 0) <= 0x5D))
            {
                int cell = (tileValueAtPixel(player, 0, 0) - 0x50);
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

    /** Character 2 jumps higher. */
    private boolean shouldBoostJump() {
        return player.isCharacter(2);
    }

    /** Whether the defeated sprite still sinks through the view; once out of it, the game is over. */
    private boolean isDefeated(Sprite sprite) {
        return overlapsViewport(sprite);
    }

    /** Ends the hero's frame: the view follows him. */
    private void finishFrame() {
        followTarget();
    }

    /**
     * Runs only while a boss fight is active and engaged, not dimmed, and a boss is set. Each kind
     * picks a new action only when the boss is not busy. A defeated boss counts idle ticks until
     * finishBossFight, and shared gravity, animation, shots and fragments are handled after the
     * kind switch.
     */
    private void updateMonster() {
        if (!bossActive) return;
        if (!bossEngaged) return;
        if (dimmed) {
            return;
        }
        if (boss == null) return;
        switch (boss.getType()) {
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
                                boss.onGround = false;
                                boss.setSpeedX(boss.getFacing() == 2 ? 5 : -5);
                                boss.setSpeedY(-6);
                            }
                        }
                    }
                } else {
                    // a defeated boss waits a while before the fight is closed
                    idleTicks++;
                    if (idleTicks > 70) onWin();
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
                        resolveTileCollision(boss);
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
                                boss.onGround = false;
                                boss.setSpeedX(boss.getFacing() == 2 ? -1 : 1);
                                boss.setSpeedY(-6);
                            } else if (boss.getAnimation().getFrame() == 5)
                                boss.setY(boss.getY() - 30);
                        }
                    }
                } else {
                    idleTicks++;
                    if (idleTicks > 70) onWin();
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
                    if (idleTicks > 70) onWin();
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
                    if (idleTicks > 70) onWin();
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
                                boss.onGround = false;
                                boss.setSpeedX(boss.getFacing() == 2 ? -1 : 1);
                                boss.setSpeedY(-6);
                            } else if (boss.getAnimation().getFrame() == 5)
                                boss.setY(boss.getY() - 30);
                        }
                    }
                } else {
                    idleTicks++;
                    if (idleTicks > 70) onWin();
                }
                break;
        }
        // gravity while airborne
        if (!boss.onGround) {
            boss.setSpeedY(boss.getSpeedY() + 2);
            // The speed still grows while flag 5 is set; only the move is held back.
            if (!boss.hasFlag(5)) resolveTileCollision(boss);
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
                if (boss.getFragments()[i] != null && boss.getFragments()[i].isAlive() && !boss.getFragments()[i].onGround) {
                    // Gravity adds 4 per tick. After moveBoss the speed is also added straight to
                    // the position here.
                    boss.getFragments()[i].setSpeedY(boss.getFragments()[i].getSpeedY() + 4);
                    resolveTileCollision(boss.getFragments()[i]);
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

    /**
     * Holds the scene's actors and resolves scripted movement, facing and combat between the hero and
     * the enemies.
     */

	public final void setMissileSpeed(int index, int dx, int dy, int speed) {
        // An empty slot is ignored, but the index must still be within the bosses array or the
        // access throws.
        if (this.bosses[index] == null) {
            return;
        }
        this.bosses[index].setVelocityX(dx);
        this.bosses[index].setVelocityY(dy);
        this.bosses[index].hitTimer = speed;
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
        if (this.npcs[index] == null) {
            return;
        }
        this.npcs[index].setVelocityX(dx);
        this.npcs[index].setVelocityY(dy);
        this.npcs[index].hitTimer = speed;
        if (dx > 0) {
            this.npcs[index].setFacing(2);
        } else if (dx < 0) {
            this.npcs[index].setFacing(1);
        } else {
            if (dy != 0) {
                return;
            }
            if (this.npcs[index].getFacing() == 1) {
                this.npcs[index].setFacing(2);
            } else {
                this.npcs[index].setFacing(1);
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
        this.player.hitTimer = Math.abs(duration - this.player.getX()) / this.player.getSpeed();
        // If the target is closer than one step of movement, the division gives zero. The script
        // then advances at once and the player is left standing, so a scripted move never stalls
        // waiting for zero ticks.
        if (this.player.hitTimer <= 0) {
            this.game.resetSub();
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
        // Likewise, a timer of zero or less leaves hitTimer unchanged.
        if (dir >= 0) {
            this.bosses[index].hitPaused = true;
            this.bosses[index].hitFrame = dir;
        }
        if (timer > 0) {
            this.bosses[index].hitTimer = timer;
        }
        // This applies only when boss 5 is given action 5. Every active projectile of tower 2 is
        // then turned to facing 1 with X velocity -10. The null checks let this run before the
        // towers or their projectiles exist.
        if (index != 5 || targetRow != 5 || this.npcs == null || this.npcs[2] == null || this.npcs[2].getProjectiles() == null) {
            return;
        }
        for (int i = 0; i < this.npcs[2].getProjectiles().length; i++) {
            if (this.npcs[2].getProjectiles()[i] != null && this.npcs[2].getProjectiles()[i].isActive()) {
                this.npcs[2].getProjectiles()[i].setFacing(1);
                this.npcs[2].getProjectiles()[i].setVelocityX(-10);
            }
        }
    }

    public final void setTowerTarget(int index, int targetRow, int dir, int timer) {
        // Unlike setMissileTarget, there is no tower 2 projectile side effect here.
        if (this.npcs[index] == null) {
            return;
        }
        this.npcs[index].setAction(targetRow);
        if (dir >= 0) {
            this.npcs[index].hitPaused = true;
            this.npcs[index].hitFrame = dir;
        }
        if (timer > 0) {
            this.npcs[index].hitTimer = timer;
        }
    }
    public final void setTowerTarget(int index, int targetRow) { setTowerTarget(index, targetRow, -1, 0); }

	public final void setPlayerState(int state) {
        this.player.setAction(state);
    }

    // Resolves hits between the player and the enemies, in both directions.
    private void updateEnemies() {
        // Combat resolution runs only while enemiesActive is set. The enemies array may also be absent.
        if (!this.enemiesActive) {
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
                                } else if (this.player.isSkill(2) && this.player.getAnimation().getFrame() >= 3) {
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
                            // halfWidth, but the player's Y.
                            this.enemies[i].addEffect(31, this.player.getLayer(), this.player.getProjectiles()[j].getX() + (this.player.getProjectiles()[j].getFacing() == 2 ? this.player.getProjectiles()[j].halfWidth : -this.player.getProjectiles()[j].halfWidth), this.player.getY() - 20);
                            this.player.addHits(1);
                            addHighlight(i);
                        }
                    }
                }
                // Contact damage needs the enemy in state 3, not stunned, and the player not
                // invincible, off cooldown and not in state 9.
                if (this.player.touches(this.enemies[i]) && this.enemies[i].hasState(3) && !this.enemies[i].isStunned() && !this.player.stunned && this.cooldown <= 0 && !this.player.hasState(9)) {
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
                        if (Draw.random(99) < this.player.getDodgeRate()) {     // dodged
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
                        if (this.enemies[i].getProjectiles()[j] != null && this.enemies[i].getProjectiles()[j].isActive() && this.player.isHitBy(this.enemies[i].getProjectiles()[j]) && !this.player.stunned) {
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

    /** The bought unlimited power (flag 3) works by itself, also for a hero loaded from a save. */
    private void useAutoAbilities() {
        if (isFlagSet((byte) 3)) {
            player.setUnlimitedPower(true);
        }
    }

    /**
     * The boss may be null and is guarded against, but hero is dereferenced without a check and
     * must be set before this runs. Guards are checked in order, and any of them ends the whole
     * check, including damage to the hero.
     */
    private void checkCombat() {
        if (!bossActive) {
            return;
        }
        if (!bossEngaged) {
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
        if (player.canHit(boss) && player.attacking) {
            switch (player.getState()) {
                case 11:
                    // Each attack state damages the boss only once, until markUsed's entry for
                    // that state is cleared. Without this check, every call during the same attack
                    // state would deal damage again.
                    if (!boss.hasEffect(player.getState())) {
                        if (player.isSkillReady(0)) {
                            // The sign of the horizontal effect offset follows the hero's facing:
                            // positive for facing 2, negative otherwise.
                            boss.spawnEffect(31, player.getX(), player.getCenterX() + (player.getFacing() == 2 ? 25 : -25), player.getCenterY() - 20);
                        } else if (player.isSkillReady(1)) {
                            boss.spawnEffect(36, player.getX(), player.getCenterX() + (player.getFacing() == 2 ? 25 : -25), player.getCenterY() - 20);
                        } else {
                            boss.spawnEffect(41, player.getX(), player.getCenterX() + (player.getFacing() == 2 ? 25 : -25), player.getCenterY() - 20);
                        }
                        // A critical doubles the base damage with a left shift. For example, a
                        // base of 10 becomes 20. setFlip records which of the two outcomes
                        // happened.
                        if (tryStartChase(player)) {
                            boss.setDamage(calcDamage(player, boss, 1) << 1);
                            player.setFlip(true);
                        } else {
                            boss.setDamage(calcDamage(player, boss, 1));
                            player.setFlip(false);
                        }
                        boss.markUsed(player.getState());
                        player.setAnimState(1);
                        onAttackLanded(0);
                    }
                    break;
                case 12:
                    if (!boss.hasEffect(player.getState())) {
                        if (player.isSkillReady(0)) {
                            boss.spawnEffect(32, player.getX(), player.getCenterX() + (player.getFacing() == 2 ? 25 : -25), player.getCenterY() - 20);
                        } else if (player.isSkillReady(2)) {
                            boss.spawnEffect(42, player.getX(), player.getCenterX() + (player.getFacing() == 2 ? 25 : -25), player.getCenterY() - 20);
                        }
                        if (tryStartChase(player)) {
                            boss.setDamage(calcDamage(player, boss, 1) << 1);
                            player.setFlip(true);
                        } else {
                            boss.setDamage(calcDamage(player, boss, 1));
                            player.setFlip(false);
                        }
                        boss.markUsed(player.getState());
                        player.setAnimState(1);
                        onAttackLanded(0);
                    }
                    break;
                case 13:
                    if (!boss.hasEffect(player.getState())) {
                        if (player.isSkillReady(0) && player.getInventory().count() >= 5) {
                            boss.spawnEffect(33, player.getX(), player.getCenterX(), player.getCenterY() - 20);
                            if (tryStartChase(player)) {
                                boss.setDamage(calcDamage(player, boss, 1) << 1);
                                player.setFlip(true);
                            } else {
                                boss.setDamage(calcDamage(player, boss, 1));
                                player.setFlip(false);
                            }
                            boss.markUsed(player.getState());
                            player.setAnimState(1);
                            onAttackLanded(0);
                        } else if (player.isSkillReady(1) && player.getInventory().count() >= 1) {
                            boss.spawnEffect(38, player.getX(), player.getCenterX() + (player.getFacing() == 2 ? 17 : -17), player.getCenterY() - 11);
                            if (tryStartChase(player)) {
                                boss.setDamage(calcDamage(player, boss, 1) << 1);
                                player.setFlip(true);
                            } else {
                                boss.setDamage(calcDamage(player, boss, 1));
                                player.setFlip(false);
                            }
                            boss.markUsed(player.getState());
                            player.setAnimState(1);
                            onAttackLanded(0);
                        } else if (player.isSkillReady(2) && player.getInventory().count() >= 0) {
                            boss.spawnEffect(43, player.getX(), player.getCenterX() + (player.getFacing() == 2 ? 30 : -30), player.getCenterY() - 18);
                            if (tryStartChase(player)) {
                                boss.setDamage(calcDamage(player, boss, 1) << 1);
                                player.setFlip(true);
                            } else {
                                boss.setDamage(calcDamage(player, boss, 1));
                                player.setFlip(false);
                            }
                            boss.markUsed(player.getState());
                            player.setAnimState(1);
                            onAttackLanded(0);
                        }
                    }
                    break;
                case 14:
                    if (!boss.hasEffect(player.getState())) {
                        if (player.isSkillReady(0) && player.getInventory().count() == 2) {
                            boss.spawnEffect(34, player.getX(), player.getCenterX(), player.getCenterY());
                            if (tryStartChase(player)) {
                                boss.setDamage(calcDamage(player, boss, 1) << 1);
                                player.setFlip(true);
                            } else {
                                boss.setDamage(calcDamage(player, boss, 1));
                                player.setFlip(false);
                            }
                            boss.markUsed(player.getState());
                            player.setAnimState(1);
                            onAttackLanded(0);
                        } else if (player.isSkillReady(1) && player.getInventory().count() == 3) {
                            boss.spawnEffect(38, player.getX(), player.getCenterX(), player.getCenterY());
                            if (tryStartChase(player)) {
                                boss.setDamage(calcDamage(player, boss, 1) << 1);
                                player.setFlip(true);
                            } else {
                                boss.setDamage(calcDamage(player, boss, 1));
                                player.setFlip(false);
                            }
                            boss.markUsed(player.getState());
                            player.setAnimState(1);
                            onAttackLanded(0);
                        } else if (player.isSkillReady(2) && player.getInventory().count() >= 7) {
                            boss.spawnEffect(44, player.getX(), player.getCenterX() + (player.getFacing() == 2 ? 25 : -25), player.getCenterY() - 26);
                            if (tryStartChase(player)) {
                                boss.setDamage(calcDamage(player, boss, 1) << 1);
                                player.setFlip(true);
                            } else {
                                boss.setDamage(calcDamage(player, boss, 1));
                                player.setFlip(false);
                            }
                            boss.markUsed(player.getState());
                            player.setAnimState(1);
                            onAttackLanded(0);
                        }
                    }
                    break;
                case 15:
                    if (!boss.hasEffect(player.getState())) {
                        if (player.isSkillReady(0)) {
                            boss.spawnEffect(34, player.getX(), player.getCenterX(), player.getCenterY());
                            if (tryStartChase(player)) {
                                boss.setDamage(calcDamage(player, boss, 1) << 1);
                                player.setFlip(true);
                            } else {
                                boss.setDamage(calcDamage(player, boss, 1));
                                player.setFlip(false);
                            }
                            boss.markUsed(player.getState());
                            player.setAnimState(1);
                            onAttackLanded(0);
                        } else if (player.isSkillReady(1) && player.getInventory().count() == 3) {
                            boss.spawnEffect(38, player.getX(), player.getCenterX(), player.getCenterY());
                            if (tryStartChase(player)) {
                                boss.setDamage(calcDamage(player, boss, 1) << 1);
                                player.setFlip(true);
                            } else {
                                boss.setDamage(calcDamage(player, boss, 1));
                                player.setFlip(false);
                            }
                            boss.markUsed(player.getState());
                            player.setAnimState(1);
                            onAttackLanded(0);
                        } else if (player.isSkillReady(2) && player.getInventory().count() >= 0) {
                            boss.spawnEffect(45, player.getX(), player.getCenterX() + (player.getFacing() == 2 ? 38 : -38), player.getCenterY() - 23);
                            if (tryStartChase(player)) {
                                boss.setDamage(calcDamage(player, boss, 1) << 1);
                                player.setFlip(true);
                            } else {
                                boss.setDamage(calcDamage(player, boss, 1));
                                player.setFlip(false);
                            }
                            boss.markUsed(player.getState());
                            player.setAnimState(1);
                            onAttackLanded(0);
                        }
                    }
                    break;
                case 16:
                    if (player.isSkillReady(2) && !boss.hasEffect(player.getState()) && player.getInventory().count() >= 8) {
                        boss.spawnEffect(46, player.getX(), player.getCenterX() + (player.getFacing() == 2 ? 27 : -27), player.getCenterY() - 18);
                        if (tryStartChase(player)) {
                            // The critical doubling is applied before the triple, so this attack
                            // deals 6 times the base. For example, a base of 10 gives 30 normally
                            // and 60 on a critical.
                            boss.setDamage((calcDamage(player, boss, 1) << 1) * 3);
                            player.setFlip(true);
                        } else {
                            boss.setDamage(calcDamage(player, boss, 1) * 3);
                            player.setFlip(false);
                        }
                        boss.markUsed(player.getState());
                        player.setAnimState(1);
                        onAttackLanded(0);
                    }
                    break;
            }
        }
        // Effect 16 is checked only once, before the loop. So every child that collides during
        // this pass deals triple damage, even after markUsed(16) inside the loop. Id 16 is the
        // same one the state-16 attack marks, so either can block the other.
        if (player.getChildren() != null && !boss.hasEffect(16)) {
            for (int i = 0; i < player.getChildren().length; i++) {
                if (player.getChildren()[i] != null && player.getChildren()[i].isAlive() && boss.collidesWith(player.getChildren()[i])) {
                    player.setFlip(false);
                    boss.setDamage(calcDamage(player, boss, 1) * 3);
                    boss.markUsed(16);
                    boss.spawnEffect(31, player.getX(), player.getChildren()[i].getCenterX() + (player.getChildren()[i].getFacing() == 2 ? player.getChildren()[i].halfWidth : -player.getChildren()[i].halfWidth), player.getCenterY() - 20);
                    player.setAnimState(1);
                    onAttackLanded(0);
                }
            }
        }
        // Contact damage from the boss depends on its type and kind. For the listed pairs it
        // applies only once the boss item count reaches the threshold, and for type 5 kind 5 only
        // while the count is between 8 and 16 inclusive. Any type or kind not listed never deals
        // damage here.
        if (player.inRange(boss) && boss.active && !player.stunned && cooldown <= 0 && !player.hasStatus(9)) {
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
                if (boss.getCenterX() >= player.getCenterX()) {
                    player.setDirection(2);
                } else {
                    player.setDirection(1);
                }
                player.applyDamage(calcDamage(boss, player, 1));
            }
        }
        // This check is independent of the range check above, and invincibleTime is only read in
        // this method. So both can apply damage in the same call unless applyDamage changes one of
        // the guarding conditions.
        if (player.hitsBoss(boss) && boss.active && !player.stunned && cooldown <= 0 && !player.hasStatus(9)) {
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
                if (boss.getCenterX() >= player.getCenterX()) {
                    player.setDirection(2);
                } else {
                    player.setDirection(1);
                }
                player.applyDamage(calcDamage(boss, player, 1));
            }
        }
        if (boss.getChildren() != null) {
            for (int i = 0; i < boss.getChildren().length; i++) {
                if (boss.getChildren()[i] != null && boss.getChildren()[i].isAlive() && player.hitsSprite(boss.getChildren()[i]) && !player.stunned && cooldown <= 0 && !player.hasStatus(9)) {
                    // The hero is turned to the direction opposite the projectile's facing value.
                    if (boss.getChildren()[i].getFacing() == 2) {
                        player.setDirection(1);
                    } else {
                        player.setDirection(2);
                    }
                    player.applyDamage(calcDamage(boss, player, 1));
                }
            }
        }
    }

    private void checkStageObjects() {
        if (Game.objects == null) {
            return;
        }
        // Null slots are skipped. Collected objects are nulled below, so they drop out on later
        // passes.
        for (int i = 0; i < Game.objects.length; i++) {
            if (Game.objects[i] != null) {
                switch (Game.objects[i].getObjectType()) {
                    case 1: {
                        if (stage != 0 && player.hitsSprite(Game.objects[i]) && (player.hasStatus(3) || player.hasStatus(4)) && player.getSpeed() >= 0) {
                            player.setAnim(7);
                            player.showEffect(Game.objects[i].getX(), Game.objects[i].getY() - 50);
                            // The object loses 10 hp on every call while the hero overlaps it with
                            // status 3 or 4. This never happens in world 0.
                            Game.objects[i].setHp(Game.objects[i].getHp() - 10);
                        }
                        break;
                    }
                    case 21: {
                        if (Game.objects[i].isAlive() && Game.objects[i].hasTimer(1) && player.hitsSprite(Game.objects[i])) {
                            if (player.countItem(27) <= 0) {
                                // Once a prompt is open, the prompting flag stops each further
                                // call from reopening it while the hero still stands on the
                                // object.
                                if (paused) break;
                                this.setPaused(true);
                                if (this.isFlagSet((byte) 0)) {
                                    // The requested item is stored before the message is shown, so
                                    // the message handler can tell which item was asked for.
                                    this.missingItem = 27;
                                    this.setText(this.getSlotName(111), 111);
                                    break;
                                }
                                this.game.startEvent(51, true);
                            } else {
                                // With at least one item 27 in hand, the object is triggered and
                                // exactly one item is consumed.
                                Game.objects[i].trigger(1);
                                player.adjustStat(27, -1);
                            }
                        }
                        break;
                    }
                    case 23: {
                        // Status 6, status 9, stun and remaining invincibility each block this
                        // damage.
                        if (!player.hitsSprite(Game.objects[i]) || player.stunned || player.hasStatus(6) || cooldown > 0 || player.hasStatus(9)) break;
                        player.applyDamage(-10);
                        break;
                    }
                    case 24: {
                        if (!player.hitsSprite(Game.objects[i])) break;
                        // The value and extra must be read before the slot is nulled. The null
                        // assignment has to stay last in this case.
                        player.adjustStat(Game.objects[i].getValue(), 1);
                        player.spawnEffect(4, player.getCenterX(), player.getCenterY() - (player.height >> 1));
                        player.addRecord(Game.objects[i].getExtra());
                        this.pushRecent(Game.objects[i].getValue());
                        Game.objects[i] = null;
                        break;
                    }
                    case 26: {
                        // The hero's centre must also be less than 12 pixels from the object's x,
                        // so touching only the edge of the box does not warp.
                        if (!player.hitsSprite(Game.objects[i]) || Math.abs(player.getCenterX() - Game.objects[i].getX()) >= 12 || player.hasStatus(9)) break;
                        int warp = Game.objects[i].getParam();
                        // In world 4, area 3, room 2, a positive warp never moves rooms directly.
                        // While flag 14 is still 0 it opens selection 1 instead, and once the flag
                        // is set it hands off to handleSpecialWarp.
                        if (stage == 4 && this.colIndex == 3 && this.room == 2 && warp > 0) {
                            if (Flags.flagArray[14] == 0) {
                                this.game.startEvent(1, true);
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
                            this.baseValue = Math.abs(warp) % 10000;
                            // The room is changed here, before state 3 is set, so the new state
                            // sees the target room already in place.
                            this.room = this.targetRoom;
                        } else {
                            this.targetRoom = this.room - Math.abs(warp) / 100000000 % 10;
                            this.targetX = Math.abs(warp) / 10000 % 10000;
                            this.baseValue = Math.abs(warp) % 10000;
                            this.room = this.targetRoom;
                        }
                        this.setState((byte) 3);
                        break;
                    }
                    case 27: {
                        // The flag index works out to param + 105 and the selection to param - 18.
                        // For example, a param of 32 checks flag 137 and opens selection 14. A
                        // flag above 0 stops the selection from opening again.
                        if (!player.hitsSprite(Game.objects[i]) || this.game.busy || Flags.flagArray[136 + Game.objects[i].getParam() - 31] > 0) break;
                        this.game.startEvent(14 + Game.objects[i].getParam() - 32, true);
                        break;
                    }
                    case 31: {
                        // The object is only activated while skill 2 is ready and the hero
                        // overlaps it. Nothing here deactivates it again.
                        if (!player.isSkillReady(2) || !player.hitsSprite(Game.objects[i])) break;
                        Game.objects[i].setActive(true);
                        break;
                    }
                }
            }
        }
    }

    /**
     * The hero stands on an exit: on to the next room of the level, placed as at its start, or,
     * from its last room, the level is won. Chapter 5 level 2 has five rooms (its map numbers run
     * two further), the other levels three. The camp's exits lead back to the chapter choice.
     */
    private void handleExit() {
        if (stage == 0) {
            setState((byte) 2);
            return;
        }
        if (room < (stage == 5 && colIndex == 2 ? 4 : 2)) {
            room++;
            targetX = 50;
            baseValue = bossOffsets[stage][colIndex];
            setState((byte) 3);
            return;
        }
        onWin();
    }

    /**
     * A forward warp out of chapter 4 level 3 room 2, the level's last room, once flag 14 is set:
     * the level is won.
     */
    private void handleSpecialWarp() {
        onWin();
    }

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
        if (Game.objects != null) {
            for (int i = 0; i < Game.objects.length; ++i) {
                if (Game.objects[i] == null || !Game.objects[i].isType(21) || Game.objects[i].getProjectiles() == null) continue;
                for (int j = 0; j < Game.objects[i].getProjectiles().length; ++j) {
                    if (Game.objects[i].getProjectiles()[j] == null || !Game.objects[i].getProjectiles()[j].isActive()
                            || Game.objects[i].getProjectiles()[j].getKind() == 0
                            || !Game.objects[i].getProjectiles()[j].onGround
                            || !Game.objects[i].getProjectiles()[j].collidesWith(player)) continue;
                    Game.objects[i].getProjectiles()[j].setActive(false);
                    Game.objects[i].getProjectiles()[j].reset();
                    this.pushRecent(Game.objects[i].getProjectiles()[j].getKind());
                    // Kind 20 writes to the screen's current scene, not necessarily this one. The
                    // target is hp plus max hp, capped at max hp: hp 30 with max 100 gives 130,
                    // capped to 100. No marker or impact follows.
                    if (Game.objects[i].getProjectiles()[j].getKind() == 20) {
                        // Restores the hero of the screen's active scene, capped at the maximum
                        GameScene scene = game.scene;
                        int maxHp = player.getMaxHp();
                        scene.countingDown = true;
                        scene.blinkPhase = 0;
                        scene.healTarget = scene.player.getHp() + maxHp;
                        if (scene.healTarget > scene.player.getMaxHp()) {
                            scene.healTarget = scene.player.getMaxHp();
                        }
                        player.spawnEffect(63, player.getOwnerId(), player.getX(), player.getY());
                        continue;
                    }
                    player.showMarker(4, player.getX(), player.getY() - (player.height >> 1));
                    player.applyImpact(Game.objects[i].getProjectiles()[j].getKind(), 1);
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
    private void startAttack() {
        resetFlags();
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
            rearCol = (sprite.getX() - sprite.anchorX + sprite.getSpeedX()) / table.tileWidth;
            frontCol = (sprite.getX() - sprite.anchorX + sprite.getSpeedX() + sprite.width) / table.tileWidth;
        } else {
            rearCol = (sprite.getX() + sprite.anchorX + sprite.getSpeedX()) / table.tileWidth;
            frontCol = (sprite.getX() + sprite.anchorX + sprite.getSpeedX() - sprite.width) / table.tileWidth;
        }
        int bottomRow = sprite.getY() / table.tileHeight;
        int topRow = (sprite.getY() - sprite.height) / table.tileHeight;
        if (sprite.getSpeedY() < 0) {
            int startRow = topRow;
            int endRow = (sprite.getY() - sprite.height + sprite.getSpeedY()) / table.tileHeight;
            for (int row = topRow; row <= bottomRow; row++) {
                switch (tileTypeAt(row * table.columns + (sprite.getFacing() == sprite.getMoveDir() ? frontCol : rearCol))) {
                    case 2:
                    case 3:
                        // Kinds 2 and 3 stop sideways motion only when their walkable surface lies
                        // above the feet. Lower surfaces can be stepped onto.
                        if ((row + 1) * table.tileHeight - rowOffsets[stage] < sprite.getY()) {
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
                        sprite.setSpeedX(frontCol * table.tileWidth - sprite.width + sprite.anchorX - sprite.getX() - 1);
                        // A hero with flag 2 can cling (state 19) only when it moves toward the
                        // side it faces.
                        if (sprite instanceof Hero && ((Hero) sprite).hasFlag(2) && ((Hero) sprite).canWallCling()) {
                            ((Hero) sprite).setState(19);
                        }
                    } else if (sprite.getMoveDir() == 1) {
                        sprite.setSpeedX((rearCol + 1) * table.tileWidth + sprite.anchorX - sprite.getX() + 1);
                    }
                } else if (sprite.getMoveDir() == 1) {
                    sprite.setSpeedX((frontCol + 1) * table.tileWidth + sprite.width - sprite.anchorX - sprite.getX() + 1);
                    if (sprite instanceof Hero && ((Hero) sprite).hasFlag(2) && ((Hero) sprite).canWallCling()) {
                        ((Hero) sprite).setState(19);
                    }
                } else if (sprite.getMoveDir() == 2) {
                    sprite.setSpeedX(rearCol * table.tileWidth - sprite.anchorX - sprite.getX() - 1);
                }
            }
            GameScene.resolveBlockCollision(sprite, true);
            int firstCol;
            int lastColumn;
            if (sprite.getFacing() == 2) {
                firstCol = (sprite.getX() - sprite.anchorX + sprite.getSpeedX()) / table.tileWidth;
                lastColumn = (sprite.getX() - sprite.anchorX + sprite.getSpeedX() + sprite.width) / table.tileWidth;
            } else {
                firstCol = (sprite.getX() + sprite.anchorX + sprite.getSpeedX()) / table.tileWidth;
                lastColumn = (sprite.getX() + sprite.anchorX + sprite.getSpeedX() - sprite.width) / table.tileWidth;
            }
            // Columns are clamped so tile indices stay within one row. Rows are not clamped.
            if (firstCol < 0) {
                firstCol = 0;
            }
            if (firstCol >= table.columns) {
                firstCol = table.columns - 1;
            }
            if (lastColumn < 0) {
                lastColumn = 0;
            }
            if (lastColumn >= table.columns) {
                lastColumn = table.columns - 1;
            }
            // Rows are walked upward from the head row toward the row the head will reach. The
            // first kind 99 or 3 tile sets speedY so the head stops at that tile's bottom edge.
            for (int y = startRow; y >= endRow; --y) {
                if (sprite.getFacing() == 2) {
                    for (int x = firstCol; x <= lastColumn; ++x) {
                        int tileType = tileTypeAt(y * table.columns + x);
                        if (tileType == 99 || tileType == 3) {
                            sprite.setSpeedY((y + 1) * table.tileHeight - (sprite.getY() - sprite.height));
                            // This return skips the vertical block pass for that frame.
                            return;
                        }
                    }
                } else {
                    for (int x = lastColumn; x <= firstCol; ++x) {
                        int tileType = tileTypeAt(y * table.columns + x);
                        if (tileType == 99 || tileType == 3) {
                            sprite.setSpeedY((y + 1) * table.tileHeight - (sprite.getY() - sprite.height));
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
        int endRow = (sprite.getY() + sprite.getSpeedY()) / table.tileHeight;
        for (int row = topRow; row <= bottomRow; row++) {
            switch (tileTypeAt(row * table.columns + (sprite.getFacing() == sprite.getMoveDir() ? frontCol : rearCol))) {
                case 2:
                case 3:
                    // Unlike the rising branch, a surface exactly level with the feet also blocks
                    // here.
                    if ((row + 1) * table.tileHeight - rowOffsets[stage] <= sprite.getY()) {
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
                    sprite.setSpeedX(frontCol * table.tileWidth - sprite.width + sprite.anchorX - sprite.getX() - 1);
                    if (sprite instanceof Hero && ((Hero) sprite).hasFlag(2) && ((Hero) sprite).canWallCling()) {
                        ((Hero) sprite).setState(19);
                    }
                } else if (sprite.getMoveDir() == 1) {
                    sprite.setSpeedX((rearCol + 1) * table.tileWidth + sprite.anchorX - sprite.getX() + 1);
                }
            } else if (sprite.getMoveDir() == 1) {
                sprite.setSpeedX((frontCol + 1) * table.tileWidth + sprite.width - sprite.anchorX - sprite.getX() + 1);
                if (sprite instanceof Hero && ((Hero) sprite).hasFlag(2) && ((Hero) sprite).canWallCling()) {
                    ((Hero) sprite).setState(19);
                }
            } else if (sprite.getMoveDir() == 2) {
                sprite.setSpeedX(rearCol * table.tileWidth - sprite.anchorX - sprite.getX() - 1);
            }
        }
        // The horizontal block pass runs before the landing scan, and the vertical pass after it.
        GameScene.resolveBlockCollision(sprite, true);
        // Landing tests a single column, at the sprite's x after the horizontal move.
        int col = (sprite.getX() + sprite.getSpeedX()) / table.tileWidth;
        if (col < 0) {
            col = 0;
        }
        if (col >= table.columns) {
            col = table.columns - 1;
        }
        int landedOnPlatform = 0;
        for (int row = startRow; row <= endRow; ++row) {
            int tileType = tileTypeAt(row * table.columns + col);
            if (!GameScene.isPassableKind(tileType)) continue;
            if (GameScene.isActionKey(tileType)) {
                switch (tileType) {
                    case 4:
                    case 5: {
                        // Slope kinds 4 and 5 put the surface at the tile bottom minus the x
                        // offset inside the tile, so it rises one pixel per pixel moved. With
                        // tileWidth 16, tileHeight 16, row 3 and x+speedX 53, the offset is 5 and
                        // the surface is at 64 - 5 = 59.
                        sprite.setSpeedY((row + 1) * table.tileHeight - (sprite.getX() + sprite.getSpeedX() - (sprite.getX() + sprite.getSpeedX()) / table.tileWidth * table.tileWidth) - sprite.getY());
                        // At an exact tile boundary the offset is 0, and the surface would fall on
                        // the next row's top. The extra pixel keeps the feet inside this row.
                        if ((sprite.getX() + sprite.getSpeedX()) % table.tileWidth == 0) {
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
                        sprite.setSpeedY(row * table.tileHeight + (sprite.getX() + sprite.getSpeedX() - (sprite.getX() + sprite.getSpeedX()) / table.tileWidth * table.tileWidth) - sprite.getY());
                        landedOnPlatform = 1;
                        break;
                    }
                    case 8:
                    case 9:
                    case 10:
                    case 11: {
                        sprite.setSpeedY((row + 1) * table.tileHeight - rowOffsets[stage] - sprite.getY());
                        landedOnPlatform = 1;
                        break;
                    }
                    default:
                        break;
                }
            } else if (sprite.getY() + sprite.getSpeedY() >= (row + 1) * table.tileHeight - rowOffsets[stage] && sprite.getY() <= (row + 1) * table.tileHeight - rowOffsets[stage]) {
                sprite.setSpeedY((row + 1) * table.tileHeight - rowOffsets[stage] - sprite.getY());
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
        if (Game.objects == null) {
            return;
        }
        for (int i = 0; i < Game.objects.length; ++i) {
            if (Game.objects[i] == null || !Game.objects[i].isActive()
                    || !(Game.objects[i].isType(25) && !Game.objects[i].hasStatus(2) || Game.objects[i].isType(28) && !Game.objects[i].hasStatus(2))) continue;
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
            if (sprite.collidesWith(Game.objects[i])) {
                // On the horizontal pass, feet at or above the block's top plus one pixel mean the
                // sprite is landing on the block. It is not blocked sideways.
                if (directionFlag && sprite.getY() <= Game.objects[i].getY() - Game.objects[i].height + 1) {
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
                if (sprite.getX() < Game.objects[i].getX()) {
                    sprite.setSpeedX(Game.objects[i].getX() - Game.objects[i].anchorX - slackX - 1 - sprite.getX());
                } else {
                    sprite.setSpeedX(Game.objects[i].getX() - Game.objects[i].anchorX + Game.objects[i].width - slackX + 1 - sprite.getX());
                }
            } else if (sprite.getSpeedY() < 0) {
                // A sprite rising into a block from below is pushed to the block's y plus its own
                // box height plus one.
                if (sprite.getY() > Game.objects[i].getY()) {
                    sprite.setSpeedY(Game.objects[i].getY() + sprite.height + 1 - sprite.getY());
                }
            } else if (sprite.getY() <= Game.objects[i].getY()) {
                sprite.setSpeedY(Game.objects[i].getY() - Game.objects[i].height + 1 - sprite.getY());
                sprite.onGround = true;
            }
        }
    }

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
                    if (sprite.getY() <= (sprite.getY() / 24 + 1) * 24 - rowOffsets[stage]
                            && sprite.getY() + step >= (sprite.getY() / 24 + 1) * 24 - rowOffsets[stage]) {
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
                    if (sprite.getY() < (sprite.getY() % 24 == 0 ? sprite.getY() - rowOffsets[stage]
                            : (sprite.getY() / 24 + 1) * 24 - rowOffsets[stage])
                            || sprite.getY() - step > (sprite.getY() % 24 == 0 ? sprite.getY() - rowOffsets[stage]
                                    : (sprite.getY() / 24 + 1) * 24 - rowOffsets[stage])) {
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
                    if (sprite.getY() >= (sprite.getY() % 24 == 0 ? sprite.getY() - rowOffsets[stage]
                            : (sprite.getY() / 24 + 1) * 24 - rowOffsets[stage])
                            && sprite.getY() - step <= (sprite.getY() % 24 == 0 ? sprite.getY() - rowOffsets[stage]
                                    : (sprite.getY() / 24 + 1) * 24 - rowOffsets[stage])) {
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
                } else if (sprite.getY() <= (sprite.getY() / 24 + 1) * 24 - rowOffsets[stage]
                        && sprite.getY() + step >= (sprite.getY() / 24 + 1) * 24 - rowOffsets[stage]) {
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
                    if (Math.abs(mover.getX() - snappedX) > rowOffsets[stage] - speedX) {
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
                    if (Math.abs(mover.getX() - cornerX) < table.tileW - rowOffsets[stage] - speedX) {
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
                    if (Math.abs(mover.getX() - snappedX) < table.tileW - rowOffsets[stage] - speedX) {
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
                    if (Math.abs(mover.getX() - cornerX2) > rowOffsets[stage] - speedX) {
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
                mover.setY(mover.getY() % 24 == 0 ? mover.getY() - rowOffsets[stage]
                        : (mover.getY() / 24 + 1) * 24 - rowOffsets[stage]);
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
                mover.setY((mover.getY() / 24 + 1) * 24 - rowOffsets[stage]);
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
        if (sprite.isState(3) || sprite.isState(4)) {
            return;
        }
        if ((sprite instanceof Hero) && sprite.isState(8)) {
            alignVertical(sprite);
            return;
        }
        if (!sprite.tileCollide) {
            return;
        }
        // tileIndexBelow returns a tile type, so alignment is skipped while airborne over types 4
        // to 11.
        if (isActionKey(tileIndexBelow(sprite, 0, 0)) && !sprite.onGround) {
            return;
        }
        int frontX;
        int topY;
        int tile;
        switch (sprite.getFacing()) {
            case 1:
                if (sprite.getMoveDir() == 2) {
                    frontX = sprite.anchorX;
                } else if (sprite.getMoveDir() == 1) {
                    frontX = sprite.anchorX - sprite.width;
                } else {
                    frontX = 0;
                }
                topY = 0;
                // Scans upward one tileH at a time from the feet, up to height plus one tile.
                // Past height it continues only while still in the head's tile.
                while (Math.abs(topY) - sprite.height < table.tileH
                        && (Math.abs(topY) <= sprite.height
                            || tileIndexAt(sprite, frontX, topY) == tileIndexAt(sprite, frontX, -sprite.height))) {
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
                    frontX = sprite.width - sprite.anchorX;
                } else if (sprite.getMoveDir() == 1) {
                    frontX = -sprite.anchorX;
                } else {
                    frontX = 0;
                }
                topY = 0;
                while (Math.abs(topY) - sprite.height < table.tileH
                        && (Math.abs(topY) <= sprite.height
                            || tileIndexAt(sprite, frontX, topY) == tileIndexAt(sprite, frontX, -sprite.height))) {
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
        if (!sprite.isState(8)) {
            return;
        }
        switch (sprite.getFacing()) {
            case 1:
                if (sprite.getMoveDir() == 2) {
                    frontX = sprite.anchorX;
                } else if (sprite.getMoveDir() == 1) {
                    frontX = sprite.anchorX - sprite.width;
                } else {
                    frontX = 0;
                }
                topY = 0;
                while (Math.abs(topY) - sprite.height < table.tileH
                        && (Math.abs(topY) <= sprite.height
                            || tileIndexAt(sprite, frontX, topY) == tileIndexAt(sprite, frontX, -sprite.height))) {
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
                    frontX = sprite.width - sprite.anchorX;
                } else if (sprite.getMoveDir() == 1) {
                    frontX = -sprite.anchorX;
                } else {
                    frontX = 0;
                }
                for (topY = 0; Math.abs(topY) - sprite.height < table.tileH
                        && (Math.abs(topY) <= sprite.height
                            || tileIndexAt(sprite, frontX, topY) == tileIndexAt(sprite, frontX, -sprite.height)); topY -= table.tileH) {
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
        if (Game.objects == null) {
            return false;
        }
        // The sprite is moved one dx step for the test, and only x is put back, on both return
        // paths. Whatever alignStep changes is not reversed here.
        sprite.setX(sprite.getX() + sprite.getDx());
        if (sprite instanceof Hero) {
            ((Hero) sprite).alignStep();
        }
        int i = 0;
        while (i < Game.objects.length) {
            if (Game.objects[i] == null || !Game.objects[i].isAlive()) {
                i++;
            } else if ((!Game.objects[i].hasAbility(25) || Game.objects[i].hasState(2))
                    && (!Game.objects[i].hasAbility(28) || Game.objects[i].hasState(2))
                    || !sprite.overlaps(Game.objects[i])) {
                i++;
            } else if (sprite.getY() == (Game.objects[i].getY() - Game.objects[i].height) + 1) {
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
        int left = sprite.getX() + sprite.anchorX - sprite.width - map.getX();
        if (sprite.getFacing() == 2) {
            left = (sprite.getX() - sprite.anchorX) - map.getX();
        }
        int top = sprite.getY() - sprite.height - map.getY();
        return left < rx + rw && rx < left + sprite.width && top < ry + rh && ry < top + sprite.height;
    }

    private boolean hasAttackableEnemy() {
        if (!player.canAct(2)) {
            return false;
        }
        if (Game.objects == null) {
            return false;
        }
        int i = 0;
        while (i < Game.objects.length) {
            if (Game.objects[i] != null && Game.objects[i].hasAbility(31) && Game.objects[i].isReady()) {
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
        npcs[slot].setFacing(dir);
        npcs[slot].setState(1);
        // For bosses, yField counts 24px rows up from the map bottom: pixelHeight 480, yField 2
        // and stage 0 give 480 - 48 - 16 = 416. Otherwise yField is the y itself. Any actor
        // already in the slot is replaced.
        npcs[slot].setPosition(x, isBoss ? ((map.layer.pixelHeight - (yField * 24)) - rowOffsets[stage]) : yField);
    }
    public final void spawnNpc(int slot, int x, int yField, int dir) { spawnNpc(slot, x, yField, dir, false); }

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

	public final void spawnBoss(int id, int x, int y, int dir, boolean snapToFloor) {
		if (bosses == null) {
			return;
		}

		switch (id) {
			case 4:
				bosses[id] = new Boss();
				bosses[id].load("boss_4");
				bosses[id].setKind(4);
				// Example: height 320, y 2, stage 0 gives 320 - 48 - 16 = 256; stage must be 0 to
				// 5 to index rowOffsets.
				bosses[id].setPosition(x, snapToFloor
						? map.viewport.height - y * 24 - rowOffsets[stage]
						: y);
				bosses[id].setDirection(dir);
				bosses[id].setState(1);
				break;
			case 5:
				bosses[id] = new Boss();
				bosses[id].load("boss_5");
				bosses[id].setKind(5);
				bosses[id].setPosition(x, snapToFloor
						? map.viewport.height - y * 24 - rowOffsets[stage]
						: y);
				bosses[id].setDirection(dir);
				bosses[id].setState(1);
			default:
		}
	}
	public final void spawnBoss(int id, int x, int y, int dir) { spawnBoss(id, x, y, dir, true); }

	public final void advanceStage(int id, int slot) {
		// Progress counts only when the call names the current speed and the next attackCount, so
		// repeated or out-of-order calls do nothing.
		if (id == speed && slot == attackCount) {
			++attackCount;
			if (attackCount >= 5) {
				++speed;
				attackCount = 0;
				// Past 5 it drops to speed 4 and attackCount 4, so the next call (4, 4) brings it
				// back to speed 5 with attackCount 0.
				if (speed > 5) {
					speed = 4;
					attackCount = 4;
				}
			}
		}

	}

	public final void setSlotState(int index, int value) {
		if (index < 1) {
			return;
		}

		if (index > 13) {
			return;
		}

		hitCounts[index] = value;
		// Values other than 0 to 4 are stored in slots but leave states unchanged.
		switch (value) {
			case 0:
				visited[index] = false;
				break;
			case 1:
			case 2:
			case 3:
			case 4:
				visited[index] = true;
			default:
		}
	}

	private void fillFreeSlot(int value) {
		if (hitCounts == null) {
			return;
		}

		for (int i = 0; i < hitCounts.length; ++i) {
			// Takes the first slot holding neither 0 nor 1; if every slot holds 0 or 1, nothing is
			// written.
			if (hitCounts[i] != 0 && hitCounts[i] != 1) {
				hitCounts[i] = value;
				return;
			}
		}

	}

	private static void drawAnchored(Graphics g, Image texture, int x, int y, int anchor) {
		int bias = 0;
		switch (anchor) {
			case 0:
			case 3:
				bias = -1;
				break;
			case 1:
			case 2:
				bias = -2;
				break;
			case 4:
			case 9:
				bias = 0;
				break;
			case 5:
			case 8:
				bias = 1;
				break;
			case 6:
			case 7:
				bias = 2;
				break;
			default:
		}

		// 33 is Graphics.BOTTOM | HCENTER; the bias shifts the image -2 to 2 pixels, and unlisted
		// anchors add none.
		g.drawImage(texture, x, y + bias, 33);
	}

	private void drawStatusIcons(Graphics g, int x, int y, boolean highPriority) {
		if (highPriority) {
			MenuScene.resources.setFrame(42);
			g.drawImage(MenuScene.resources.image, x, y, 33);
			ImageBank.get(93).setFrame(13);
			g.drawImage(ImageBank.get(93).image, x, y - 5, 33);
		} else {
			MenuScene.resources.setFrame(43);
			g.drawImage(MenuScene.resources.image, x, y, 33);
			ImageBank.get(93).setFrame(13);
			g.drawImage(ImageBank.get(93).image, x, y - 7, 33);
		}

	}

	private void initNpc(int index) {
		int dy = 0;
		int kind;

		npcs[index] = new Actor();
		npcs[index].load("npc");
		npcs[index].setId(index);
		npcs[index].setDirection(2);
		npcs[index].setState(2);
		npcs[index].getBody().setSolid(true);
		kind = npcs[index].getKind();
		int x;
		int y;
		switch (kind) {
			case 1:
				// Falls through to share the kind 12 position.
				npcs[index].setDirection(1);
			case 12:
				x = map.getX() + 240 - 30 - 25;
				y = map.getY() + 320 - 5 - 35;
				break;
			case 2:
				x = player.getX();
				y = player.getY() - 320;
				npcs[index].getBody().setSolid(false);
				npcs[index].setPosition(x, y);
				npcs[index].setDirection(player.getDirection());
				// Returns early, so this kind never gets setBounds.
				resetFlags();
				return;
			case 3:
				x = map.getX() - 40;
				y = player.getY();
				npcs[index].getBody().setSolid(false);
				npcs[index].setPosition(x, y);
				resetFlags();
				break;
			case 4:
				x = map.getX() + 240 - 30 - 25;
				y = map.getY() + 320 + 30 - 45;
				dy = -35;
				break;
			case 6:
				x = player.getX();
				y = player.getY();
				dy = -35;
				npcs[index].setDirection(player.getDirection());
				// Unless a live actor in state 25 stands on the player's row within 35 pixels, the
				// NPC goes to state 14 and becomes solid.
				if (Game.objects == null
						|| heldItem < 0
						|| Game.objects[heldItem] == null
						|| !Game.objects[heldItem].hasState(25)
						|| !Game.objects[heldItem].isAlive()
						|| Math.abs(player.getX() - Game.objects[heldItem].getX()) > 35
						|| player.getY() != Game.objects[heldItem].getY()) {
					npcs[index].setState(14);
					npcs[index].getBody().setSolid(true);
				}
				break;
			case 7:
				x = player.getX() + (player.getDirection() == 2 ? 30 : -30);
				y = player.getY();
				npcs[index].setDirection(player.getDirection() == 2 ? 1 : 2);
				break;
			case 10:
				if (Game.objects == null) {
					return;
				}

				if (Game.objects[bossIndex] == null) {
					return;
				}

				if (isPassableKind(tileIndexBelow(Game.objects[bossIndex], -50, 0))) {
					x = Game.objects[bossIndex].getX() - 50;
					y = Game.objects[bossIndex].getY();
					npcs[index].setDirection(2);
					break;
				}

				x = Game.objects[bossIndex].getX() + 50;
				y = Game.objects[bossIndex].getY();
				npcs[index].setDirection(1);
				break;
			case 14:
				x = map.getX() - 80;
				y = player.getY();
				npcs[index].getBody().setSolid(false);
				npcs[index].setPosition(x, y);
				resetFlags();
				break;
			case 15:
				npcs[index].setDirection(player.getDirection());
				x = player.getX();
				y = player.getY();
				resetFlags();
				break;
			case 16:
				// Face the nearest tile of type 3 on the player's row, looking left first, then right
				x = player.getX();
				y = player.getY();
				int startCol = x / map.viewport.tiles.tileWidth;
				int row = y / map.viewport.tiles.tileHeight;
				int col = startCol;
				flipped = false;

				// The scan stops at tile type 99 or -1; the right scan runs only if the left one
				// found nothing, and the direction stays 2 if neither does.
				for (; col >= 0; --col) {
					if (tileValueAt(row * map.viewport.tiles.columns + col) == 3) {
						npcs[index].setDirection(1);
						flipped = true;
						break;
					}

					if (tileTypeAt(row * table.width + col) == 99 || tileTypeAt(row * table.width + col) == -1) {
						break;
					}
				}

				int nextCol = startCol;

				while (!flipped && nextCol < map.viewport.tiles.columns) {
					if (tileValueAt(row * map.viewport.tiles.columns + nextCol) == 3) {
						npcs[index].setDirection(2);
						flipped = true;
						break;
					}

					if (tileTypeAt(row * table.width + nextCol) == 99 || tileTypeAt(row * table.width + nextCol) == -1) {
						break;
					}

					++nextCol;
				}
				break;
			case 17:
				x = player.getX();
				y = player.getY();
				dy = -35;
				npcs[index].setDirection(player.getDirection());
				resetFlags();
				break;
			default:
				x = player.getX();
				y = player.getY();
		}

		npcs[index].setPosition(x, y);
		npcs[index].setBounds(1, npcs[index].getX(), npcs[index].getY() + dy);
	}

	public final boolean hasSpecialItem() {
		return player.getCounters()[0] > 0 && Flags.values[140] > 0;
	}

	private static int calcDamage(Sprite attacker, Sprite target, int modifier) {
		int damage = attacker.getAttack() * modifier;
		int defense = target.getDefense();
		// Example: attack 10, modifier 2, defense 5, agility 30 against 20 gives (20 - 5) * 110 /
		// 100 = 16.
		damage = (damage - defense) * (100 + attacker.getAgility() - target.getAgility()) / 100;
		if (damage < 1) {
			damage = 1;
		}

		// With flag 14 at zero, the hero always does exactly 1 to a boss, and a boss always takes
		// the hero's whole hp.
		if (Flags.values[14] == 0) {
			if (attacker instanceof Hero && target instanceof Boss) {
				damage = 1;
			} else if (attacker instanceof Boss && target instanceof Hero) {
				damage = target.getHp();
			}
		}

		// The result is never positive: its size is at least 1.
		return -damage;
	}

	private boolean tryStartChase(Sprite active) {
		boolean trigger = Draw.roll(99) < active.getSight();
		if (trigger) {
			if (active instanceof Hero) {
				// A chase already under way keeps its first target.
				if (!chasing) {
					chasing = true;
					chaseTicks = 0;
					chaseTargetX = player.getX() + (player.getDirection() == 2 ? 25 : -25);
					chaseTargetY = player.getY() - 20;
				}

			}
		}
		return trigger;
	}

	private void onWin() {
		if (autoMode) {
			return;
		}

		GameScreen.stopBgm();
		GameScreen.playOnce("win");
		autoMode = true;
		// At stage 5 with flag 97 unset, autoMode is cleared and panel 12 is shown instead of
		// state 7.
		if (bossActive) {
			if (stage == 5) {
				if (Flags.values[97] == 0) {
					if (!game.busy) {
						autoMode = false;
						idleTicks = 0;
						player.setDirection(2);
						game.startEvent(12, true);
					}

					return;
				}
			}

			requestState(7);
			applyPendingState();
		} else {
			if (Flags.values[24] == 1 && Flags.values[101] == 1) {
				battleLog.markDone(2);
				fillFreeSlot(4);
			} else if (Flags.values[86] == 1 && Flags.values[131] == 1) {
				battleLog.markDone(2);
				fillFreeSlot(4);
			}

			game.startEvent(40, true);
		}
	}

	public final void markStartTime() {
		frameTime = System.currentTimeMillis();
	}

	// Adds the time since the last mark to the seconds/minutes/hours counters, keeping leftover milliseconds
	private void updateElapsed() {
		deltaTime = System.currentTimeMillis();
		bonusC = (int) (bonusC + (deltaTime - frameTime + carryMillis) / 1000L);
		if (bonusC >= 60) {
			bonusB += bonusC / 60;
			bonusC %= 60;
			// Hours roll over only when seconds overflowed on this call.
			if (bonusB >= 60) {
				bonusA += bonusB / 60;
				bonusB %= 60;
			}
		}

		// This must reuse the old carryMillis and frameTime, so it has to stay before frameTime is
		// moved forward.
		carryMillis = (deltaTime - frameTime + carryMillis) % 1000L;
		frameTime = deltaTime;
	}

    /**
     * 游戏主场景类 - 负责场景中地图、角色、Boss、NPC 与界面的绘制
     */

    /** Paints the chapter's critters over the backdrop; they live in screen coordinates. */
    private void paintSceneLayer() {
        if (critters != null) {
            for (int i = 0; i < critters.length; i++) {
                if (critters[i] != null) {
                    critters[i].paint(0, 0);
                }
            }
        }
    }

    /**
     * 游戏场景绘制方法 - 绘制背景、角色、敌人、Boss 以及各种界面元素
     *
     * @param g 图形上下文，用于绘制所有视觉元素
     */
    private void paintScene(Graphics g) {
        // Nothing at all is painted for a frame while the screen is busy in sub-state 1, including
        // the HUD and overlays.
        if (game.busy == true
                && game.subState == 1) {
            return;
        }
        // Screen shake. X flips sign every tick. Y is positive only on multiples of 3. Both
        // amplitudes drop by 1 every 10 ticks, so with overlayX 3 the shake lasts 30 ticks.
        if (overlayOn) {
            if (attempt % 2 == 0) {
                map.shiftX(overlayX);
            } else {
                map.shiftX(-overlayX);
            }
            if (attempt % 3 == 0) {
                map.shiftY(overlayY);
            } else {
                map.shiftY(-overlayY);
            }
            attempt++;
            if (attempt % 10 == 0) {
                overlayX -= 1;
                overlayY -= 1;
            }
            // The shake stops as soon as either amplitude reaches 0. If the screen is busy when it
            // stops, its sub-state is reset.
            if (overlayX == 0
                    || overlayY == 0) {
                overlayOn = false;
                if (game.busy) {
                    game.resetSub();
                }
            }
        }
        // Draw order gives depth: background and map, banners, events, enemies, the boss when
        // behind, NPCs, player, the boss when in front, front NPCs, extra bosses, objects,
        // foreground, top layers, then HUD.
        if (!holdingLoadScreen) {
            switch (stage) {
                case 0:
                    map.layerImages(2, 1).frame(0);
                    g.drawImage(map.layerImages(2, 1).image, 0, 0, 20);
                    break;
                case 1:
                    map.layerImages(2, 0).frame(0);
                    g.drawImage(map.layerImages(2, 0).image, 0, 0, 20);
                    paintSceneLayer();
                    break;
                case 2:
                    map.layerImages(2, 1).frame(0);
                    g.drawImage(map.layerImages(2, 1).image, 0, -56, 20);
                    g.setColor(12183536);
                    if (colIndex == 4) {
                        // The fill is placed so its bottom edge sits at screen y 320. For example,
                        // with bounds.height 400 and viewY 80 the height is 144 - 80 + 80 = 144.
                        // Column 4 uses 144 and the other columns use 120.
                        g.fillRect(0, 320 - (144 - (map.bounds.height - 320) + map.viewY()), 240, 144 - (map.bounds.height - 320) + map.viewY());
                    } else {
                        g.fillRect(0, 320 - (120 - (map.bounds.height - 320) + map.viewY()), 240, 120 - (map.bounds.height - 320) + map.viewY());
                    }
                    paintSceneLayer();
                    break;
                case 3:
                    // Parallax moves the background 0 to 160 pixels as viewX runs from 0 to
                    // bounds.width - 240. For example, width 720 and viewX 240 gives 240 * 160 /
                    // 480 = 80. Stage 3 maps therefore have to be wider than 240 pixels.
                    Game.background.paint(0 - ((map.viewX() * 160) / (map.bounds.width - 240)), 0);
                    if (guardian != null) {
                        guardian.paint((map.viewX() * 160) / (map.bounds.width - 240), 0);
                    }
                    paintSceneLayer();
                    break;
                case 4:
                    break;
                case 5:
                    Game.background.paint(0, 0);
                    paintSceneLayer();
                    break;
                default:
                    break;
            }
            map.paint(0, 0);
        }
        if (busy) {
            // The panel starts at map x 87, so this width leaves 87 pixels free on each side of
            // the map.
            int temp = map.bounds.width - 174;
            // Ticks 0 to 7 are the opening animation, with the panel shown on odd ticks and the
            // divider drawn at tick 7. After that the clock runs.
            if (bannerTick > 7) {
                fillBackdrop(g, 87 - map.viewX(), 136 - map.viewY(), temp, 112);
                if (moveRight) {
                    lastTime = System.currentTimeMillis();
                    // While drawOverlay is set the clock is frozen. lastTimeMillis still advances
                    // so the frozen time is never charged later.
                    if (!drawOverlay) {
                        // Whole seconds are subtracted and the remainder is carried over, so
                        // partial seconds are not lost between frames. For example, 1300 ms
                        // elapsed plus 800 leftover takes 2 seconds off and leaves 100.
                        fontSize = (int) ((long) fontSize - ((lastTime - lastTimeMillis) + leftoverMillis) / 1000);
                        leftoverMillis = ((lastTime - lastTimeMillis) + leftoverMillis) % 1000;
                    }
                    lastTimeMillis = lastTime;
                    // The clock shows 0:00 for a full second and ends only once it drops below
                    // zero.
                    if (fontSize < 0) {
                        fontSize = 0;
                        resumePlay(false);
                    }
                }
                int x = 90 - map.viewX();
                int y = 146 - map.viewY();
                // Only the last minute digit is drawn, so times of 600 seconds or more wrap on
                // screen.
                int minutes = fontSize / 60;
                int seconds = fontSize % 60;
                y += 90;
                lib.engine.graphics.sprite.Sprite digits;
                (digits = ResourceBank.get("map_9")).setFrame(74 + minutes % 10);
                digits.draw(x + 22 - digits.anchorX(), y - digits.anchorY(), 0, false);
                x += 53;
                digits.setFrame(84);
                digits.draw(x + 10 - digits.anchorX(), y - digits.anchorY(), 0, false);
                x += 30;
                digits.setFrame(74 + seconds / 10 % 10);
                digits.draw(x + 22 - digits.anchorX(), y - digits.anchorY(), 0, false);
                x += 53;
                digits.setFrame(74 + seconds % 10);
                digits.draw(x + 22 - digits.anchorX(), y - digits.anchorY(), 0, false);
            } else {
                if (bannerTick % 2 > 0) {
                    fillBackdrop(g, 87 - map.viewX(), 136 - map.viewY(), temp, 112);
                }
                if (bannerTick == 7) {
                    g.setColor(3710943);
                    g.fillRect(90 - map.viewX(), 190 - map.viewY(), temp - 6, 3);
                }
                bannerTick++;
            }
        }
        // This banner shares bannerTick with the countdown banner. The panel blinks on even ticks
        // up to tick 8 and the divider appears at ticks 0 and 8. After that a centred image sits
        // in the panel.
        if (runEnded) {
            int temp = map.bounds.width - 174;
            if (bannerTick > 8) {
                fillBackdrop(g, 87 - map.viewX(), 136 - map.viewY(), temp, 112);
                ImageBank.get(31).frame(15);
                g.drawImage(ImageBank.get(31).image, (87 - map.viewX()) + (temp >> 1), (136 - map.viewY()) + 56, 3);
            } else {
                if (bannerTick % 2 == 0) {
                    fillBackdrop(g, 87 - map.viewX(), 136 - map.viewY(), temp, 112);
                }
                if (bannerTick == 0
                        || bannerTick == 8) {
                    g.setColor(3710943);
                    g.fillRect(90 - map.viewX(), 190 - map.viewY(), temp - 6, 3);
                }
                bannerTick++;
            }
        }
        if (player.isAction(6)
                && player.animation().frame() >= 1) {
            game.menu.fadeScreen(g, 0, 50);
        }
        if ((stage == 1
                && colIndex == 2
                || stage == 4
                && colIndex == 2)
                && pickups != null) {
            for (int avatarIndex = 0; avatarIndex < pickups.length; avatarIndex++) {
                if (pickups[avatarIndex] != null && pickups[avatarIndex].isActive()) {
                    pickups[avatarIndex].paint(map.viewX(), map.viewY());
                }
            }
        }
        if (enemiesActive && enemies != null) {
            for (int avatarIndex = 0; avatarIndex < enemies.length; avatarIndex++) {
                if (enemies[avatarIndex] != null) {
                    // Off-screen enemies without flag 14 or 15 are not drawn, but their animation
                    // still advances so it stays in step when they come back into view.
                    if (!overlapsViewport(enemies[avatarIndex])
                            && !enemies[avatarIndex].hasFlag(15)
                            && !enemies[avatarIndex].hasFlag(14)) {
                        enemies[avatarIndex].animation().advance();
                    } else {
                        enemies[avatarIndex].paint(map.viewX(), map.viewY());
                    }
                }
            }
        }
        // This pass paints the boss behind NPCs and the player. The pass after the player uses the
        // exact complement of each position test, so each boss is painted once per frame. Stage 2
        // bosses and the default kind are handled by only one of the two passes.
        if (bossActive
                && bossEngaged
                && boss != null
                && stage != 2) {
            switch (boss.kind()) {
                case 1:
                    if (boss.x() <= 270
                            || player.x() <= 260
                            || player.y() >= 260) {
                        boss.paint(map.viewX(), map.viewY());
                        break;
                    }
                    break;
                case 3:
                    if (boss.x() <= 60
                            || boss.x() >= 320
                            || player.x() <= 110
                            || player.x() >= 270
                            || player.y() >= 300) {
                        boss.paint(map.viewX(), map.viewY());
                        break;
                    }
                    break;
                case 4:
                    if ((boss.x() < 90
                            || boss.x() > 270)
                            && (player.x() < 100
                            || player.x() > 260)
                            && player.y() < 230) {
                        break;
                    }
                    boss.paint(map.viewX(), map.viewY());
                    break;
                case 5:
                    if ((boss.x() < 90
                            || boss.x() > 270)
                            && (player.x() < 100
                            || player.x() > 260)
                            && player.y() < 270) {
                        break;
                    }
                    boss.paint(map.viewX(), map.viewY());
                    break;
                default:
                    boss.paint(map.viewX(), map.viewY());
                    break;
            }
        }
        // 村庄中 NPC 头顶的提示图标
        if (stage == 0
                && npcs != null) {
            // Index 0 has no hint. npcStates may not be longer than the 15 entries of playerPos.
            // Slots 3, 10 and 14 get no height offset, so their icon is placed from y 0.
            for (int avatarIndex = 1; avatarIndex < hitCounts.length; avatarIndex++) {
                // State 1 hints appear only while flags for that slot is set. States 2 to 4 always
                // appear.
                if (npcs[avatarIndex] != null && hitCounts[avatarIndex] != 0
                        && (hitCounts[avatarIndex] != 1 || visited[avatarIndex])) {
                    int x = playerPos[avatarIndex][0] - map.viewX();
                    int y = 0;
                    switch (avatarIndex) {
                        case 1:
                            y = playerPos[avatarIndex][1] - 50;
                            break;
                        case 2:
                            y = playerPos[avatarIndex][1] - 100;
                            break;
                        case 4:
                            y = playerPos[avatarIndex][1] - 87;
                            break;
                        case 5:
                            y = playerPos[avatarIndex][1] - 92;
                            break;
                        case 6:
                            y = playerPos[avatarIndex][1] - 85;
                            break;
                        case 7:
                            y = playerPos[avatarIndex][1] - 35;
                            break;
                        case 8:
                            y = playerPos[avatarIndex][1] - 53;
                            break;
                        case 9:
                            y = playerPos[avatarIndex][1] - 90;
                            break;
                        case 11:
                            y = playerPos[avatarIndex][1] - 102;
                            break;
                        case 12:
                            y = playerPos[avatarIndex][1] - 35;
                            break;
                        case 13:
                            y = playerPos[avatarIndex][1] - 112;
                            break;
                        default:
                            break;
                    }
                    y -= map.viewY();
                    ImageBank.get(93).frame(12);
                    g.drawImage(ImageBank.get(93).image, x, y, 33);
                    switch (hitCounts[avatarIndex]) {
                        case 1:
                            Image temp = ImageBank.get(93).frame(14);
                            // Up to six dots cycle every 14 ticks, spaced 11 pixels apart. For
                            // example, a score of 9 gives 9 % 14 / 2 = 4 dots. The score wraps at
                            // 56.
                            for (int dot = 0; dot < scores[avatarIndex] % 14 / 2; dot++) {
                                g.drawImage(temp, (x - 27) + (dot * 11), y - 30, 33);
                            }
                            drawStatusIcons(g, x + 13, y - 6, scores[avatarIndex] % 4 == 3);
                            setSlotState(avatarIndex, 0);
                            scores[avatarIndex] = scores[avatarIndex] + 1;
                            scores[avatarIndex] = scores[avatarIndex] % 56;
                            break;
                        case 2:
                            drawAnchored(g, ImageBank.get(93).frame(15), x, y - 23, scores[avatarIndex] / 2);
                            // finished is cleared by the first hint in states 2 to 4 that draws
                            // the mark, so the mark is shown once per set.
                            if (finished) {
                                drawStatusIcons(g, x + 13, y - 6, scores[avatarIndex] % 4 == 3);
                                finished = false;
                            }
                            scores[avatarIndex] = scores[avatarIndex] + 1;
                            // Scores in states 2 to 4 wrap at 20, so the frame argument runs from
                            // 0 to 9.
                            scores[avatarIndex] = scores[avatarIndex] % 20;
                            break;
                        case 3:
                            drawAnchored(g, ImageBank.get(93).frame(18), x, y - 23, scores[avatarIndex] / 2);
                            if (finished) {
                                drawStatusIcons(g, x + 13, y - 6, scores[avatarIndex] % 4 == 3);
                                finished = false;
                            }
                            scores[avatarIndex] = scores[avatarIndex] + 1;
                            scores[avatarIndex] = scores[avatarIndex] % 20;
                            break;
                        case 4:
                            drawAnchored(g, ImageBank.get(93).frame(17), x, y - 23, scores[avatarIndex] / 2);
                            if (finished) {
                                drawStatusIcons(g, x + 13, y - 6, scores[avatarIndex] % 4 == 3);
                                finished = false;
                            }
                            scores[avatarIndex] = scores[avatarIndex] + 1;
                            scores[avatarIndex] = scores[avatarIndex] % 20;
                            break;
                        default:
                            break;
                    }
                }
            }
        }
        if (npcs != null) {
            for (int npcIndex = 0; npcIndex < npcs.length; npcIndex++) {
                if (npcs[npcIndex] != null) {
                    // In the village, kinds 1, 3, 7 and 12 are drawn only while their story flag
                    // equals 1. Kinds 16 and 7 outside the village are drawn in the later pass, in
                    // front of the player.
                    switch (npcs[npcIndex].kind()) {
                        case 1:
                            if (stage == 0) {
                                if (Flags.values[55] != 1) {
                                    break;
                                }
                            }
                            npcs[npcIndex].paint(map.viewX(), map.viewY());
                            break;
                        case 3:
                            if (stage == 0) {
                                if (Flags.values[68] != 1) {
                                    break;
                                }
                            }
                            npcs[npcIndex].paint(map.viewX(), map.viewY());
                            break;
                        case 7:
                            if (stage == 0 && Flags.values[74] == 1) {
                                npcs[npcIndex].paint(map.viewX(), map.viewY());
                            }
                            break;
                        case 12:
                            if (stage == 0) {
                                if (Flags.values[38] != 1) {
                                    break;
                                }
                            }
                            npcs[npcIndex].paint(map.viewX(), map.viewY());
                            break;
                        case 16:
                            break;
                        default:
                            npcs[npcIndex].paint(map.viewX(), map.viewY());
                            break;
                    }
                }
            }
        }
        player.paint(map.viewX(), map.viewY());
        if (player.isCharacter(1)
                && player.isAction(8)
                && player.dashing) {
            int x = player.x() - map.viewX();
            int y = (player.y() - player.height) - map.viewY() - 3;
            MenuScene.resources.frame(54);
            g.drawImage(MenuScene.resources.image, x, y, 33);
            g.setColor(0);
            // The bar grows from 0 to 22 pixels as chargeLeft falls from 70 to 0, with its right
            // edge fixed at x + 11. For example, chargeLeft 35 gives 11.
            int barWidth = ((70 - player.chargeLeft()) * 22) / 70;
            g.fillRect((x + 11) - barWidth, y - 4, barWidth, 3);
        }
        if (bossActive
                && bossEngaged
                && boss != null) {
            if (stage == 2) {
                int x = boss.x() - map.viewX();
                int y = (map.bounds.height - 48) - rowOffsets[stage] - map.viewY();
                // The clip hides the stage 2 boss below the ground line, at the map height minus
                // 48 minus the stage offset.
                g.setClip(0, 0, 240, (map.bounds.height - 48) - rowOffsets[stage] - map.viewY());
                boss.paint(map.viewX(), map.viewY());
                if (boss.isAction(2)
                        || boss.isAction(6)) {
                    lib.engine.graphics.sprite.Sprite effect;
                    // Animation frames 2 to 4 and 13 to 15 both map to sprite frames 59 to 61.
                    // Facing 2 draws unflipped. Other facings mirror the sprite and anchor it from
                    // the right edge.
                    if (boss.animation().frame() > 1
                            && boss.animation().frame() < 5) {
                        (effect = ResourceBank.get("boss_2")).setFrame(59 + boss.animation().frame() - 2);
                        effect.draw(x - (boss.facing() == 2 ? effect.anchorX() : effect.width() - effect.anchorX()), (y + 30) - effect.anchorY(), boss.facing() == 2 ? 0 : 2, false);
                    } else if (boss.animation().frame() > 12
                            && boss.animation().frame() < 16) {
                        (effect = ResourceBank.get("boss_2")).setFrame(61 + boss.animation().frame() - 15);
                        effect.draw(x - (boss.facing() == 2 ? effect.anchorX() : effect.width() - effect.anchorX()), (y + 30) - effect.anchorY(), boss.facing() == 2 ? 0 : 2, false);
                    }
                }
                // The clip is restored before the splash, so the splash can extend below the
                // ground line.
                g.setClip(0, 0, 240, 320);
                if ((boss.isAction(2)
                        || boss.isAction(6))
                        && boss.animation().frame() > 5
                        && boss.animation().frame() < 12) {
                    // The splash uses frame 3 at animation frames 6 and 11 and frame 2 in between.
                    // It is drawn once above and once below the same point.
                    if (boss.animation().frame() == 6
                            || boss.animation().frame() == 11) {
                        ImageBank.get(42).frame(3);
                    } else {
                        ImageBank.get(42).frame(2);
                    }
                    Draw.drawTransformed(ImageBank.get(42).image, x, y, 33, 1);
                    g.drawImage(ImageBank.get(42).image, x, y, 17);
                }
            } else {
                switch (boss.kind()) {
                    case 1:
                        if (boss.x() > 270
                                && player.x() > 260
                                && player.y() < 260) {
                            boss.paint(map.viewX(), map.viewY());
                        }
                        break;
                    case 3:
                        if (boss.x() > 60
                                && boss.x() < 320
                                && player.x() > 110
                                && player.x() < 270
                                && player.y() < 300) {
                            boss.paint(map.viewX(), map.viewY());
                        }
                        break;
                    case 4:
                        if (boss.x() >= 90
                                && boss.x() <= 270
                                || player.x() >= 100
                                && player.x() <= 260
                                || player.y() >= 230) {
                            break;
                        }
                        boss.paint(map.viewX(), map.viewY());
                        break;
                    case 5:
                        if (boss.x() >= 90
                                && boss.x() <= 270
                                || player.x() >= 100
                                && player.x() <= 260
                                || player.y() >= 270) {
                            break;
                        }
                        boss.paint(map.viewX(), map.viewY());
                        break;
                    default:
                        break;
                }
            }
        }
        if (npcs != null) {
            for (int npcIndex = 0; npcIndex < npcs.length; npcIndex++) {
                if (npcs[npcIndex] != null) {
                    switch (npcs[npcIndex].kind()) {
                        case 16:
                            npcs[npcIndex].paint(map.viewX(), map.viewY());
                            break;
                        case 7:
                            if (stage != 0) {
                                npcs[npcIndex].paint(map.viewX(), map.viewY());
                                break;
                            } else {
                                break;
                            }
                        default:
                            break;
                    }
                }
            }
        }
        if (bosses != null) {
            for (int bossIndex = 0; bossIndex < bosses.length; bossIndex++) {
                if (bosses[bossIndex] != null) {
                    bosses[bossIndex].paint(map.viewX(), map.viewY());
                }
            }
        }
        if (Game.objects != null) {
            for (int objectIndex = 0; objectIndex < Game.objects.length; objectIndex++) {
                if (Game.objects[objectIndex] != null) {
                    switch (Game.objects[objectIndex].type()) {
                        case 6:
                            Game.objects[objectIndex].paint(map.viewX(), map.viewY());
                            break;
                        case 31:
                            if (Game.objects[objectIndex].isShown()) {
                                drawBadge(g, Game.objects[objectIndex].x() - map.viewX(), (Game.objects[objectIndex].y() - map.viewY()) - 30, Game.objects[objectIndex].value(), true, Game.objects[objectIndex].badge);
                                break;
                            } else {
                                break;
                            }
                        case 32:
                            drawBadge(g, Game.objects[objectIndex].x() - map.viewX(), (Game.objects[objectIndex].y() - map.viewY()) - 30, Game.objects[objectIndex].value(), true, Game.objects[objectIndex].badge);
                            break;
                        default:
                            break;
                    }
                }
            }
        }
        // Here the background is repainted over the characters as a foreground layer, except in
        // column 4.
        if (stage == 4
                && colIndex != 4) {
            Game.background.paintArea(0, 0, 0, 0, Game.background.width(), Game.background.height());
        }
        // The top layers are painted only after every body, so they overlay all characters.
        if (enemiesActive && enemies != null) {
            for (int enemyIndex = 0; enemyIndex < enemies.length; enemyIndex++) {
                if (enemies[enemyIndex] != null) {
                    enemies[enemyIndex].paintTop(map.viewX(), map.viewY());
                }
            }
        }
        if (bossActive
                && bossEngaged
                && boss != null) {
            boss.paintTop(map.viewX(), map.viewY());
        }
        if (npcs != null) {
            for (int npcIndex = 0; npcIndex < npcs.length; npcIndex++) {
                if (npcs[npcIndex] != null) {
                    npcs[npcIndex].paintTop(map.viewX(), map.viewY());
                }
            }
        }
        player.paintTop(map.viewX(), map.viewY());
        if (chasing) {
            // The flash shows role frames 0, 1 and 2 on ticks 0, 2 and 4, then ends.
            if (chaseTicks % 2 <= 0) {
                lib.engine.graphics.sprite.Sprite flash;
                (flash = ResourceBank.get("role")).setFrame(0 + (chaseTicks / 2));
                flash.draw((chaseTargetX - map.viewX()) - flash.anchorX(), (chaseTargetY - map.viewY()) - flash.anchorY(), 0, false);
            }
            chaseTicks++;
            if (chaseTicks > 4) {
                chasing = false;
            }
        }
        // 顶部标题栏
        MenuScene.fillOverlay(0, 0, 240, 15, 0, 35);
        MenuScene.resources.frame(63);
        g.drawImage(MenuScene.resources.image, -6, 0, 20);
        g.drawImage(MenuScene.resources.image, 246, 0, 24);
        MenuScene.resources.frame(84);
        // The village uses row 0. Other stages use (stage - 1) * 5 + col + 1, so stage 3 column 2
        // gives row 13. The sheet frame holds 26 stacked rows.
        int titleIndex = stage == 0 ? 0 : ((stage - 1) * 5) + colIndex + 1;
        int width = MenuScene.resources.image.getWidth();
        int height = MenuScene.resources.image.getHeight() / 26;
        Draw.drawRegion(MenuScene.resources.image, (240 - width) >> 1, 1, 0, titleIndex * height, width, height);
        if (logActive && messageIds != null) {
            // Entries are read from the end backwards and stop at the first id of 0 or less. The
            // last entry sits at y 280 and earlier ones stack upward by one line height each.
            // Entries with an empty name are skipped.
            for (int avatarIndex = messageIds.length - 1; avatarIndex >= 0 && messageIds[avatarIndex] > 0; avatarIndex--) {
                if (!"".equals(Effect.nameOf(messageIds[avatarIndex]))) {
                    String temp = new StringBuffer().append(game.menu.strings.getLine(104)).append(" ").toString();
                    int color;
                    // Ids of 16 or less are drawn in red (0xFF0000).
                    if (messageIds[avatarIndex] <= 16) {
                        color = 16711680;
                    } else if (Effect.isSpecial(messageIds[avatarIndex])) {
                        color = 939780;
                    } else {
                        color = 1068230;
                    }
                    ScrollText.drawOutlined(temp, 16777215, 10105856, 0, 280 - (Draw.lineHeight * ((messageIds.length - 1) - avatarIndex)), 36);
                    ScrollText.drawOutlined(Effect.nameOf(messageIds[avatarIndex]), 16777215, color, 0 + Draw.font.stringWidth(temp), 280 - (Draw.lineHeight * ((messageIds.length - 1) - avatarIndex)), 36);
                }
            }
            messageAge++;
            // The message list is cleared after it has been shown for 50 frames.
            if (messageAge > 50) {
                clearRecent();
            }
        }
        paintSkillList(g, 0, 70);
        int x = bonusX - map.viewX();
        int y = bonusY - map.viewY();
        if (bonusActive && bonusValue > 0) {
            Image bonusImage;
            // The number rises 2 pixels per tick. Its third argument stays at 100 up to tick 2,
            // then drops by 15 per tick, giving 85 at tick 3. The last draw is at tick 10.
            if (bonusTimer > 2) {
                bonusImage = Effect.numberImage(bonusValue, -1, 100 - ((bonusTimer - 2) * 15));
            } else {
                bonusImage = Effect.numberImage(bonusValue, -1, 100);
            }
            g.drawImage(bonusImage, x, y - (bonusTimer << 1), 33);
            bonusTimer++;
            if (bonusTimer > 10) {
                bonusActive = false;
                bonusValue = 0;
            }
        }
        paintArrows(g);
        paintHud(g, 0, 15);
        paintUnitBars(g, 240, 15);
        paintBattleMenu(g, 36, 284);
        // In state 1, corner icons are drawn at the bottom-left and bottom-right.
        if (state == 1) {
            MenuScene.resources.frame(135);
            g.drawImage(MenuScene.resources.image, 3, 320, 36);
            MenuScene.resources.frame(136);
            g.drawImage(MenuScene.resources.image, 238, 319, 40);
        }
        if (counterOn) {
            Image cornerImage;
            // One image is drawn four times around (120, 130), once per corner anchor. It
            // alternates between frames 73 and 74 every 2 ticks. After 30 ticks the overlay ends
            // and the screen sub-state is reset.
            Draw.drawTransformed((cornerImage = ImageBank.get(31).frame(73 + ((counterTick / 2) % 2))), 120, 130, 40, 0);
            Draw.drawTransformed(cornerImage, 120, 130, 36, 2);
            Draw.drawTransformed(cornerImage, 120, 130, 24, 1);
            Draw.drawTransformed(cornerImage, 120, 130, 20, 3);
            g.drawImage(MenuScene.resources.frame(44), 120, 135, 17);
            g.drawImage(ImageBank.get(31).frame(75), 124, 141, 33);
            counterTick++;
            if (counterTick > 30) {
                counterOn = false;
                game.resetSub();
            }
        }
    }

	private void drawSpinner(Graphics g) {

		ImageBank.getSheet(91).setFrame(3);
		g.drawImage(ImageBank.getSheet(91).image, 120,
				0, 17);

		ImageBank.getSheet(91).setFrame(4);
		for(int i = 0; i < 10; i++)
			g.drawImage(ImageBank.getSheet(91).image, i * 24,
					190 - 44, 20);

		// A spin grows activeIndex by 10 per frame until it reaches 30. The stage then shifts one
		// step, wrapping within 0..5, and activeIndex jumps 60 to the other side before easing
		// back to 0. For example: 10, 20, 30, then stage--, -30, -20, -10, 0.
		if(Math.abs(activeIndex) > 0) {
			if(slideFinished) {
				if(activeIndex > 0) {
					activeIndex -= 10;
					if(activeIndex <= 0) {
						activeIndex = 0;
						angle = 270;
						timeLeft = 0;
					}
				} else {
					activeIndex += 10;
					if(activeIndex >= 0) {
						activeIndex = 0;
						angle = 270;
						timeLeft = 0;
					}
				}
			} else {
				if(Math.abs(activeIndex) >= 30) {
					if(activeIndex > 0) {
						stage--;
						if(stage < 0) stage += 6;
						activeIndex -= 60;
					} else {
						stage++;
						if(stage >= 6) stage -= 6;
						activeIndex += 60;
					}
					slideFinished = true;
				} else {
					if(activeIndex > 0) {
						activeIndex += 10;
					} else {
						activeIndex -= 10;
					}
				}
			}
		}

		// The six stage icons sit 60 degrees apart on an ellipse centred at (120, 230) with radii
		// 100 and 60; the tables are scaled by 1000. They are drawn from the back slot (180)
		// forward, and the current stage at 270 comes last so it overlaps the others.
		ImageBank.getSheet(91).setFrame(9 + (stage + 3) % 6);
		g.drawImage(ImageBank.getSheet(91).image,
				120 + Draw.cosTable(Draw.angleIndex(angle + 180 + activeIndex)) * 100 / 1000,
				230 - Draw.sinTable(Draw.angleIndex(angle + 180 + activeIndex)) * 60 / 1000, 33);

		ImageBank.getSheet(91).setFrame(9 + (stage + 4) % 6);
		g.drawImage(ImageBank.getSheet(91).image, 120 +
				Draw.cosTable(Draw.angleIndex(angle + 240 + activeIndex)) * 100 / 1000,
				230 - Draw.sinTable(Draw.angleIndex(angle + 240 + activeIndex)) * 60 / 1000, 33);

		ImageBank.getSheet(91).setFrame(9 + (stage + 2) % 6);
		g.drawImage(ImageBank.getSheet(91).image, 120 +
				Draw.cosTable(Draw.angleIndex(angle + 120 + activeIndex)) * 100 / 1000,
				230 - Draw.sinTable(Draw.angleIndex(angle + 120 + activeIndex)) * 60 / 1000, 33);

		ImageBank.getSheet(91).setFrame(9 + (stage + 5) % 6);
		g.drawImage(ImageBank.getSheet(91).image, 120 +
				Draw.cosTable(Draw.angleIndex(angle + 300 + activeIndex)) * 100 / 1000,
				230 - Draw.sinTable(Draw.angleIndex(angle + 300 + activeIndex)) * 60 / 1000, 33);

		ImageBank.getSheet(91).setFrame(9 + (stage + 1) % 6);
		g.drawImage(ImageBank.getSheet(91).image, 120 +
				Draw.cosTable(Draw.angleIndex(angle + 60 + activeIndex)) * 100 / 1000,
				230 - Draw.sinTable(Draw.angleIndex(angle + 60 + activeIndex)) * 60 / 1000, 33);

		int off = 0;
		// This is a short shake after the spinner settles, because timeLeft is reset to 0 there.
		// Only ticks 1 and 3 shift the icon.
		switch(timeLeft) {
		case 1:
			off = -5;
			break;
		case 3:
			off = 5;
			break;
		}
		timeLeft++;

		ImageBank.getSheet(91).setFrame(9 + stage % 6);
		g.drawImage(ImageBank.getSheet(91).image, off + 120 +
				Draw.cosTable(Draw.angleIndex(angle + activeIndex)) * 100 / 1000,
				230 - Draw.sinTable(Draw.angleIndex(angle + activeIndex)) * 60 / 1000, 33);

		ImageBank.getSheet(91).setFrame(5);
		g.drawImage(ImageBank.getSheet(91).image, 123, 16, 17);

		ImageBank.getSheet(91).setFrame(0);
		int w = ImageBank.getSheet(91).image.getWidth();
		int h = ImageBank.getSheet(91).image.getHeight();
		// The title image holds six rows stacked vertically. The clip exposes one sixth of the
		// height, and the draw offset selects the row for the stage.
		g.setClip(120 - (w >> 1), 34, w, h / 6);
		g.drawImage(ImageBank.getSheet(91).image, 120, 34 - stage * h / 6, 17);
		g.setClip(0, 0, 240, 320);

		ImageBank.getSheet(91).setFrame(15);
		// delayTimer cycles 0..3, so the arrows jump 2 px outward one frame in four.
		if(delayTimer == 3) {
			Draw.drawAt(ImageBank.getSheet(91).image, 18, 260, 20);
			g.drawImage(ImageBank.getSheet(91).image, 222, 260, 24);
		} else {
			Draw.drawAt(ImageBank.getSheet(91).image, 20, 260, 20);
			g.drawImage(ImageBank.getSheet(91).image, 220, 260, 24);
		}
		delayTimer++;
		delayTimer %= 4;

		game.menu.drawSoftKey(g, 12, true);
	}

	private void drawLevelList(Graphics g) {
		int x = 120;
		// This is the slide-in: x = 341 - 40 * frames, giving 341 at frame 0 and 101 at frame 6.
		// It overshoots to 125 at frame 7 and rests at 120 from frame 8.
		if(frames < 8) {
			if(frames == 7) {
				x += 5;
			} else {
				x += 240 - 19 - (frames * 40);
			}
			frames++;
		}

		game.menu.fadeScreen(g, 0, 30);
		game.menu.drawPanel(g, x, 46 + 32, 202, 207);
		//Draw level list.
		for(int i = 0; i < 5; i++) {
			// The row about to be unlocked flashes on odd counter values from 5 to 11.
			if(i == colIndex + 1 && locked && frames >= 8 && counter > 3 && counter < 12 && counter % 2 > 0) {
				ImageBank.getSheet(91).play(6, (byte)14, 100);
			} else {
				ImageBank.getSheet(91).setFrame(6);
			}
			int w = ImageBank.getSheet(91).image.getWidth();
			int h = ImageBank.getSheet(91).image.getHeight();
			g.drawImage(ImageBank.getSheet(91).image, x,
					46 + 32 + 11 + i * (h + 5), 17);

			ImageBank.getSheet(91).setFrame(2);
			int fw = ImageBank.getSheet(91).image.getWidth() / 6;
			drawFrameTile(g,ImageBank.getSheet(91).image,
					i, 6, x - (w >> 1) - 5, 46 + 32 + 21 +
					i * (h + 5), 24);
			drawFrameTile(g,ImageBank.getSheet(91).image,
					5, 6, x - (w >> 1) - 5 - (fw + 1), 46 + 32 + 21 +
					i * (h + 5), 24);
			// The shift binds looser than +, so this offset is (fw + 1) * 2, two tiles left of the
			// first.
			drawFrameTile(g,ImageBank.getSheet(91).image,
					stage - 1, 6, x - (w >> 1) - 5 - (fw + 1 << 1), 46 + 32 + 21 +
					i * (h + 5), 24);

			// Each stage holds five levels and stage is 1-based here, so row i of stage s is entry
			// (s - 1) * 5 + i.
			if(!unlocked[(stage - 1) * 5 + i]) {
				MenuScene.resources.setFrame(158);
				g.drawImage(MenuScene.resources.image, x, 46 + 32 + 12 + i * (h + 5)
						+ (h >> 1), 3);
			} else {
				ImageBank.getSheet(91).setFrame(1);
				int nameWidth = ImageBank.getSheet(91).image.getWidth();
				int fh = ImageBank.getSheet(91).image.getHeight() / 26;
				// Row 0 of the 26-row name strip is skipped, so level k uses row k + 1.
				Draw.drawRegion(ImageBank.getSheet(91).image,
						x - (nameWidth >> 1), 46 + 32 + 17 + i * (h + 5), 0,
						(5 * (stage - 1) + i + 1) * fh, nameWidth, fh);
			}
		}
		if(timer / 2 % 2 == 0) {
			ImageBank.getSheet(91).setFrame(7);
		} else {
			ImageBank.getSheet(91).setFrame(8);
		}
		if(colIndex >= 0) {
			g.drawImage(ImageBank.getSheet(91).image, x,
					46 + 32 + 8 + colIndex * 34, 17);
		}

		if(locked && frames >= 8) {
			if(counter >= 12 && counter < 16) {
				// Counter values 12..15 play sprite frames 75..78 over the row below the cursor.
				MenuScene.resources.setFrame(75 + counter - 12);
				g.drawImage(MenuScene.resources.image, x, 46 + 32 + 13 + (colIndex + 1) * 34 + 14, 3);
			}
			if(++counter > 15) {
				if(counter == 16) {
					unlocked[(speed - 1) * 5 + colIndex + 1] = true;
					colIndex++;
System.out.println("qqScore=="+count +"       "+(((speed - 1) * 5 + colIndex + 1)*1200));
					// This runs after colIndex++. For example, with speed 2 and the new colIndex
					// 1, the score is (5 + 1 + 1) * 1200 = 8400. The score is only saved when it
					// is higher, so count never drops.
					if( (((speed - 1) * 5 + colIndex + 1)*1200) > count ) {
						count = (((speed - 1) * 5 + colIndex + 1)*1200);

						exiting = true;
						Draw.saveScore(count, 28340, 0);

						Draw.flush();
					}
				}
				// While levels remain, counter restarts to animate the next one. After the last,
				// locked clears once counter passes 25, and the score is submitted only if a
				// higher one was saved.
				if(colIndex == attackCount) {
					if(counter > 25) {
						locked = false;

						if(exiting)
						{
							GameScreen.stopBgm();
							GameScreen.overlay.submitScore(count);

							exiting = false;
						}

					}
				} else {
					counter = 0;
				}
			}
		}

		game.menu.drawFooter(g);
		game.menu.drawRightSoftKey(g);
		timer++;
		timer %= 4;
	}

	private void checkUnlock() {
		// Already-unlocked levels return without starting an animation. Otherwise a flag at 0 or
		// below cancels the unlock. Slots not listed here unlock unconditionally.
		if(unlocked[(speed - 1) * 5 + attackCount]) {
			return;
		} else {
			locked = true;
		}

		switch(speed) {
		case 1:
			if(attackCount == 0) {
				if(Flags.values[22] <= 0) locked = false;
			}  else if(attackCount == 1) {
				// This level needs all three: flag 24 positive, flag 101 equal to 2, and choice
				// equal to 2.
				if(Flags.values[24] <= 0 ||
						Flags.values[101] != 2 || room != 2) locked = false;
			} else if(attackCount == 3) {
				if(Flags.values[37] <= 0) locked = false;
			} else if(attackCount == 4) {
				if(Flags.values[40] <= 0) locked = false;
			}
			break;
		case 2:
			if(attackCount == 0) {
				if(Flags.values[44] <= 0) locked = false;
			} else if(attackCount == 3) {
				if(Flags.values[54] <= 0) locked = false;
			} else if(attackCount == 4) {
				if(Flags.values[59] <= 0) locked = false;
			}
			break;
		case 3:
			if(attackCount == 0) {
				if(Flags.values[62] <= 0) locked = false;
			} else if(attackCount == 2) {
				if(Flags.values[66] <= 0) locked = false;
			} else if(attackCount == 4) {
				if(Flags.values[69] <= 0) locked = false;
			}
			break;
		case 4:
			if(attackCount == 0) {
				if(Flags.values[73] <= 0) locked = false;
			} else if(attackCount == 2) {
				if(Flags.values[79] <= 0) locked = false;
			} else if(attackCount == 3) {
				if(Flags.values[81] <= 0) locked = false;
			} else if(attackCount == 4) {
				if(Flags.values[83] <= 0) locked = false;
			}
			break;
		case 5:
			if(attackCount == 0) {
				if(Flags.values[86] <= 0) locked = false;
			} else if(attackCount == 2) {
				if(Flags.values[90] <= 0) locked = false;
			} else if(attackCount == 3) {
				if(Flags.values[92] <= 0) locked = false;
			} else if(attackCount == 4) {
				if(Flags.values[95] <= 0) locked = false;
			}
			break;
		}
		if(locked) {
			counter = 0;
			stage = speed;
			//Start from the level before the first still locked one.
			for(int i = 0; i < unlocked.length; i++) {
				if(!unlocked[i]) {
					// The cursor starts on the level before the first locked one. If that level
					// opens a stage, or i is 0 (Java gives -1 % 5 == -1), colIndex becomes -1 and
					// no cursor is drawn.
					colIndex = (i - 1) % 5;
					if(colIndex == 5 - 1) {
						colIndex = -1;
						return;
					}
					break;
				}
			}
		}
	}

	//Draws one frame of a strip of six equal frames, right-aligned at x.
	private static void drawFrameTile(Graphics g, Image image, int frame, int columns, int x, int y, int anchor) {
		int fw = image.getWidth() / 6;
		int fh = image.getHeight();
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		// Frame f is shifted so that it lands in [x - fw, x), and the caller's clip is restored
		// afterwards.
		g.setClip(x - fw, y, fw, fh);
		g.drawImage(image, x - (frame + 1) * fw, y, 20);
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}

    // Prepares the dialog text and panel height for the given dialog id
    public final void show(int id) {
        // The flag is static, so while any scene has a dialog open, further calls do nothing until
        // reset() clears it. Ids with no case below still set it and leave panelHeight and the
        // text unchanged.
        if (dialogOpen) return;
        dialogOpen = true;
        dialogSteps = 0;
        this.dirty = true;
        selection = 0;
        // The nested switches in cases 21 to 28 read this static copy of the id, not the
        // parameter.
        dialogId = id;
        switch (dialogId) {
            case 1:
                for (int k = 0; k < battleLog.getCostItems().length; k++) {
                    // Cost items and cost counts are parallel arrays read by the same index. The
                    // negative count takes the cost away through addItem.
                    player.addItem(battleLog.getCostItems()[k].getId(), -battleLog.getCostCounts()[k]);
                }
                // In cases 1 and 4, xPositions holds item ids and yPositions holds the matching
                // counts, index for index.
                xPositions = new int[battleLog.getRewardItems().length];
                for (int k = 0; k < battleLog.getRewardItems().length; k++) {
                    xPositions[k] = battleLog.getRewardItems()[k].getId();
                }
                // This stores the LevelData array reference, so both share one array.
                yPositions = battleLog.getRewardCounts();
                // There are one or two rows of 30, even with zero rewards. For example, with unit
                // 20 and three rewards the height is 40 + 60 + 20 = 120.
                panelHeight = app.text.Draw.unit * 2 + 30 * (battleLog.getRewardItems().length > 1 ? 2 : 1) + 20;
                break;

            case 3:
                canvas.setText(battleLog.getDescription());
                canvas.setPrimaryColor(0xcd5400);
                canvas.reflow(220, 320, '|');
                // The extra line of height leaves room above the wrapped text. Cases 26, 64, 65
                // and 66 follow the same form.
                panelHeight = app.text.Draw.unit * (canvas.lineCount + 1) + 20 + 10;
                break;
            case 4:
                // A choice other than 0, 1 or 2 leaves xPositions, yPositions and panelHeight as
                // an earlier call left them.
                switch (randomChoice) {
                    case 0:
                        xPositions = new int[4];
                        xPositions[0] = 27;
                        xPositions[1] = 45;
                        // Only the last two ids vary, by Draw.random(2). The first two are fixed.
                        xPositions[2] = 21 + app.text.Draw.random(2);
                        xPositions[3] = 24 + app.text.Draw.random(2);
                        yPositions = new int[4];
                        yPositions[0] = 2;
                        yPositions[1] = 3;
                        yPositions[2] = 1;
                        yPositions[3] = 1;
                        // Each reward row takes 30: four rows give 120 here, and three rows give
                        // 90 in case 1.
                        panelHeight = app.text.Draw.unit + 120 + 20;
                        break;
                    case 1:
                        xPositions = new int[3];
                        xPositions[0] = 27;
                        xPositions[1] = 45;
                        xPositions[2] = 21 + app.text.Draw.random(5);
                        yPositions = new int[3];
                        yPositions[0] = 1;
                        yPositions[1] = 1;
                        yPositions[2] = 1;
                        panelHeight = app.text.Draw.unit + 90 + 20;
                        break;
                    case 2:
                        // This case shows no reward list, so the arrays keep their earlier
                        // contents.
                        panelHeight = (app.text.Draw.unit << 1) + 20;
                        break;
                }
                break;
case 11: showMessage("1500022"); break;
case 12: showMessage("1000012"); break;
case 13: showMessage("1100012"); break;
case 14: showMessage("1300012"); break;
case 15: showMessage("0700012"); break;
case 16: showMessage("0404012"); break;
case 17: showMessage("0803022"); break;
case 18: showMessage("0100092"); break;
case 41:
  canvas.setText(game.menu.strings.getLine(68));
  canvas.setColors(0xcd5400, 0x81a0);
  canvas.reflow(220, 320, '|');
  panelHeight = app.text.Draw.unit * (canvas.lineCount+1) + 20 + 10+ 10;
  break;
case 43:
  canvas.setText(game.menu.strings.getLine(69));
  canvas.setSeparator('=');
  canvas.setColors(0xcd5400, 0x81a0);
  canvas.reflow(220, 320, '|');
  panelHeight = app.text.Draw.unit * canvas.lineCount + 20+ 10;
  break;
case 44:
  canvas.setText(game.menu.strings.getLine(70));
  canvas.setSeparator('=');
  canvas.setColors(0xcd5400, 0x81a0);
  canvas.reflow(220, 320, '|');
  panelHeight = app.text.Draw.unit * canvas.lineCount + 20+ 10;
  break;
case 45:
  canvas.setText(game.menu.strings.getLine(71));
  canvas.setSeparator('=');
  canvas.setColors(0xcd5400, 0x81a0);
  canvas.reflow(220, 320, '|');
  panelHeight = app.text.Draw.unit * canvas.lineCount + 20+ 10;
  break;
case 46:
  canvas.setText(game.menu.strings.getLine(72));
  canvas.setColors(0xcd5400, 0x81a0);
  canvas.reflow(220, 320, '|');
  panelHeight = app.text.Draw.unit * canvas.lineCount + 20;
  break;
case 51:
  // The effect name sits between '=' marks so the separator set below can split it out of the
  // text.
  String mes = Effect.getName(player.getSkillEffect(game.menu.selectedSlot()));
  canvas.setText(new StringBuffer().append(game.menu.strings.getLine(61)).append("=").append(mes).append("=").append(game.menu.strings.getLine(62)).toString());
  canvas.setSeparator('=');
  canvas.setColors(0xcd5400, 0x81a0);
  canvas.reflow(220, 320, '|');
  panelHeight = app.text.Draw.unit * canvas.lineCount + 20+ 10;
  break;
case 52:
  // Category 3 names effect 45; every other category names effect 46.
  if(game.menu.shopMode == 3)
  {
    mes = Effect.getName(45);
  }
  else
  {
    mes = Effect.getName(46);
  }
  canvas.setText(new StringBuffer().append("=").append(mes).append("=").append(game.menu.strings.getLine(63)).toString());
  canvas.setSeparator('=');
  canvas.setColors(0xcd5400, 0x81a0);
  canvas.reflow(220, 320, '|');
  panelHeight = app.text.Draw.unit * canvas.lineCount + 20 ;
  break;

case 53:
  canvas.setText(game.menu.strings.getLine(64));
  canvas.setSeparator('=');
  canvas.setColors(0xcd5400, 0x81a0);
  canvas.reflow(220, 320, '|');
  // The extra 60 matches cases 21 and 22, which use the same total.
  panelHeight = app.text.Draw.unit * canvas.lineCount + 60+ 20+ 10+10;
  break;
case 54:
  mes = Effect.getName(46);
  canvas.setText(new StringBuffer().append("=").append(mes).append("=").append(game.menu.strings.getLine(65)).toString());
  canvas.setSeparator('=');
  canvas.setColors(0xcd5400, 0x81a0);
  canvas.reflow(220, 320, '|');
  panelHeight = app.text.Draw.unit * canvas.lineCount + 20;
  break;
case 55:
  canvas.setText(new StringBuffer().append("=").append(game.menu.strings.getLine(67)).toString());
  canvas.setSeparator('=');
  canvas.setColors(0xcd5400, 0x81a0);
  canvas.reflow(220, 320, '|');
  panelHeight = app.text.Draw.unit * canvas.lineCount + 20;
  break;
case 56:
  canvas.setText(game.menu.strings.getLine(66));
  canvas.setColors(0xcd5400, 0x81a0);
  canvas.reflow(220, 320, '|');
  panelHeight = app.text.Draw.unit * canvas.lineCount + 20;
  break;
case 57:
  canvas.setText(game.menu.strings.getLine(85));
  canvas.setColors(0xcd5400, 0x81a0);
  canvas.reflow(220, 320, '|');
  panelHeight = app.text.Draw.unit * canvas.lineCount + 20;
  break;
case 58:
  canvas.setText(game.menu.strings.getLine(86));
  canvas.setColors(0xcd5400, 0x81a0);
  canvas.reflow(220, 320, '|');
  panelHeight = app.text.Draw.unit * canvas.lineCount + 20;
  break;
case 59:
  canvas.setText(game.menu.strings.getLine(74));
  canvas.setColors(0xcd5400, 0x81a0);
  canvas.reflow(220, 320, '|');
  panelHeight = app.text.Draw.unit * canvas.lineCount + 20;
  break;
case 60:
  canvas.setText(game.menu.strings.getLine(75));
  canvas.setColors(0xcd5400, 0x81a0);
  canvas.reflow(220, 320, '|');
  panelHeight = app.text.Draw.unit * canvas.lineCount + 20;
  break;
case 61:
  canvas.setText(game.menu.strings.getLine(84));
  canvas.setColors(0xcd5400, 0x81a0);
  canvas.reflow(220, 320, '|');
  panelHeight = app.text.Draw.unit * canvas.lineCount + 20;
  break;
case 62:
  canvas.setText(game.menu.strings.getLine(76));
  canvas.setColors(0xcd5400, 0x81a0);
  canvas.reflow(220, 320, '|');
  panelHeight = app.text.Draw.unit * canvas.lineCount + 20;
  break;
case 63:
  canvas.setText(game.menu.strings.getLine(77));
  canvas.setColors(0xcd5400, 0x81a0);
  canvas.reflow(220, 320, '|');
  panelHeight = app.text.Draw.unit * canvas.lineCount + 20;
  break;
case 64:
  // This case and cases 65 and 66 set a label, and their height counts one more line than the
  // wrapped text.
  label = "尊敬的评委您好！";
  canvas.setText("为了让您更加直观快速的了解游戏,当前评审版在记录界面中存储了作弊档,该存档开放了全部服装和技能及前四大场景中的全部关卡,主角亦默认为满99级");
  canvas.setColors(0xcd5400, 0x81a0);
  canvas.reflow(220, 320, '|');
  panelHeight = app.text.Draw.unit * (canvas.lineCount + 1) + 20 + 10;
  break;
case 65:
  label = game.menu.strings.getLine(80);
  canvas.setText(game.menu.strings.getLine(78));
  canvas.setColors(0xcd5400, 0x81a0);
  canvas.reflow(220, 320, '|');
  panelHeight = app.text.Draw.unit * (canvas.lineCount + 1) + 20 + 10;
  break;
case 66:
  label = game.menu.strings.getLine(81);
  canvas.setText(game.menu.strings.getLine(79));
  canvas.setColors(0xcd5400, 0x81a0);
  canvas.reflow(220, 320, '|');
  panelHeight = app.text.Draw.unit * (canvas.lineCount + 1) + 20 + 10;
  break;

            case 21:
            case 22:
            case 23:
            case 24:
            case 27:
            case 28:

                String name;
                // Ids 21, 23 and 27 use text 53. Ids 22, 24 and 28 fall to the default and use
                // text 54.
                switch (dialogId) {
                    case 21:
                    case 23:
                    case 27:
                        name = game.menu.strings.getLine(53);
                        break;
                    default:
                        name = game.menu.strings.getLine(54);
                        break;
                }
                switch (dialogId) {
                    case 21:
                    case 22:
                        canvas.setText(new StringBuffer().append(game.menu.strings.getLine(55)).append("=").append(name).append("=").toString());
                        canvas.setSeparator('=');
                        canvas.setColors(0xcd5400, 0x81a0);
                        canvas.reflow(220, 320, '|');
                        panelHeight = app.text.Draw.unit * canvas.lineCount + 60 + 20 + 10+ 10;
                        break;
                    case 23:
                    case 24:
                        canvas.setText(new StringBuffer().append("=").append(name).append("=").append(game.menu.strings.getLine(56)).toString());
                        canvas.setSeparator('=');
                        canvas.setColors(0xcd5400, 0x81a0);
                        canvas.reflow(220, 320, '|');
                        panelHeight = app.text.Draw.unit * canvas.lineCount + 20;
                        break;
                    case 27:
                    case 28:
                        // When flag 0 is set, a notice with missingItem 45 replaces the dialog text.
                        // This branch does not set panelHeight itself.
                        if (isFlagSet((byte) 0)) {
                            missingItem = 45;
                            setText(getSlotName(111), 111);
                        } else {
                            canvas.setText(new StringBuffer().append(game.menu.strings.getLine(57)).append("=").append(name).append("=").toString());
                            canvas.setSeparator('=');
                            canvas.setColors(0xcd5400, 0x81a0);
                            canvas.reflow(220, 320, '|');
                            panelHeight = app.text.Draw.unit * canvas.lineCount + 20;
                        }
                        break;
                }
                break;
case 32:
  // A hintType other than 1 to 3 leaves the canvas with whatever text it already had.
  switch(game.menu.panelMode){
    case 1: canvas.setText(game.menu.strings.getLine(47)); break;
    case 2: canvas.setText(game.menu.strings.getLine(48)); break;
    case 3: canvas.setText(game.menu.strings.getLine(49)); break;
  }
  canvas.setColors(0xcd5400, 0x81a0);
  canvas.reflow(220, 320, '|');
  panelHeight = app.text.Draw.unit * canvas.lineCount + 20;
  break;
case 33:
  // The first line is swapped for the second only when it starts with text 73 and the player's
  // first level is below 2.
  if(leftPanel.getLine(0).startsWith(game.menu.strings.getLine(73)) && player.getLevels()[0] < 2)
  {
    canvas.setText(leftPanel.getLine(1));
  }else
  {
    canvas.setText(leftPanel.getLine(0));
  }
  canvas.setColors(0xcd5400, 0x81a0);
  canvas.reflow(220, 320, '|');
  panelHeight = app.text.Draw.unit * canvas.lineCount + 20;
  break;
case 25:
  canvas.setText(game.menu.strings.getLine(58));
  canvas.setColors(0xcd5400, 0x81a0);
  canvas.reflow(220, 320, '|');
  panelHeight = app.text.Draw.unit * canvas.lineCount + 20;
  break;
case 26:
  canvas.setText(game.menu.strings.getLine(60));
  canvas.setSeparator('=');
  canvas.setColors(0xcd5400, 0x81a0);
  canvas.reflow(220, 320, '|');
  panelHeight = app.text.Draw.unit * (canvas.lineCount + 1) + 20 + 10;
  break;

            case 31:
                // Key label for the current key index
                switch (atkCount) {
                    case 0:
                        keyChar = '0';
                        break;
                    case 1:
                        keyChar = '1';
                        break;
                    case 2:
                        keyChar = '2';
                        break;
                    case 3:
                        keyChar = '3';
                        break;
                    case 4:
                        keyChar = '4';
                        break;
                    case 5:
                        keyChar = '5';
                        break;
                    case 6:
                        keyChar = '6';
                        break;
                    case 7:
                        keyChar = '7';
                        break;
                    case 8:
                        keyChar = '8';
                        break;
                    case 9:
                        keyChar = '9';
                        break;
                    case 10:
                        keyChar = '*';
                        break;
                    case 11:
                        keyChar = '#';
                        break;
                }
                panelHeight = app.text.Draw.unit + 30 + 30;
                // The camera is cleared and state 2 is dropped to 1 before the panel shows.
                GameScreen.resetKeys();
                if (player.hasState(2)) player.setState(1);
                break;
        }

    }

    /** Opens the ranking page of the community overlay, as main menu entry 5 does. */
    public final void showRanking() {
        GameScreen.overlay.openRanking(0);
    }

    private void setPaused(boolean paused) {
        this.paused = paused;
        // Any change of pause state restarts the frame counter at zero.
        frame = 0;
    }
    public static void reset(){
      // This is the only place shown that clears the flag, so each dialog opened by show needs
      // this call before another can open.
      dialogOpen = false;
    }
    public static boolean isBusy(){
      return dialogOpen;
    }

    /**
     * Draws a popup dialog and its grow and shrink animation. Once the dialog has finished closing, it
     * acts on the option that was selected. The popup kind is held in dialogId, and count is the
     * selected option: 0 is the first button, anything above 0 is the second.
     */

	/**
	 * Runs once per frame and does nothing unless running is set. While dirty is set, dialogSteps
	 * rises by one each frame, and otherwise it falls by one. Once dialogSteps goes below zero with
	 * dirty cleared, the close branch below runs instead of any drawing.
	 */
	public final void paint(Graphics g) {
		if (!dialogOpen) {
			return;
		}

		// The dialog has finished closing: act on the selected option.
		if (!dirty && dialogSteps < 0) {
			// Cleared before the handlers run, so this branch is taken only once per closed
			// dialog.
			dialogOpen = false;
			game.resetSub();
			closing:
			switch (dialogId) {
				case 1:
					xPositions = null;
					yPositions = null;
					return;
				case 4:
					xPositions = null;
					yPositions = null;
					canAct = true;
					return;
				case 21:
				case 22:
					// The choice is stored before the cost check, so it is kept even when the
					// purchase is refused.
					Flags.values[1] = selection;
					// Popup 21 costs 20 of item 45 and sets flag 4 and unlock 1. Popup 22 costs 40
					// and sets flag 5 and unlock 2.
					if (selection <= 0 && player.getItemCount(45) >= (dialogId == 21 ? 20 : 40)) {
						Flags.values[4 + (dialogId == 21 ? 0 : 1)] = 1;
						player.addItem(45, dialogId == 21 ? -20 : -40);
						player.getUnlocks()[1 + (dialogId == 21 ? 0 : 1)] = 1;
						return;
					}
					break;
				case 32:
					if (game.menu.hintCount >= 3) {
						game.menu.hintCount = 0;
						game.menu.hintShown = false;
						return;
					}
					break;
				case 41:
					if (selection == 0) {
						confirmed = true;
						setState((byte) 7);
						return;
					}
					confirmed = false;
					setState((byte) 7);
					return;
				case 43:
					if (selection <= 0) {
						setState((byte) 7);
						return;
					}
					break;
				case 44:
					if (selection <= 0) {
						GameScreen.releaseScene();
						game.cancelBusy();
						return;
					}
					break;
				case 45:
					if (selection <= 0) {
						setState((byte) 6);
						return;
					}
					break;
				case 51:
					if (selection <= 0) {
						game.menu.hintShown = false;
						randomChoice = Draw.random(0, 2);
						npcs[6].setAnimation(11 + randomChoice);
						Flags.values[6] = randomChoice;
						canAct = false;
						return;
					}
					break;
				case 53:
					Flags.values[1] = selection;
					if (selection <= 0) {
						if (player.getItemCount(46) >= 100) {
							Flags.values[8] = 1;
							player.addItem(46, -100);
							int maxHp = player.getMaxHp();
							countingDown = true;
							blinkPhase = 0;
							// The sum is clamped to the maximum, so any HP of zero or more heals
							// to full. For example, HP 30 with max 100 gives 130, which is clamped
							// to 100.
							healTarget = player.getHp() + maxHp;
							if (healTarget > player.getMaxHp()) {
								healTarget = player.getMaxHp();
							}
							return;
						}
						Flags.values[8] = 0;
						return;
					}
					break;
				case 101:
					if (loaded) {
						if (paymentId == 106) {
							// In billing mode 0, this purchase needs two sends. Until two have
							// been counted, it shows the follow-up prompt with 106 and unlocks
							// nothing.
							if (GameScreen.payment.getMode() == 0 && getField((byte) 0) < 2) {
								setText("\u53d1\u9001\u6210\u529f\uff0c\u5df2\u53d1\u90011\u6761\uff0c\u8fd8\u9700\u53d1\u90011\u6761\uff0c2\u5143/\u6761\uff08\u4e0d\u542b\u901a\u4fe1\u8d39\uff09\u3002",
										106);
							} else {
								setText("\u5f00\u542f=\u6240\u6709\u5267\u60c5\u548c\u5173\u5361=\u6210\u529f\uff0c\u8ba1\u8d39\u70b9\u5df2\u81ea\u52a8\u5b58\u6863\uff0c\u8bf7\u52ff\u62c5\u5fc3\u4e22\u5931\u3002=\u5546\u5e97\u529f\u80fd=\u5df2\u5f00\u542f\u3002",
										102);
								setFlag((byte) 0);
							}
						} else if (paymentId == 110) {
							setText("\u5f00\u542f=\u539f\u5730\u590d\u6d3b\u529f\u80fd=\u6210\u529f\uff0c\u5df2\u81ea\u52a8\u5b58\u6863\uff0c\u8bf7\u52ff\u62c5\u5fc3\u4e22\u5931\u3002",
									102);
							setFlag((byte) 1);
						} else if (paymentId == 112) {
							setText("=\u8d2d\u4e70\u52a8\u611f\u5927\u793c\u5305=\u6210\u529f\uff0c\u5df2\u83b7\u5f97100\u679a\u52c7\u6c14\u52cb\u7ae0\u3001100\u4e2a\u7ea2\u6c34\u6676\u548c100\u4e2a\u91d1\u94a5\u5319\uff0c\u8bf7\u60a8\u7acb\u5373\u5b58\u6863\uff0c\u4ee5\u514d\u4e22\u5931\uff01",
									102);
							player.addItem(45, 100);
							player.addItem(28, 100);
							player.addItem(27, 100);
						} else if (paymentId == 113) {
							setText("\u5f00\u542f=\u65e0\u9650\u52a8\u529b\u529f\u80fd=\u6210\u529f\uff0c\u5df2\u81ea\u52a8\u5b58\u6863\uff0c\u8bf7\u52ff\u62c5\u5fc3\u4e22\u5931\u3002",
									102);
							setFlag((byte) 3);
							player.setUnlimitedPower(true);
						} else if (paymentId == 115) {
							setText("\u5f00\u542f=\u53cc\u500d\u7ecf\u9a8c\u529f\u80fd=\u6210\u529f\uff0c\u5df2\u81ea\u52a8\u5b58\u6863\uff0c\u8bf7\u52ff\u62c5\u5fc3\u4e22\u5931\u3002",
									102);
							setFlag((byte) 4);
						} else if (paymentId == 116) {
							setText("=\u8d2d\u4e70\u91d1\u5e01=\u6210\u529f\uff0c\u5df2\u83b7\u5f9710000\u91d1\u5e01\uff0c\u8bf7\u60a8\u7acb\u5373\u5b58\u6863\uff0c\u4ee5\u514d\u4e22\u5931\uff01",
									102);
							player.addItem(46, 10000);
						}
					} else {
						setText("\u77ed\u4fe1\u53d1\u9001\u5931\u8d25\uff0c\u662f\u5426\u91cd\u8bd5\uff1f", 103);
					}
					// The record is written and the state refreshed after both success and
					// failure.
					advanceField((byte) 0, 0);
					clearPendingEvent();
					return;
				case 102:
					if (paymentId == 110) {
						startGame();
						reset();
						return;
					}
					if (paymentId == 106) {
						game.startEvent(43, true);
						GameScreen.playBgm("lsel");
						return;
					}
					if (state == 1) {
						reset();
					}
					break;
				case 103:
					if (selection == 0) {
						// Every branch here ends in a return. The 116 case leaves only the inner
						// switch and reaches the return below, while the others leave the outer
						// switch and reach the return at its end.
						switch (paymentId) {
							case 106:
								setText(new StringBuffer()
										.append("\u5f00\u542f\u6240\u6709\u5267\u60c5\u548c\u5173\u5361\uff0c\u53ea\u9700\u652f\u4ed8\u4fe1\u606f\u8d394\u5143\uff0c\u9700\u53d1\u9001")
										.append(GameScreen.payment.getMode() == 1 ? "\u4e00" : "\u4e24").append("\u6761\u77ed\u4fe1\uff0c")
										.append(GameScreen.payment.getMode() == 1 ? 4 : 2)
										.append("\u5143/\u6761\uff08\u4e0d\u542b\u901a\u4fe1\u8d39\uff09")
										.append(GameScreen.payment.getMode() == 1 ? ""
												: new StringBuffer().append("\uff0c\u5df2\u53d1\u9001").append(getField((byte) 0))
														.toString()).append("\u6761\u3002").toString(), 106);
								break closing;
							case 110:
								setText(getSlotName(110), 110);
								break closing;
							case 112:
								setText(getSlotName(112), 112);
								break closing;
							case 113:
								setText(getSlotName(113), 113);
								break closing;
							case 115:
								setText(getSlotName(115), 115);
								break closing;
							case 116:
								setText(getSlotName(116), 116);
								break;
							default:
								break;
						}
						return;
					}
					if (state != 9) {
						reset();
						return;
					}
					break;
				case 106:
					if (selection == 0) {
						setText(getSlotName(101), 101);
						return;
					}
					setText(getSlotName(107), 107);
					GameScreen.playBgm("lsel");
					return;
				case 107:
					setState((byte) 6);
					return;
				case 108:
					if (selection == 0) {
						// With feature 0 unlocked but not feature 1, the 110 offer comes first. In
						// every other case the hero is revived directly.
						if (isFlagSet((byte) 0)) {
							if (isFlagSet((byte) 1)) {
								startGame();
								return;
							}
							setText(getSlotName(110), 110);
							return;
						}
						startGame();
						return;
					}
					setText(getSlotName(109), 109);
					return;
				case 109:
					if (selection == 0) {
						confirmed = true;
						setState((byte) 7);
						return;
					}
					confirmed = false;
					setState((byte) 7);
					return;
				case 110:
					if (selection == 0) {
						setText(getSlotName(101), 101);
						return;
					}
					setText(getSlotName(109), 109);
					return;
				case 111:
					if (selection <= 0) {
						if (missingItem == 46) {
							setText(getSlotName(116), 116);
							return;
						}
						setText(getSlotName(112), 112);
						return;
					}
					break;
				case 112:
				case 113:
				case 115:
				case 116:
					// The first option on these offers always leads on to the 101 result dialog.
					if (selection > 0) {
						if (state == 1) {
							reset();
							return;
						}
						break;
					}
					setText(getSlotName(101), 101);
					return;
				case 114:
					setDimmed(false);
					return;
				default:
					break;
			}
			return;
		}

		switch (dialogId) {
			case 1:
			case 4:
				drawItemList(g);
				break;
			case 3: {
				// Panel height grows 15 px per animation step from 20, capped at panelHeight. For
				// example, dialogSteps = 4 gives 80.
				int height = 20 + dialogSteps * 15;
				if (height > panelHeight) {
					height = panelHeight;
				}

				// Because the shift binds looser than the minus, this is (panelHeight - height) /
				// 2, which keeps the growing panel centred in the area that starts at y = 100.
				game.menu.drawPanelFrame(g, 100 + (panelHeight - height >> 1), 240, height);
				// The clip is inset 10 px on each side so text scrolled past the panel edge is not
				// drawn.
				g.setClip(10, 100 + (panelHeight - height >> 1) + 10, 220, height - 20);
				ScrollText.drawOutlined(game.menu.strings.getLine(42), 31829, 16777215, 120, 110, 17);
				int top = 110 + (Draw.lineHeight + 10);
				canvas.drawBlock(120, top, null, 0, 17, false);
				// The clip is reset to the full 240 x 320 screen so later drawing is not cut off.
				g.setClip(0, 0, 240, 320);
				break;
			}
			case 11:
			case 12:
			case 13:
			case 14:
			case 15:
			case 16:
			case 17:
			case 18:
				background.update();
				MenuScene.drawBottomBar(g, 0, 252, 240, 68);
				game.menu.drawMessageBar(g);
				switch (dialogId) {
					case 11:
					case 13:
					case 14:
					case 15:
					case 16:
					case 17:
					case 18:
						drawButton(g, "是", 90, 286, selection == 0);
						drawButton(g, "否", 150, 286, selection > 0);
						break;
					case 12:
						drawButton(g, "购买", 90, 286, selection == 0);
						drawButton(g, "卖出", 150, 286, selection > 0);
						break;
					default:
						break;
				}
				break;
			case 21:
			case 22: {
				int height = 20 + dialogSteps * 15;
				int cost;
				if (dialogId == 21) {
					cost = 20;
				} else {
					cost = 40;
				}
				int owned = player.getItemCount(45);
				if (height > panelHeight) {
					height = panelHeight;
				}

				game.menu.drawPanelFrame(g, 100 + (panelHeight - height >> 1), 240, height);
				// Tabs are drawn only once the panel has reached full height.
				if (height == panelHeight) {
					drawTabs(g, 50, height + 100 - 10, true, true);
				}

				g.setClip(10, 100 + (panelHeight - height >> 1) + 10, 220, height - 20);
				canvas.drawBlock(120, 110, null, 0, 17, false);
				int y = 110 + (Draw.lineHeight * canvas.lineCount + 10 + 15);
				int textWidth = Draw.font.stringWidth(game.menu.strings.getLine(38));
				// This centres the label, the icon and the count as one row on x = 120. The shift
				// applies to the whole sum.
				int x = 120 - (textWidth + (18 + MenuScene.slotSpacing * 3) >> 1);
				g.setColor(13456384);
				g.drawString(game.menu.strings.getLine(38), x, y - (Draw.lineHeight >> 1), 20);
				g.drawImage(Effect.getImage(45, -1, 100), x + textWidth + 2, y, 6);
				// The count starts 2 px after a 12 px-wide icon. The item 46 rows below use 17 px
				// instead.
				g.drawString("X" + String.valueOf(cost), x + textWidth + 2 + 12 + 2, y - (Draw.lineHeight >> 1), 20);
				y += 30;
				g.drawString(game.menu.strings.getLine(37), x, y - (Draw.lineHeight >> 1), 20);
				g.drawImage(Effect.getImage(45, -1, 100), x + textWidth + 2, y, 6);
				g.drawString("X" + String.valueOf(owned), x + textWidth + 2 + 12 + 2, y - (Draw.lineHeight >> 1), 20);
				g.setClip(0, 0, 240, 320);
				break;
			}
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
			case 57:
			case 58:
			case 59:
			case 60:
			case 61:
			case 62:
			case 63: {
				int height = 20 + dialogSteps * 15;
				if (height > panelHeight) {
					height = panelHeight;
				}

				game.menu.drawPanelFrame(g, 100 + (panelHeight - height >> 1), 240, height);
				g.setClip(10, 100 + (panelHeight - height >> 1) + 10, 220, height - 20);
				canvas.drawBlock(120, 110, null, 0, 17, false);
				g.setClip(0, 0, 240, 320);
				break;
			}
			case 25:
			case 26: {
				int top = 100;
				int height = 20 + dialogSteps * 15;
				if (height > panelHeight) {
					height = panelHeight;
				}

				game.menu.drawPanelFrame(g, 100 + (panelHeight - height >> 1), 240, height);
				g.setClip(10, 100 + (panelHeight - height >> 1) + 10, 220, height - 20);
				top += 10;
				if (dialogId == 26) {
					g.setColor(13456384);
					g.drawString(game.menu.strings.getLine(59), 120, 110, 17);
					top = 110 + (Draw.lineHeight + 10);
				}

				canvas.drawBlock(120, top, null, 0, 17, false);
				g.setClip(0, 0, 240, 320);
				break;
			}
			case 31:
				drawActionBar(g);
				break;
			case 41: {
				int height = 20 + dialogSteps * 15;
				if (height > panelHeight) {
					height = panelHeight;
				}

				game.menu.drawPanelFrame(g, 100 + (panelHeight - height >> 1), 240, height);
				if (height == panelHeight) {
					drawTabs(g, 50, height + 100 - 10, true, true);
				}

				g.setClip(10, 100 + (panelHeight - height >> 1) + 10, 220, height - 20);
				g.setColor(13456384);
				g.drawString(game.menu.strings.getLine(50), 120, 110, 17);
				int top = 110 + (Draw.lineHeight + 10);
				canvas.drawBlock(120, top, null, 0, 17, false);
				g.setClip(0, 0, 240, 320);
				break;
			}
			case 43:
			case 44:
			case 45:
			case 51: {
				int height = 20 + dialogSteps * 15;
				if (height > panelHeight) {
					height = panelHeight;
				}

				game.menu.drawPanelFrame(g, 100 + (panelHeight - height >> 1), 240, height);
				if (height == panelHeight) {
					drawTabs(g, 50, height + 100 - 10, true, true);
				}

				g.setClip(10, 100 + (panelHeight - height >> 1) + 10, 220, height - 20);
				canvas.drawBlock(120, 110, null, 0, 17, false);
				g.setClip(0, 0, 240, 320);
				break;
			}
			case 53: {
				int height = 20 + dialogSteps * 15;
				int owned = player.getItemCount(46);
				if (height > panelHeight) {
					height = panelHeight;
				}

				game.menu.drawPanelFrame(g, 100 + (panelHeight - height >> 1), 240, height);
				if (height == panelHeight) {
					drawTabs(g, 50, height + 100 - 10, true, true);
				}

				g.setClip(10, 100 + (panelHeight - height >> 1) + 10, 220, height - 20);
				canvas.drawBlock(120, 110, null, 0, 17, false);
				int y = 110 + (Draw.lineHeight * canvas.lineCount + 10 + 15);
				int textWidth = Draw.font.stringWidth(game.menu.strings.getLine(38));
				int x = 120 - (textWidth + (18 + MenuScene.slotSpacing * 3) >> 1);
				g.drawString(game.menu.strings.getLine(38), x, y - (Draw.lineHeight >> 1), 20);
				g.drawImage(Effect.getImage(46, -1, 100), x + textWidth + 2, y, 6);
				g.drawString("X" + String.valueOf(100), x + textWidth + 2 + 17 + 2, y - (Draw.lineHeight >> 1), 20);
				y += 30;
				g.drawString(game.menu.strings.getLine(37), x, y - (Draw.lineHeight >> 1), 20);
				g.drawImage(Effect.getImage(46, -1, 100), x + textWidth + 2, y, 6);
				g.drawString("X" + String.valueOf(owned), x + textWidth + 2 + 17 + 2, y - (Draw.lineHeight >> 1), 20);
				g.setClip(0, 0, 240, 320);
				break;
			}
			case 64:
			case 65:
			case 66: {
				int height = 20 + dialogSteps * 15;
				if (height > panelHeight) {
					height = panelHeight;
				}

				game.menu.drawPanelFrame(g, 100 + (panelHeight - height >> 1), 240, height);
				g.setClip(10, 100 + (panelHeight - height >> 1) + 10, 220, height - 20);
				ScrollText.drawOutlined(label, 31829, 16777215, 120, 110, 17);
				int top = 110 + (Draw.lineHeight + 10);
				canvas.drawBlock(120, top, null, 0, 17, false);
				g.setClip(0, 0, 240, 320);
				break;
			}
			case 101:
			case 102:
			case 104:
			case 105:
			case 114: {
				// These result dialogs skip the animation and are always drawn at full
				// panelHeight, centred on y = 160.
				int height = panelHeight;
				game.menu.drawPanelFrame(g, 160 - (height >> 1), 240, height);
				int top = 160 - (height >> 1);
				top += 20;
				canvas.draw(120, top, 17, false, false);
				break;
			}
			case 103:
			case 106:
			case 108:
			case 109:
			case 110:
			case 111:
			case 112:
			case 113:
			case 115:
			case 116: {
				int height = panelHeight;
				// (height - 10 + 26) >> 1 equals (height + 16) / 2. This leaves room below the
				// panel for the soft key row at keyY.
				game.menu.drawPanelFrame(g, 160 - (height - 10 + 26 >> 1), 240, height);
				boolean atEnd = canvas.isAtEnd();
				int keyY = 160 - (height - 10 + 26 >> 1) + height - 10;
				// The left soft key only shows once the whole text has been read.
				if (atEnd) {
					MenuScene.drawToggle(g, 70, keyY, 1, false);
				}

				MenuScene.drawToggle(g, 170, keyY, 2, false);
				int top = 160 - (height - 10 + 26 >> 1);
				top += 20;
				canvas.draw(120, top, 17, false, false);
				break;
			}
			case 107:
				paintBottom(g);
				break;
			default:
				break;
		}

		if (dirty) {
			// dialogSteps is left to grow past the panel size, since the height is clamped when it
			// is drawn.
			++dialogSteps;
			// After more than 20 growth frames, popups 57 and 58 reset to the step count that just
			// fills the panel. For example, panelHeight 200 gives 12, which is 20 + 180. Clearing
			// dirty then makes them start shrinking on the next frame.
			if ((dialogId == 57 || dialogId == 58) && dialogSteps > 20) {
				dialogSteps = (this.panelHeight - 20) / 15;
				dirty = false;
				return;
			}
		} else {
			// The shrink is counted down here, and the close branch runs once this goes below
			// zero.
			--dialogSteps;
		}
	}

    private void drawItemList(Graphics g) {
        // The panel grows 15 px per line from a 20 px base and is capped at panelHeight. For
        // example, 4 lines give 80 px; with panelHeight 60 the width stays 60.
        int width = (20 + (15 * this.dialogSteps) > this.panelHeight ? this.panelHeight : 20 + (15 * this.dialogSteps)) + 0;
        // This centres the growing panel inside a panelHeight tall band that starts at y 100. For
        // example, panelHeight 200 and width 80 give a top of 60 + 100 = 160.
        this.game.menu.drawPanelFrame(g, ((this.panelHeight - width) >> 1) + 100, 240, width);
        // The clip is inset 10 px on each side of the panel. Rows that have not yet been revealed
        // by the growing panel are hidden.
        g.setClip(10, ((this.panelHeight - width) >> 1) + 100 + 10, 220, width - 20);
        int startY = 100 + 0 + 10;
        g.setColor(13456384);
        if (dialogId == 1) {
            ScrollText.drawOutlined(this.game.menu.strings.getLine(41), 31829, 16777215, 240 >> 1, startY, 17);
            startY = Draw.lineHeight + startY;
        } else if (this.xPositions == null) {
            g.drawString(this.game.menu.strings.getLine(43), 240 >> 1, startY, 17);
            // The full 240 x 320 clip must be restored before the early return, or every later
            // draw this frame would stay clipped to the panel.
            g.setClip(0, 0, 240, 320);
            return;
        }
        g.drawString(this.game.menu.strings.getLine(44), 240 >> 1, startY, 17);
        int listTop = startY + Draw.lineHeight;
        // xPositions and yPositions are read as pairs by index, so yPositions must be at least as
        // long as xPositions.
        int length = this.xPositions.length;
        for (int i = 0; i < length; i++) {
            // Rows are 30 px apart. The icon's right edge sits at x 114, vertically centred, and
            // the count text starts at x 116, giving a 2 px gap.
            g.drawImage(Effect.getIcon(this.xPositions[i], -1, 100), 114, (i * 30) + listTop + 15, 2 | 8);
            g.drawString("X" + this.yPositions[i], 116, (i * 30) + listTop + 7, 4 | 16);
        }
        g.setClip(0, 0, 240, 320);
    }

    private void drawButton(Graphics g, String str, int x, int y, boolean flag) {
        int labelWidth = Draw.font.stringWidth(str);
        g.setColor(0);
        if (flag) {
            int buttonY = 286;
            Image icon;
            Image frame;
            // Short labels use the small button frame, longer ones the wide frame
            if (labelWidth == Draw.font.stringWidth("是")) {
                // scrollOffset cycles 0..3, so the alternate icon shows on one call in four.
                icon = this.scrollOffset == 3 ? ImageBank.get(93).frame(5) : ImageBank.get(93).frame(4);
                frame = ImageBank.get(93).frame(2);
            } else {
                icon = this.scrollOffset == 3 ? ImageBank.get(93).frame(7) : ImageBank.get(93).frame(6);
                frame = ImageBank.get(93).frame(3);
            }
            g.drawImage(frame, x, buttonY, 0 | 1 | 2);
            g.drawImage(icon, x, buttonY, 0 | 1 | 2);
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
        g.drawImage(ImageBank.get(93).image, x, 286, 0 | 1 | 2);
    }

    private void drawActionBar(Graphics g) {
        int offsetFrame = 0;
        // height equals panelHeight, so the centring offset is 0 and the panel top is always 75.
        int height = this.panelHeight;
        this.game.menu.drawPanelFrame(g, ((this.panelHeight - height) >> 1) + 75, 240, height);
        g.setColor(13456384);
        if (isStateKey(50) && this.menuState == 4) {
            g.drawString(this.game.menu.strings.getLine(46), 120, 85, 17);
        } else {
            g.drawString(this.game.menu.strings.getLine(45), 120, 85, 17);
        }
        int startY = 85 + (Draw.lineHeight + 30);
        switch (this.menuState) {
            case 1:
                // The hint is highlighted on one tick in four (blinkTick % 4 == 3). Only on that
                // tick is frame offset 0 used.
                boolean highlight = this.blinkTick % 4 == 3;
                offsetFrame = highlight ? 0 : 1;
                this.game.menu.drawKeyHint(g, 120, startY, this.combo, highlight, offsetFrame, 0);
                break;
            case 2:
                if (this.player.isCharged()) {
                    this.game.menu.drawKeyHint(g, 120, startY + 5, this.combo, false, 1, 0);
                    // When charged, the marker above the hint is drawn on three ticks out of four,
                    // so it blinks.
                    if (this.blinkTick % 4 != 3) {
                        ImageBank.get(31).frame(82);
                        g.drawImage(ImageBank.get(31).image, 120, startY - 13, 1 | 32);
                        break;
                    }
                } else {
                    // Java's % keeps the sign of the left operand, so (blinkTick - 10) % 4 is
                    // negative or zero until blinkTick reaches 10. The first highlight therefore
                    // comes at tick 13, and it repeats every fourth tick after that.
                    boolean highlighted = (this.blinkTick - 10) % 4 == 3;
                    // The non-highlighted frame is shown until blinkTick passes 10.
                    offsetFrame = this.blinkTick > 10 ? 0 : 1;
                    this.game.menu.drawKeyHint(g, 120, startY + 5, this.combo, highlighted, offsetFrame, 2);
                    break;
                }
                break;
            case 4:
                for (int i = 0; i < this.itemTotal; i++) {
                    int startOffset = 15;
                    if (this.itemTotal % 2 > 0) {
                        startOffset = 0;
                    }
                    // Hints are spaced 30 px apart and centred on x 120. An even count is shifted
                    // by 15 px. For example, 3 items land at 90, 120 and 150, and 2 items land at
                    // 105 and 135.
                    this.game.menu.drawKeyHint(g, (i - (this.itemTotal / 2)) * 30 + 120 + startOffset, startY, this.combo, this.blinkTick % 4 == 3, this.blinkTick % 4 == 3 ? 0 : 1, 0);
                }
                break;
            default:
                break;
        }
        // One tick per draw; blinkTick drives all blink timing in this bar.
        this.blinkTick++;
    }

    private void drawTabs(Graphics g, int x, int y, boolean left, boolean right) {
        drawArrows(g, 50, y, true, true, this.selection);
    }

    /**
     * Arrows are placed x px either side of the screen centre 120. toggle 0 highlights the left
     * arrow; any positive toggle highlights the right one.
     */
    public final void drawArrows(Graphics g, int x, int y, boolean left, boolean right, int toggle) {
        if (left) {
            MenuScene.drawToggle(g, 120 - x, y, 1, toggle == 0);
        }
        if (right) {
            MenuScene.drawToggle(g, x + 120, y, 2, toggle > 0);
        }
    }

    /** True when key is the key that the key-hint dialog (31) asks for. */
    private boolean isStateKey(int key) {
        return keyChar == key;
    }

    /**
     * The asked-for key was used: the latch is cleared and the key-hint dialog closes the way the
     * other dialogs do.
     */
    private void resetStateKey() {
        keyChar = 268435455;
        this.dialogSteps = (this.panelHeight - 20) / 15;
        this.dirty = false;
    }

    /**
     * Does nothing unless a dialog is active and still open (dirty). dialogId is used here as
     * the dialog kind and picks which keys are handled. Closing a panel sets dirty to false.
     */
    public final void handleDialogKeys() {
        if (!dialogOpen) {
            return;
        }
        if (this.dirty) {
            // Keys are ignored until the dialog panel has fully opened
            if (20 + (15 * this.dialogSteps) >= this.panelHeight) {
                switch (dialogId) {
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
                                this.dialogSteps = (this.panelHeight - 20) / 15;
                                this.dirty = false;
                                // Listed items are added to the player only when the dialog is
                                // confirmed. A null list grants nothing.
                                if (this.xPositions != null) {
                                    for (int i = 0; i < this.xPositions.length; i++) {
                                        this.player.addItem(this.xPositions[i], this.yPositions[i]);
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
                                this.dialogSteps = (this.panelHeight - 20) / 15;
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
                                dialogOpen = false;
                                this.game.resetSub();
                                Flags.values[1] = 2;
                                GameScreen.resetKeys();
                                break;
                            case -6:
                            case -5:
                            case 53:
                                dialogOpen = false;
                                this.game.resetSub();
                                Flags.values[1] = this.selection;
                                GameScreen.resetKeys();
                                switch (dialogId) {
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
                                this.dialogSteps = (this.panelHeight - 20) / 15;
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
                                if (dialogId != 33 || this.dialogSteps >= 20) {
                                    this.dialogSteps = (this.panelHeight - 20) / 15;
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
                                this.dialogSteps = (this.panelHeight - 20) / 15;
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
                                    // An air attack needs a fresh press and doubleJumpUsed false.
                                    // With airStep above 0 it gives a small lift of -16 and marks
                                    // an air attack; otherwise vertical speed is zeroed and
                                    // checkedOut is set.
                                    if ((Draw.pressedKey == -1 || Draw.pressedKey == 50 || Draw.pressedKey == 49 || Draw.pressedKey == 51) && !this.player.doubleJumpUsed) {
                                        this.player.setState(4);
                                        this.doubleJumpFromRest = false;
                                        if (this.player.getAirStep() > 0) {
                                            this.player.setSpeedY(-16);
                                            this.player.setAirAttack(true);
                                        } else {
                                            this.player.setSpeedY(0);
                                            this.doubleJumpFromRest = true;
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
                                } else if (this.player.isWeapon(1) && !this.player.airActionUsed && !this.player.wallContact && this.player.getAirStep() >= 0 && this.player.getAirStep() < 4 && (hasKey(49) || hasKey(51))) {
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
                                if (this.player.dashing) {
                                    if (this.player.getFacing() == 2) {
                                        if (hasKey(51)) {
                                            this.player.setSpeedX(5);
                                            break;
                                        } else {
                                            this.player.dashing = false;
                                            this.player.getAnimation().setFrame(2);
                                            break;
                                        }
                                    } else if (hasKey(49)) {
                                        this.player.setSpeedX(-5);
                                        break;
                                    } else {
                                        this.player.dashing = false;
                                        this.player.getAnimation().setFrame(2);
                                        break;
                                    }
                                }
                                break;
                            case 11:
                                // State 11 reaches the combo check only with airActionUsed set and while
                                // the tile below is not an action tile.
                                if (!this.player.airActionUsed || isActionKey(tileIndexBelow(this.player, 0, 0))) {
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
                                this.dialogSteps = (this.panelHeight - 20) / 15;
                                this.dirty = false;
                                // For kind 51, confirming the first choice adds -1 of the item at
                                // the menu's selected index.
                                if (this.selection <= 0 && dialogId == 51) {
                                    this.player.addItem(this.player.itemAt(this.game.menu.selectedSlot()), -1);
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
                                this.dialogSteps = -1;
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
                                this.dialogSteps = -1;
                                this.dirty = false;
                                GameScreen.resetKeys();
                                break;
                            case -6:
                                if (this.canvas.isAtEnd()) {
                                    this.selection = 0;
                                    this.dialogSteps = -1;
                                    this.dirty = false;
                                    GameScreen.resetKeys();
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
                            this.dialogSteps = -1;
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

    static {
        // The row index matches the NPC index used in paintArrows, which reads only the x value.
        playerPos = new int[][]{
                {0, 0},
                {370, 256},
                {50, 296},
                {480, 296},
                {190, 224},
                {750, 224},
                {260, 224},
                {440, 256},
                {860, 296},
                {650, 296},
                {240, 296},
                {530, 224},
                {400, 296},
                {1030, 296},
                {0, 0},
        };
    }

    public final void startEffect(int effectId, int effectX, int effectY) {
        this.effectId = effectId;
        this.effectX = effectX;
        this.effectY = effectY;
        // Resetting the tick replays the effect from its first frame.
        effectTick = 0;
    }

    private boolean isPendingEvent(int event) {
        if (pendingEvent == event) {
            return true;
        }
        return false;
    }

    private void clearPendingEvent() {
        // The pending event is cleared before the game refresh.
        pendingEvent = 268435455; // no pending event
        game.resetKeys();
    }

    // Text 처리
    public final void setText(String text, int slotId) {
        // Stops the music for slots 101..103, 106, 110, 112, 113, 115 and 116.
        if ((slotId > 100 && slotId < 104) || slotId == 106 || (slotId > 109 && slotId < 117 && slotId != 111 && slotId != 114)) {
            GameScreen.stopBgm();
        }

        dialogOpen = true;
        dialogSteps = 0;
        dirty = true;
        selection = 0;
        if (slotId == 101) {
            // Saves the previous dialogId before line 145 overwrites it; moving this below that
            // line would store 101 instead.
            paymentId = dialogId;
            game.payOrder();
        }

        dialogId = slotId;

        // 메시지 수신후 필요한만큼 자르고 팝업 크기를 계산한다.
        canvas.setText(text);
        canvas.setColors(13456384, 33184);
        canvas.setSeparator('=');
        switch (slotId) {
            case 101:
            case 102:
            case 103:
            case 104:
            case 105:
            case 114:
                canvas.reflow(220, 120, '|');
                // The height grows with the wrapped line count and is capped at 160. With a
                // 16-pixel line height, 8 lines give 40 + 128 = 168, clamped to 160.
                panelHeight = 40 + Draw.lineHeight * canvas.lineCount;

                if (panelHeight > 160) {
                    panelHeight = 160;
                }
                break;
            case 106:
            case 108:
            case 109:
            case 110:
            case 112:
            case 113:
            case 115:
            case 116:
                canvas.reflow(220, 94, '|');
                panelHeight = 50 + Draw.lineHeight * canvas.lineCount;

                // This is true once panelHeight exceeds 144, which caps the panel at 144 so it
                // plus 16 more stays within 160.
                if (panelHeight - 10 + 26 > 160) {
                    panelHeight = 160 - 16;
                }
                break;
            // This slot sets no panelHeight and keeps whatever the previous slot left.
            case 107:
                showMessage("1202011");
                canvas.reflow(220, 68, '|');
                canvas.setVisibleLines(2);
                canvas.setCharDelay(1);
                break;
            // The text is rebuilt as first part, name, second part, joined by the '=' separator.
            // The name is missingItem's, so setMissingItem() must be called before this slot shows.
            case 111:
            {
                String[] s = ScrollText.splitPipes(text, '|');
                canvas.setText(s[0] + "=" + Effect.nameOf(missingItem) +
                        "=" + s[1]);
                canvas.reflow(220, 94, '|');
                panelHeight = 50 + Draw.lineHeight * canvas.lineCount;

                if (panelHeight - 10 + 26 > 160) {
                    panelHeight = 160 - 16;
                }
            }
        }
    }
    public final void showDialog(String text, int slotId) { setText(text, slotId); }

    public static boolean isMenuScreen() {
        // The same 101..116 range that setText handles counts as a menu screen.
        if ((dialogId < 101) || (dialogId > 116)) {
            return false;
        }
        return true;
    }

    private void back() {
        setDimmed(true);
        setText(getSlotName(114), 114);
    }

    public final void setMissingItem(int x) {
        missingItem = x;
    }

    public final String getSlotName(int pos) {
        // Slot 101 maps to messages[0]; any id outside the table gives null.
        pos -= 101;

        if (pos < 0) {
            return null;
        }
        if (pos >= messages.length) {
            return null;
        }
        return messages[pos];
    }
    public final String getMessage(int pos) { return getSlotName(pos); }

    private void startGame() {
        player.addHp(player.maxHp());
        player.addMp(player.maxMp());
        player.setPosition(player.posX(), player.posY());

        // The start animation depends on whether the tile under the hero is passable.
        if (isPassableKind(tileIndexBelow(player, 0, 0))) {
            player.setAnimation(1);
        } else {
            player.setAnimation(3);
        }

        player.visible = true;
        player.setDirection(0);

        defeatHandled = false;
        // The state is requested first and then applied at once, so the game leaves the start
        // state this frame.
        requestState(1);
        applyPendingState();
    }

    public final boolean isFlagSet(byte idx) {
        if (((flagBits >> idx * 4) & 0x01) > 0) {
            return true;
        }
        return false;
    }

    /**
     * Each index owns 4 bits of flagBits: bit idx*4 is the flag and the next 3 bits hold a small
     * field, so idx must stay within 0..7 to fit a 32-bit int. Index 2 uses bit 8 and bits 9..11.
     */
    private void setFlag(byte idx) {
        flagBits |= 0x01 << (idx * 4);
    }

    private int getField(byte idx) {
        int shift = idx * 4 + 1;
        return (flagBits >> shift) & 0x07;
    }

    /**
     * The value is masked to 3 bits (0..7) and ORed into place, so bits only ever get added here.
     */
    private void setField(byte idx, int val) {
        int shift = idx * 4 + 1;
        flagBits |= (val & 0x07) << shift;
    }

    public final void advanceField(byte idx, int field) {
        int val = getField((byte) 0);

        setField((byte) 0, val + 1);
    }

    public final void commitFlags() {
        // Stored under the same key and slot that loadFlags reads; change both together.
        Draw.storeValue(flagBits, 28276/*(short) 0x6e74 "nt"*/, 0);
        Draw.commit();
    }

    public final void loadFlags() {
        flagBits = Draw.loadValue(28276/*(short) 0x6e74 "nt"*/, 0);
    }

    public final void setOverlay(int x, int y) {
        overlayOn = true;
        attempt = 0;
        overlayX = x;
        overlayY = y;
    }

    private static void drawImageClipped(Graphics g, Image img, int drawX, int drawY, int srcX, int srcY, int w, int h, int anchor) {
        if (img == null) {
            return;
        }
        int[] clip = {g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight()};
        int ax = 0;
        int ay = 0;

        // Anchors are MIDP Graphics bit sums, e.g. 3 = HCENTER|VCENTER and 40 = RIGHT|BOTTOM. Any
        // other value, including 20 (TOP|LEFT), gives no offset.
        switch (anchor) {
            case 3: {
                ax = w / 2;
                ay = h / 2;
                break;
            }
            case 6: {
                ay = h / 2;
                break;
            }
            case 10: {
                ax = w;
                ay = h / 2;
                break;
            }
            case 17: {
                ax = w / 2;
                break;
            }
            case 24: {
                ax = w;
                break;
            }
            case 33: {
                ax = w / 2;
                ay = h;
                break;
            }
            case 36: {
                ay = h;
                break;
            }
            case 40: {
                ax = w;
                ay = h;
                break;
            }
        }
        // The clip limits drawing to one w by h frame. The sheet is shifted left by srcX so that
        // frame falls inside it, and the caller's clip is restored afterwards.
        g.setClip(drawX - ax, drawY - ay, w, h);
        g.drawImage(img, drawX - srcX - ax, drawY - ay, 20);
        g.setClip(clip[0], clip[1], clip[2], clip[3]);
    }

    public static void drawAlignedImage(Image img, int destX, int destY, int srcX, int srcY, int w, int h, int anchor, int pal) {
        int[] clip = {Draw.screen.getClipX(), Draw.screen.getClipY(), Draw.screen.getClipWidth(), Draw.screen.getClipHeight()};
        int ax = 0;
        int ay = 0;

        switch (anchor) {
            case 3: {
                ax = w / 2;
                ay = h / 2;
                break;
            }
            case 6: {
                ay = h / 2;
                break;
            }
            case 10: {
                ax = w;
                ay = h / 2;
                break;
            }
            case 17: {
                ax = w / 2;
                break;
            }
            case 24: {
                ax = w;
                break;
            }
            case 33: {
                ax = w / 2;
                ay = h;
                break;
            }
            case 36: {
                ay = h;
                break;
            }
            case 40: {
                ax = w;
                ay = h;
                break;
            }
        }
        // Same anchor handling as drawImageClipped, but the sheet is shifted up by srcY, so frames
        // are picked from vertical strips.
        Draw.screen.setClip(destX - ax, destY - ay, w, h);
        Draw.draw(img, destX - ax, destY - srcY - ay, 20, pal);
        Draw.screen.setClip(clip[0], clip[1], clip[2], clip[3]);
    }
    public static void drawRegionTransformed(Image img, int destX, int destY, int srcX, int srcY, int w, int h, int anchor, int pal) {
        drawAlignedImage(img, destX, destY, srcX, srcY, w, h, anchor, pal);
    }

    private void updateUnits() {
        if (critters != null) {
            for (int i = 0; i < critters.length; i++) {
                if (critters[i] != null) {
                    critters[i].setPosition(0, 0);
                }
            }
        }
    }

    public final void paintTop(Graphics g) {
        game.menu.drawBackground(g);
        int x = 30;
        int y = 80;

        canvas.animateIn(x, y);
        game.menu.drawSoftKey(g, 11, false);
    }

    public final void paintBottom(Graphics g) {
        background.update();

        MenuScene.drawBottomBar(g, 0, 252, 240, 68);
        canvas.drawFooter(10, 252);
        MenuScene.drawHint(g, 120, 252, 3);
        game.menu.drawNextArrow(g);
    }

    private void paintHud(Graphics g, int cx, int cy) {
        ImageBank.sprite(94).setFrame(35);
        g.drawImage(ImageBank.sprite(94).image, 0, 15, 20);
        ImageBank.sprite(94).setFrame(53);
        g.drawImage(ImageBank.sprite(94).image, 5, 23, 20);
        ImageBank.sprite(94).setFrame(49);
        g.drawImage(ImageBank.sprite(94).image, 50, 28, 20);
        MenuScene.resources.setFrame(150);
        g.drawImage(MenuScene.resources.image, 50, 37, 20);
        ImageBank.sprite(94).setFrame(51);
        g.drawImage(ImageBank.sprite(94).image, 57, 22, 20);

        ImageBank.sprite(94).setFrame(52);
        Image digitImg = ImageBank.sprite(94).image;
        int drawCount = 1;
        int destX = 70;
        int destY = 22;
        int value = player.gold();
        // The digit image is a strip of ten equal glyphs, 0 to 9. Gold must be non-negative,
        // because a '-' character would make parseInt throw.
        int digitWidth = digitImg.getWidth() / 10; // 10digits
        int digitHeight = digitImg.getHeight();
        String keyText = String.valueOf(value);

        for (int i = 0, n = keyText.length(); i < n; ++i) {
            Draw.draw(digitImg, destX + i * digitWidth,
                    destY, Integer.parseInt(keyText.substring(i, i + drawCount)) * digitWidth,
                    0, digitWidth, digitHeight);
        }

        // hp 변화가 있을때 조정
        if (countingDown) {
            // HP moves toward choiceCount by 10 per frame and the last step lands exactly. Going
            // from 30 to 55 takes +10, +10, +5. A target below current HP is reached in one
            // negative step.
            if (healTarget - player.hp() > 10) {
                player.addHp(10);
            } else {
                player.addHp(healTarget - player.hp());
                countingDown = false;
            }
        }

        // mp 변화가 있을때 조정
        if (attackPending) {
            // MP moves toward attackLimit the same way, 5 per frame.
            if (attackLimit - player.mp() > 5) {
                player.addMp(5);
            } else {
                player.addMp(attackLimit - player.mp());
                attackPending = false;
            }
        }

        // HP Bar
        int lenPerStep = (70 * (player.maxHp() - player.hp())) / player.maxHp();
        int temp = (70 * (player.maxHp() - healTarget)) / player.maxHp();
        int nx;
        // Four rows, each ending one pixel further left, give a slanted right edge; the last row
        // moves one extra pixel. The left end is clamped to x=53.
        for (int i = 0; i < 4 && lenPerStep > 0; ++i) {
            if (i < 3) {
                nx = 123 - i - lenPerStep;
            } else {
                nx = 123 - i - 1 - lenPerStep;
            }

            g.setColor(0x32051E);
            g.drawLine(nx < 53 ? (53) : nx, 31 + i, nx + lenPerStep - 1, 31 + i);

            // 회복 표현
            if (countingDown && (lenPerStep - temp) > 0) {
                if ((blinkPhase % 2) <= 0) {
                    g.setColor(0xFF9454);
                    g.drawLine(nx < 53 ? (53) : nx, 31 + i, nx + lenPerStep - temp - 1, 31 + i);
                }
            }
        }

        // The marker sits 5 px left of the HP end of the bar.
        nx = 53 + 70 * player.hp() / player.maxHp() - 5;
        int drawY = 33;
        final int SYMBOL_HCENTER = 3;

        if (countingDown) {
            ImageBank.sprite(94).setFrame(48);

            // blinkPhase cycles 0..3: phases 2 and 3 draw the plain marker and phases 0 and 1 the
            // Draw.draw variant.
            if ((blinkPhase / 2) > 0) {
                g.drawImage(ImageBank.sprite(94).image, nx, drawY, SYMBOL_HCENTER);

            } else {
                Draw.draw(ImageBank.sprite(94).image, nx + 3,
                        drawY - 4, SYMBOL_HCENTER, 5);
            }

            blinkPhase++;
            blinkPhase %= 4;
        }

        // MP Bar. all : 63, offset : 53
        lenPerStep = (63 * (player.maxMp() - player.mp())) / player.maxMp();
        temp = (63 * (player.maxMp() - attackLimit)) / player.maxMp();

        for (int i = 0; i < 4 && lenPerStep > 0; ++i) {
            if (i < 3) {
                nx = 53 + 63 - i - lenPerStep;
            } else {
                nx = 53 + 63 - i - 1 - lenPerStep;
            }

            g.setColor(0x0B2A32);
            g.drawLine(nx < 53 ? (53) : nx, 40 + i, nx + lenPerStep - 1, 40 + i);

            if (attackPending && (lenPerStep - temp) > 0) {
                if ((attackTimer % 2) <= 0) {
                    g.setColor(0x1AB58B);
                    g.drawLine(nx < 53 ? (53) : nx, 40 + i, nx + lenPerStep - temp - 1, 40 + i);
                }
            }
        }

        nx = 53 + 63 * player.mp() / player.maxMp() - 5;
        drawY = 42;

        if (attackPending) {
            ImageBank.sprite(94).setFrame(48);

            if ((attackTimer / 2) > 0) {
                g.drawImage(ImageBank.sprite(94).image, nx, drawY, SYMBOL_HCENTER);

            } else {
                Draw.draw(ImageBank.sprite(94).image, nx + 3,
                        drawY - 4, SYMBOL_HCENTER, 5);
            }

            attackTimer++;
            attackTimer %= 4;
        }

        // Frame 54 shows for a single frame each time delay reaches frameLimit, then the next wait
        // is a new random count between 24 and 40. frameLimit starts at 0, so it shows on the
        // first frame.
        if (delay == frameLimit) {
            ImageBank.sprite(94).setFrame(54);
            g.drawImage(ImageBank.sprite(94).image, 13, 32, 20);
            frameLimit = Draw.random(24, 40);
            delay = 0;
        } else {
            delay++;
        }
    }

    private void paintBattleMenu(Graphics g, int px, int py) {
        g.setColor(0xF6FF00);
        g.drawLine(46, 286, 194, 286);
        g.drawLine(46, 319, 194, 319);
        ImageBank.sprite(94).setFrame(34);
        g.drawImage(ImageBank.sprite(94).image, 38, 320, 36);
        Draw.draw(ImageBank.sprite(94).image, 202, 320, 40, 2);
        ImageBank.sprite(94).setFrame(32);
        g.drawImage(ImageBank.sprite(94).image, 36, 284, 20);
        Draw.draw(ImageBank.sprite(94).image, 204, 284, 24, 2);
        ImageBank.sprite(94).setFrame(33);
        g.drawImage(ImageBank.sprite(94).image, 165, 284, 17);

        for (int i = 0; i < 4; i++) {
            ImageBank.sprite(94).setFrame(36 + (player.weaponType() << 2) + i);
            // Slots past the weapon's count are greyed. Slot 0 is also greyed while charged unless
            // the special item is held.
            if (i > player.weaponCounts()[player.weaponType()] - 1) {
                g.drawImage(MenuScene.toGray(ImageBank.sprite(94).image), 41 + i * 30, 289, 20);
            } else if (i == 0 && player.isCharged(0) &&
                    !hasSpecialItem
                            ()) {
                g.drawImage(MenuScene.toGray(ImageBank.sprite(94).image), 41 + i * 30, 289, 20);
            } else {
                g.drawImage(ImageBank.sprite(94).image, 41 + i * 30, 289, 20);
            }

            // While charged, the third slot shows icon frame 5 instead of its own number.
            if (player.isCharged(0) && i == 2) {
                ImageBank.sprite(94).setFrame(5);
            } else {
                ImageBank.sprite(94).setFrame(i);
            }

            g.drawImage(ImageBank.sprite(94).image, 41 + i * 30, 289, 20);
        }

        ImageBank.sprite(94).setFrame(11 + player.weaponType());
        g.drawImage(ImageBank.sprite(94).image, 199, 289, 24);
        ImageBank.sprite(94).setFrame(4);
        g.drawImage(ImageBank.sprite(94).image, 199, 289, 24);
    }

    private void paintUnitBars(Graphics g, int regionX, int regionY) {
        if (!hasHighlights) {
            return;
        }
        if (highlightIds == null) {
            return;
        }
        if (((bossActive) && (boss == null)) || (!bossActive && enemies == null))
            return;
        int bx;
        int by;
        for (int i = 0; i < highlightIds.length; i++) {
            if (highlightIds[i] < 0) {
                continue;
            }
            if (!bossActive) {
                if (enemies[highlightIds[i]] == null) {
                    continue;
                }
                // Status 5 starts flashing that unit's bar, once per slot, with its timer at 0.
                if (enemies[highlightIds[i]].hasState(5)) {
                    // start flashing the bar of a unit that got this status
                    if (hasHighlights && highlightIds != null && highlightFlash != null && highlightTimers != null
                            && !highlightFlash[i]) {
                        highlightFlash[i] = true;
                        highlightTimers[i] = 0;
                    }
                }
            }
            // highlightFlash and highlightTimers are created together with highlightIds in
            // addHighlight, so they are set whenever the line 602 check passes.
            if (highlightFlash[i]) {
                highlightTimers[i]++;
                // From tick 4, even ticks skip drawing so the bar flickers, and on tick 12 the
                // slot is freed.
                if (highlightTimers[i] % 2 == 0 && highlightTimers[i] > 3) {
                    if (highlightTimers[i] == 12) {
                        highlightIds[i] = -1;
                        highlightFlash[i] = false;
                    }
                    continue;
                }
            }
            Image img = null;
            if (bossActive) {
                img = ImageBank.sprite(94).
                        setFrame(6 + stage - 1);
            } else {
                img = ImageBank.sprite(94).
                        setFrame(14 + enemies[highlightIds[i]].getKind() - 1);
            }
            if (img == null) {
                continue;
            }
            bx = 240 - img.getWidth() - 3;
            by = 15 + i * 25 + (img.getHeight() >> 1) - 3;
            g.drawImage(img, 240, 15 + i * 25, 24);

            ImageBank.sprite(94).setFrame(50);
            Draw.draw(ImageBank.sprite(94).image, bx, by, 24, 2);

            if (highlightFlash[i] && highlightTimers[i] % 2 > 0) {
                ImageBank.sprite(94).setFrame(31);
                g.drawImage(ImageBank.sprite(94).image,
                        240 - (img.getWidth() >> 1),
                        15 + i * 25 + (img.getHeight() >> 1), 3);
            }
            int sx = bx - 2 - 49;
            int sy = by + 2;

            g.setColor(0x32051E);
            int bufLen;
            if (bossActive) {
                bufLen = 49 * (boss.maxHp() - boss.hp()) / boss.maxHp();
            } else {
                bufLen = 49 * (enemies[highlightIds[i]].maxHp() - enemies[highlightIds[i]].hp()) / enemies[highlightIds[i]].maxHp();
            }
            // The damage overlay is 49 px across three rows, each moved 2 px right. Its right end
            // is clamped to just left of the portrait.
            for (int j = 0; j < 3 && bufLen > 0; ++j) {
                int dx = sx + (j << 1);
                g.drawLine(dx, sy + j, dx + bufLen > (bx - 2) ? (bx - 2 - 1) : (dx + bufLen - 1), sy + j);
            }
        }

        // After 50 painted frames without a new highlight, all bars are cleared.
        highlightAge++;
        if (highlightAge > 50) {
            clearHighlights();
        }
    }

    /**
     * There are two slots. A repeated id is ignored, and when both slots are taken the new id is
     * dropped without resetting highlightAge.
     */
    private void addHighlight(int enemyId) {
        if (enemyId < 0) {
            return;
        }
        if (highlightIds == null) {
            highlightIds = new int[2];
            highlightFlash = new boolean[2];
            highlightTimers = new int[2];
            clearHighlights();
        }
        for (int i = 0; i < highlightIds.length; i++) {
            if (highlightIds[i] == enemyId) {
                return;
            }
        }
        boolean temp = false;
        for (int i = 0; i < highlightIds.length; i++) {
            if (highlightIds[i] < 0) {
                temp = true;
                highlightIds[i] = enemyId;
                break;
            }
        }
        if (!temp) {
            return;
        }
        hasHighlights = true;
        highlightAge = 0;
    }
    private void onAttackLanded(int enemyId) {
        addHighlight(enemyId);
    }

    private void clearHighlights() {
        if (highlightIds == null) {
            return;
        }
        hasHighlights = false;
        for (int i = 0; i < highlightIds.length; i++) {
            highlightIds[i] = -1;
        }
        for (int i = 0; i < highlightFlash.length; i++) {
            highlightFlash[i] = false;
        }
    }

    private void pushRecent(int event) {
        // Zero marks an empty slot, so only positive events are kept.
        if (event <= 0) {
            return;
        }
        if (messageIds == null) {
            messageIds = new int[2];
            clearRecent();
        }
        logActive = true;
        messageAge = 0;
        // Entries shift toward index 0, so the newest is last and the oldest is dropped.
        for (int i = 0; i < (messageIds.length - 1); i++) {
            messageIds[i] = messageIds[i + 1];
        }
        messageIds[messageIds.length - 1] = event;
    }

    private void clearRecent() {
        if (messageIds == null) {
            return;
        }
        logActive = false;
        for (int i = 0; i < messageIds.length; i++) {
            messageIds[i] = 0;
        }
    }

    private void paintSkillList(Graphics g, int px, int py) {
        if (battleLog == null) {
            return;
        }
        if (battleLog.getIndex() < 0) {
            return;
        }
        if (battleLog.getKind() == 3 || battleLog.getKind() == 0) {
            return;
        }
        int count = battleLog.getEntries().length;
        if (count == 1 && battleLog.getEntries()[0].getItemId() == 0) {
            return;
        }
        Image skillImg;
        // Rows keep their index spacing of 25 px from y=70, so skipped entries leave gaps.
        for (int i = 0; i < count; i++) {
            if (battleLog.getEntries()[i].getItemId() == 0) {
                continue;
            }
            skillImg = Effect.imageOf(battleLog.getEntries()[i].getItemId(), -1, 100);
            if (skillImg != null) {
                g.setColor(0);
                g.drawImage(skillImg, 0, 70 + i * 25, 20);
                int need = battleLog.getCosts()[i];
                int have = player.countOf(battleLog.getEntries()[i].getItemId());
                int drawX = 0 + skillImg.getWidth() + 5;
                int drawY = 70 + i * 25 + ((skillImg.getHeight() - Draw.lineHeight) >> 1);
                int outlineColor = 0x00FFFFFF;
                int textColor = 0x00FF0000;
                StringBuffer sb = new StringBuffer();
                // The count shown is capped at the cost, so it reads "need / need" once enough
                // items are held.
                String s = sb.append(have > need ? need : have).append(" / ").append(need).toString();

                ScrollText.drawOutlined(s, outlineColor, textColor,
                        drawX, drawY, 20);
            }
        }
    }

    private void paintArrows(Graphics g) {
        if (stage != 0) {
            return;
        }
        if (hitCounts == null) {
            return;
        }
        if (npcs == null) {
            return;
        }
        // If no NPC qualifies, the target equals the camera x and neither arrow is drawn.
        int targetX = map.getX();  // default current X
        int spriteId = 0;
        for (int i = 0; i < hitCounts.length; i++) {
            // The first NPC whose hit count is not 0, 1 or 3 chooses the arrow target; count 2
            // uses arrow frame 0 and other counts use frame 1. hitCounts must not be longer than
            // slotPositions.
            if (hitCounts[i] == 0 || hitCounts[i] == 1 || hitCounts[i] == 3 || npcs[i] == null) {
                continue;
            }
            targetX = playerPos[i][0];
            if (hitCounts[i] == 2) {
                spriteId = 0;
            } else {
                spriteId = 1;
            }
            break;
        }

        // score is used here as a 7-frame blink counter; arrows draw on 4 of every 7 frames.
        ++score;
        score %= 7;

        if (score > 3) {
            return;
        }
        if (targetX < map.getX()) {
            ImageBank.sprite(93).setFrame(0 + spriteId);

            g.drawImage(ImageBank.sprite(93).image, 0, 160, 36);
        } else if (targetX > (map.getX() + 240)) {
            ImageBank.sprite(93).setFrame(0 + spriteId);
            g.drawImage(ImageBank.sprite(93).image, 240, 160, 40);
        }
    }

    /**
     * Drops the icon in, then bobs it on a 20-tick cycle of ten phases lasting two ticks each.
     * Anchor 3 centres the image on the point.
     */
    private void drawAnimatedIcon(Graphics g) {
        int yPos = 130;

        if (animTick < 10) {
            if (animTick == 9) {
                yPos -= 5;
            } else {
                // Въезд сверху в первых кадрах
                yPos -= 137;
                // yPos = -7 + 5 * (0 + 1 + ... + (animTick - 1)). Tick 8 gives -7 + 140 = 133, and
                // tick 9 then settles at 125.
                for (int m = 0; m < animTick; m++) {
                    yPos += 5 * m;
                }
            }
        } else {
            // Phases 4 and 9 leave the icon at 130. At tick 10, -1 / 2 is 0 in Java, so the cycle
            // starts in phase 0.
            switch (((animTick - 11) / 2) % 10) {
                case 0:
                case 3:
                    yPos -= 1;
                    break;
                case 1:
                case 2:
                    yPos -= 2;
                    break;
                case 5:
                case 8:
                    yPos += 1;
                    break;
                case 6:
                case 7:
                    yPos += 2;
                    break;
            }
        }

        // Боковые спрайты
        if (animTick > 10) {
            MenuScene.resources.select(65);
            if (((animTick - 11) / 2) % 2 == 0) {
                Draw.drawTransformed(MenuScene.resources.image, 155, yPos + 10, 3, 3);
                g.drawImage(MenuScene.resources.image, 85, yPos - 10, 3);
            } else {
                Draw.drawTransformed(MenuScene.resources.image, 150, yPos + 5, 3, 3);
                g.drawImage(MenuScene.resources.image, 90, yPos - 5, 3);
            }
        }

        // Основной спрайт
        MenuScene.resources.select(64);
        g.drawImage(MenuScene.resources.image, 120, yPos, 3);

        animTick++;

        if (animTick < 31) return;

        // The prompt shows for 6 of every 10 ticks.
        if ((animTick - 31) % 10 < 6) {
            MenuScene.drawHint(g, 120, 213, 3);
        }

        // Wrapping by 20 keeps animTick in 31..50 so it cannot overflow. Because 20 is a multiple
        // of both the bob cycle and the blink period, neither animation jumps.
        animTick = 31 + ((animTick - 31) % 20);
    }

    public final void startTimer(int i, int j) {
        if (stage != 5 || colIndex != 4) return;
        if (busy) return;

        busy = true;
        bannerTick = 0;
        // For example, i = 2 and j = 30 store 150. The call is ignored unless stage is 5, column
        // is 4 and no run is already in progress.
        fontSize = i * 60 + j;
    }

    public final void pausePlay() {
        if (!busy || drawOverlay) return;

        drawOverlay = true;
        lastTimeMillis = System.currentTimeMillis();
        leftoverMillis = 0;
    }

    public final void resumePlay(boolean flag) {
        if (!busy || !drawOverlay) return;

        drawOverlay = false;

        // True ends the run outright. False keeps it running and puts a player not already in
        // state 9 into it, with vertical speed -6 and horizontal speed 5 signed by facing (facing
        // 1 is positive).
        if (flag) {
            runEnded = true;
            busy = false;
            bannerTick = 0;
            return;
        }

        if (!player.hasState(9)) {
            player.setState(9);
            player.setVelocityY(-6);
            player.setVelocityX(player.getFacing() == 1 ? 5 : -5);
        }
    }

    private void startHold() {
        if (!busy || !drawOverlay || holding) return;
        holding = true;
    }

    private void endHold() {
        if (!busy || !drawOverlay || !holding) return;
        holding = false;
    }

    private static void fillBackdrop(Graphics g, int x, int y, int width, int height) {
        g.setColor(0x231f41);
        g.fillRect(x, y, width, 112);
    }

    public final void startCounter() {
        if (stage != 5 || colIndex != 4) return;
        if (counterOn) return;

        counterOn = true;
        counterTick = 0;
    }

    /**
     * Draws cell direction - 1 of a 9-cell digit strip, so directions 1 to 9 pick cells 0 to 8;
     * with a 90 px strip, direction 4 reads from x 30. Direction 5 and values outside 1 to 9 draw
     * nothing. Odd directions use banner image 83 and even ones use 82. Phase 3 shifts the badge
     * by one pixel.
     */
    private static void drawBadge(Graphics g, int x, int y, int direction, boolean selected, int phase) {
        Image banner = ImageBank.get(31).getImage(82 + direction % 2);
        Image digits = null;
        digits = ImageBank.get(31).getImage(84);
        int digitWidth = digits.getWidth() / 9;
        int digitHeight = digits.getHeight();
        int shadowOffset = (phase == 3) ? 1 : 0;

        int shiftY = (phase == 3) ? 1 : 0;

        // Directions 1 to 6 anchor at horizontal centre and bottom (33), so the badge sits above
        // the point. Directions 7 to 9 anchor at the top (17) and sit below it.
        switch (direction) {
            case 1:
                Draw.drawTransformed(banner, x - shadowOffset, y - shiftY, 33, 2);
                drawImageClipped(g, digits, x - 3 - shadowOffset, y - 9 - shiftY, digitWidth * (direction - 1), 0, digitWidth, digitHeight, 33);
                break;
            case 2:
                g.drawImage(banner, x, y - shiftY, 33);
                drawImageClipped(g, digits, x, y - 10 - shiftY, digitWidth * (direction - 1), 0, digitWidth, digitHeight, 33);
                break;
            case 3:
                g.drawImage(banner, x + shadowOffset, y - shiftY, 33);
                drawImageClipped(g, digits, x + 2 + shadowOffset, y - 9 - shiftY, digitWidth * (direction - 1), 0, digitWidth, digitHeight, 33);
                break;
            case 4:
                Draw.drawTransformed(banner, x - shadowOffset, y, 33, 6);
                drawImageClipped(g, digits, x + 2 - shadowOffset, y + (-15), digitWidth * (direction - 1), 0, digitWidth, digitHeight, 33);
                break;
            case 6:
                Draw.drawTransformed(banner, x + shadowOffset, y, 33, 5);
                drawImageClipped(g, digits, x + 7 + shadowOffset, y + (-15), digitWidth * (direction - 1), 0, digitWidth, digitHeight, 33);
                break;
            case 7:
                Draw.drawTransformed(banner, x - shadowOffset, y + shiftY, 17, 3);
                drawImageClipped(g, digits, x - 3 - shadowOffset, y + 8 + shiftY, digitWidth * (direction - 1), 0, digitWidth, digitHeight, 17);
                break;
            case 8:
                Draw.drawTransformed(banner, x, y + shiftY, 17, 3);
                drawImageClipped(g, digits, x, y + 13 + shiftY, digitWidth * (direction - 1), 0, digitWidth, digitHeight, 17);
                break;
            case 9:
                Draw.drawTransformed(banner, x + shadowOffset, y + shiftY, 17, 1);
                drawImageClipped(g, digits, x + 2 + shadowOffset, y + 9 + shiftY, digitWidth * (direction - 1), 0, digitWidth, digitHeight, 17);
                break;
        }

    }

    public final void setTransition(int kind, boolean close, int delay) {
        choice = kind;
        closing = close;
        hideDelay = delay;
        scoreAdd = 0;
        animating = false;
    }

    public final boolean isTransitionDone() {
        return animating;
    }

    /**
     * Each call draws one frame and advances scoreAdd by one. Kind 2 closes 16 black bands of 20
     * px over a 240x320 area, one pixel per frame, and kind 3 opens them. Other kinds only advance
     * the counter.
     */
    public final void drawTransition(Graphics g) {
        g.setColor(0);

        switch (choice) {
            case 2:
                // After 20 frames the bands meet. hideDelay then counts down, and the sub-reset
                // fires once when it reaches 5, so a delay of 5 or less never triggers it. This
                // branch never sets animating, so isTransitionDone stays false for kind 2.
                if (scoreAdd >= 20) {
                    Draw.setClearColor(0);
                    --hideDelay;
                    if (hideDelay == 5 && closing) {
                        game.resetSub();
                    }
                } else {
                    for (int row = 0; row < 16; ++row) {
                        g.fillRect(0, row * 20, 240, scoreAdd);
                    }
                }
                break;

            case 3:
                // While scoreAdd is below hideDelay, the band height exceeds 20 and the screen
                // stays covered. With hideDelay 10, the bands are gone and the transition reports
                // done at scoreAdd 30.
                for (int row = 0; row < 16; ++row) {
                    g.fillRect(0, row * 20, 240, 20 - (scoreAdd - hideDelay));
                }

                if (scoreAdd - hideDelay >= 20) {
                    animating = true;
                }
                break;
        }

        ++scoreAdd;
    }

    /**
     * A slot counts as used only when its marker is positive; zero or negative markers read as
     * empty.
     */
    public final boolean isEmpty() {
        for (int i = 0; i < 3; ++i) {
            if (saveData[i] > 0) {
                return false;
            }
        }

        return true;
    }

    public final boolean isIdle() {
        return stage == 0;
    }

    /**
     * Reads the three slot markers from record key 1, overwriting any values already held.
     */
    public final void initCounters() {
        int i;
        if (saveData == null) {
            saveData = new byte[3];

            for (i = 0; i < saveData.length; ++i) {
                saveData[i] = 0;
            }
        }

        for (i = 0; i < 3; ++i) {
            saveData[i] = (byte) Draw.readRecord(1, i);
        }

    }

    /**
     * Clears flags 10 to 146 in three runs matching the ranges saveSlot writes. It drops the
     * player, so one must be assigned before saveSlot or setDimmed is called. battleLog is reused
     * and set to -1.
     */
    public final void resetProgress() {
        int i;
        hitCounts = null;
        scores = null;
        visited = null;
        hitCounts = new int[14];
        scores = new int[14];
        visited = new boolean[14];

        for (i = 1; i < 14; ++i) {
            hitCounts[i] = 0;
            scores[i] = 0;
            visited[i] = false;
        }

        for (i = 0; i < 89; ++i) {
            Flags.values[10 + i] = 0;
        }

        for (i = 0; i < 37; ++i) {
            Flags.values[99 + i] = 0;
        }

        for (i = 0; i < 11; ++i) {
            Flags.values[136 + i] = 0;
        }

        speed = 1;
        attackCount = 0;
        bonusA = 0;
        bonusB = 0;
        bonusC = 0;
        unlocked = null;
        unlocked = new boolean[25];
        if (battleLog == null) {
            battleLog = new LevelData();
        }

        battleLog.setValue(-1);
        if (player != null) {
            player = null;
        }

        canAct = true;
    }

    /**
     * Each field is stored under a fixed record key with the three slots interleaved: element i of
     * slot s sits at index i * 3 + s, so slot must be 0 to 2. For example, inventory entry 5 of
     * slot 2 goes to key 9985, index 17. This needs player, hitCounts and unlocked to be set, so
     * resetProgress and a player assignment must come first.
     */
    public final void saveSlot(int slot) {
        int i;
        // Marking the slot as used makes isEmpty report false once the slot is written.
        if (saveData[slot] == 0) {
            saveData[slot] = 1;
        }

        for (i = 0; i < 1; ++i) {
            Draw.writeRecord(saveData[slot], 1, slot + 0);
        }

        for (i = 0; i < 89; ++i) {
            Draw.writeRecord(Flags.values[10 + i], 49, i * 3 + slot);
        }

        for (i = 0; i < 11; ++i) {
            Draw.writeRecord(Flags.values[136 + i], 4321, i * 3 + slot);
        }

        for (i = 0; i < 37; ++i) {
            Draw.writeRecord(Flags.values[99 + i], 4849, i * 3 + slot);
        }

        for (i = 0; i < 1; ++i) {
            Draw.writeRecord(battleLog.getValue(), 6625, slot + 0);
        }

        // The first hit count above 1 is stored with its index packed into one value
        for (i = 0; i < hitCounts.length; ++i) {
            // Only one entry is written. If every count is 0 or 1, key 6673 keeps whatever the
            // slot held before.
            if (hitCounts[i] != 0 && hitCounts[i] != 1) {
                // The index goes in the low four bits and the count in the high four, so index 3
                // with count 2 gives (2 << 4) + 3 = 35. Counts above 15 keep only their low four
                // bits.
                int index = i & 15;
                int count = (hitCounts[i] & 15) << 4;

                int n;
                for (n = 0; n < 1; ++n) {
                    Draw.writeRecord(count + index, 6673, slot + 0);
                }
                break;
            }
        }

        for (i = 0; i < 1; ++i) {
            Draw.writeRecord(speed, 6721, i * 3 + slot);
        }

        for (i = 0; i < 1; ++i) {
            Draw.writeRecord(attackCount, 6769, slot + 0);
        }

        for (i = 0; i < 25; ++i) {
            Draw.writeRecord(unlocked[i] ? 1 : 0, 6817, i * 3 + slot);
        }

        for (i = 0; i < 1; ++i) {
            Draw.writeRecord(player.getLevel(), 8017, slot + 0);
        }

        for (i = 0; i < 3; ++i) {
            Draw.writeRecord(player.getEquipment()[i], 8065, i * 3 + slot);
        }

        for (i = 0; i < 1; ++i) {
            Draw.writeRecord(player.getCharacterIndex(), 8209, slot + 0);
        }

        for (i = 0; i < 1; ++i) {
            Draw.writeRecord(player.getExp(), 8260, slot + 0);
        }

        for (i = 0; i < 1; ++i) {
            Draw.writeRecord(player.getHp(), 8452, slot + 0);
        }

        for (i = 0; i < 1; ++i) {
            Draw.writeRecord(player.getMaxHp(), 8644, slot + 0);
        }

        for (i = 0; i < 1; ++i) {
            Draw.writeRecord(player.getAttack(), 8836, slot + 0);
        }

        for (i = 0; i < 1; ++i) {
            Draw.writeRecord(player.getDefense(), 9028, slot + 0);
        }

        for (i = 0; i < 1; ++i) {
            Draw.writeRecord(player.getMp(), 9220, slot + 0);
        }

        for (i = 0; i < 1; ++i) {
            Draw.writeRecord(player.getMaxMp(), 9412, slot + 0);
        }

        for (i = 0; i < 1; ++i) {
            Draw.writeRecord(player.getAgility(), 9604, slot + 0);
        }

        for (i = 0; i < 1; ++i) {
            Draw.writeRecord(player.getLuck(), 9796, slot + 0);
        }

        for (i = 0; i < 64; ++i) {
            Draw.writeRecord(player.getItemIds()[i], 9985, i * 3 + slot);
        }

        for (i = 0; i < 64; ++i) {
            Draw.writeRecord(player.getItemCounts()[i], 13060, i * 3 + slot);
        }

        for (i = 0; i < 16; ++i) {
            Draw.writeRecord(player.getSkills()[i], 25345, i * 3 + slot);
        }

        for (i = 0; i < 33; ++i) {
            Draw.writeRecord(player.getQuestFlags()[i], 26113, i * 3 + slot);
        }

        for (i = 0; i < 1; ++i) {
            Draw.writeRecord(bonusA, 27700, slot + 0);
        }

        for (i = 0; i < 1; ++i) {
            Draw.writeRecord(bonusB, 27892, slot + 0);
        }

        for (i = 0; i < 1; ++i) {
            Draw.writeRecord(bonusC, 28084, slot + 0);
        }

        Draw.flushRecords();
    }

    /** Saves the progress into the slot last chosen on the save/load screen. */
    private void saveProgress() {
        saveSlot(game.menu.tabIndex);
    }

    public final void releaseHold() {
        switch (state) {
            case 1:
                if (bossActive && stage == 5) {
                    this.endHold();
                }
                break;
        }

    }

    /**
     * Holding applies only in state 1 with bossActive set at stage 5, and startHold also requires
     * the overlay to be up.
     */
    public final void applyHold() {
        switch (state) {
            case 1:
                if (bossActive && stage == 5) {
                    this.startHold();
                }
                break;
        }

    }

    public final void setAutoPlay(boolean value) {
        enemiesActive = value;
    }

    public final void setLocked(boolean value) {
        bossEngaged = value;
    }

    private boolean isDimmed() {
        return dimmed;
    }

    /**
     * The boss is dimmed whether or not it is active, while enemies and children are dimmed only
     * when active. Dimming also clears the camera and moves a player in state 2 to state 1. A
     * non-null player is required.
     */
    public final void setDimmed(boolean on) {
        int i;
        int c;
        dimmed = on;
        if (enemies != null) {
            for (i = 0; i < enemies.length; ++i) {
                if (enemies[i] != null && enemies[i].isActive()) {
                    enemies[i].getSprite().setDimmed(on);
                    if (enemies[i].getChildren() != null) {
                        for (c = 0; c < enemies[i].getChildren().length; ++c) {
                            if (enemies[i].getChildren()[c] != null && enemies[i].getChildren()[c].isActive()) {
                                enemies[i].getChildren()[c].getSprite().setDimmed(on);
                            }
                        }
                    }
                }
            }
        }

        if (boss != null) {
            boss.getSprite().setDimmed(on);
            if (boss.getChildren() != null) {
                for (i = 0; i < boss.getChildren().length; ++i) {
                    if (boss.getChildren()[i] != null && boss.getChildren()[i].isActive()) {
                        boss.getChildren()[i].getSprite().setDimmed(on);
                    }
                }
            }
        }

        if (on) {
            GameScreen.resetKeys();

            if (player.hasState(2)) {
                player.setState(1);
            }
        }

        player.getSprite().setDimmed(on);

        if (player.getChildren() != null) {
            for (i = 0; i < player.getChildren().length; ++i) {
                if (player.getChildren()[i] != null && player.getChildren()[i].isActive()) {
                    player.getChildren()[i].getSprite().setDimmed(on);
                }
            }
        }

    }

    public final LevelData getRecords() {
        return battleLog;
    }

    public final Hero getBoard() {
        return player;
    }

    public final int getScore() {
        return mapWidth;
    }

    public final int getLevel() {
        return levelValue;
    }
}
