package app.game;

import game.map.layer.Camera;
import core.engine.sprite.Actor;
import core.engine.sprite.Backdrop;
import core.engine.sprite.Boss;
import core.engine.sprite.Effect;
import core.engine.sprite.Enemy;
import core.engine.sprite.Guardian;
import core.engine.sprite.Hero;
import core.engine.sprite.ImageBank;
import core.engine.sprite.LevelData;
import app.text.ScrollText;

import java.util.Vector;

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
    public static boolean enabled;
    private boolean finished;
    public int selection;
    private int cursor;
    public boolean dirty;
    private int posX;
    private int posY;
    private int frame;
    private String message;
    private int[] values;
    private int[] counts;
    public static int counter;
    private int[] stats;
    private int[] limits;
    private boolean[] unlocked;
    private boolean visible;
    private int timer;
    private boolean blinking;
    private int blinkTicks;
    private int speed = 1;
    private int frameIndex;

    /**
     * 场景类型，决定进入状态 1 时使用的背景
     */
    private int sceneType;

    private int sceneIndex;
    private int stage;
    private int targetX;
    private int targetY;
    private int step;
    private boolean[] cleared;
    private int menuIndex;
    private int menuCount;
    private boolean scrolling;
    private boolean locked;
    private int scrollY;
    private int textHeight = 270;
    private int textOffset;
    private boolean textDone;

    /**
     * 进入状态 5 时清零的计时
     */
    private int introTicks;

    private int delayTicks;
    private int fadeLevel;

    /**
     * 进入状态 6 时清零的计时
     */
    private int helpTicks;

    private int pageIndex;
    private int pageCount;

    /**
     * 进入状态 7 时清零的计时
     */
    private int selectTicks;

    private boolean confirmed;
    private int choice;
    private boolean waiting;

    /**
     * 进入状态 8 时清零的计时
     */
    private int loadingTicks;

    private boolean loaded;
    private boolean ready;
    private int loadStep;
    private int loadTotal;
    private int progress;

    /**
     * 当前背景的资源名
     */
    private String backgroundName;

    private int backgroundFrame;
    private boolean showHud = true;
    private boolean shaking;
    private int shakeX;
    private int shakeY;
    private boolean pressed;
    private boolean released;
    private boolean held;
    private long startTime;
    private long lastTime;
    private long elapsed;
    private boolean timing;
    private int fps;

    /**
     * 模式为 4 时离开状态 2 后置为 true
     */
    public boolean resumePending;

    public int resumeTicks;
    private int anchorX;
    private int anchorY;
    private int width;
    private int height;
    private int color;
    private long lastKeyTime;
    private long lastTickTime;
    private long sleepTime;

    /**
     * 进入状态 2 时置为 true
     */
    private boolean refreshNeeded;

    private boolean redraw;

    /**
     * 游戏存档数据
     */
    public byte[] saveData;

    private boolean saving;
    private int[] slots;
    private int slotIndex;
    private boolean slotChanged;
    private int[] prices;
    private boolean[] bought;
    private int[] amounts;
    private int shopIndex;
    private boolean shopOpen;
    private int dialogX;
    private int dialogY;
    private int dialogWidth;
    private int dialogHeight;
    private boolean dialogVisible;
    private int dialogIndex;
    private int dialogTicks;
    private boolean smsSending;
    private int smsResult;
    private int smsTicks;
    private int pendingItem;
    private int pendingPrice;
    private int reviveCount;
    private int expRate;
    private int powerLevel;
    private boolean infinitePower;
    private int tipIndex;
    private int tipX;
    private int tipY;
    private static final int[] FRAME_TOTALS = {16, 16, 22, 9, 7, 12};
    private static final int[][] FRAME_DELAYS = {{2}, {2, 7, 3, 3, 3}, {1, 2, 2, 2, 3}, {3, 2, 2, 2, 2}, {2, 2, 2, 2, 3},
            {2, 2, 14, 2, 3}};
    private static final int[] FRAME_BASES = {1, 13, 13, 13, 13, 15};
    private Effect[] effects;
    private static final int[][] SPAWN_POINTS = {{0, 0}, {370, 256}, {50, 296}, {480, 296}, {190, 224}, {750, 224}, {260, 224},
            {440, 256}, {860, 296}, {650, 296}, {240, 296}, {530, 224}, {400, 296}, {1030, 296}, {0, 0}};

    /**
     * 游戏地图
     */
    private Camera map;

    private TileLayer animator;
    public ScrollText leftPanel;
    public ScrollText canvas;
    public int loadedItems;
    public int itemCount;

    /**
     * 玩家角色对象
     */
    private Hero player;

    private Hero partner;
    private Enemy[] enemies;
    private Boss boss;
    private Boss[] bosses;
    private Guardian[] guardians;
    private Guardian guardian;
    private Backdrop background;
    private Actor[] actors;
    private LevelData levelData;

    /**
     * 为 true 时进入状态 1 使用 Boss 背景
     */
    private boolean bossActive;

    private boolean bossWaiting;
    private boolean bossVisible;

    /**
     * 为 true 时进入状态 1 先恢复场景
     */
    private boolean sceneSuspended;

    private boolean bossFinished;
    private int bossIndex = -1;
    private int targetIndex = -1;
    private int idleTicks;
    private boolean holding;
    private boolean bossStarted = false;
    public boolean bossEngaged;
    private int bossTicks;
    public int bossCount;
    private int tipId;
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
    private boolean listening = false;
    public int count = 0;
    private boolean exiting = false;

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
                suspendScene(true);
                if (bossActive && sceneType == 5) {
                    leaveBossScene();
                }
                break;
            case 2:
                // In mode 4, leaving state 2 arms the resume; resumeTicks restarts from zero each
                // time.
                if (mode == 4) {
                    resumePending = true;
                    resumeTicks = 0;
                }
                // Sound keeps playing only on the move from state 2 to state 1. Every other exit
                // from state 2 stops it.
                if (state != 1) {
                    SoundPlayer.current.stop();
                }
                break;
            case 4:
                SoundPlayer.current.stop();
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
                    if (sceneSuspended) {
                        suspendScene(false);
                    }
                    // The boss background takes priority over sceneType. enterBossScene() runs
                    // only when sceneType is 5.
                    if (bossActive) {
                        backgroundName = "bbg";
                        if (sceneType == 5) {
                            enterBossScene();
                        }
                    } else {
                        // For a sceneType not listed here, backgroundName keeps its previous
                        // value, and that background is loaded again.
                        switch (sceneType) {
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
                    if (game.storyMode && sceneType != 0) {
                        backgroundName = "story";
                    }
                    loadBackground();
                    return;
                }
            case 2:
                // Keys are reset before the menu is shown, so a press carried over from the
                // previous state does not reach the menu.
                GameScreen.resetKeys();
                refreshNeeded = true;
                game.menu.show();
                return;
            case 3:
                backgroundName = "story";
                loadBackground();
                return;
            case 4:
                // Deliberate fall-through: state 4 resets the menu and then also resets keys, as
                // state 9 does.
                game.menu.reset();
                // 继续执行状态 9 的处理
            case 9:
                GameScreen.resetKeys();
                break;
            case 5:
                introTicks = 0;
                return;
            case 6:
                helpTicks = 0;
                return;
            case 7:
                selectTicks = 0;
                // player must be non-null on entering state 7. Both branches end the enter
                // handling; only a visible player gets setState(1).
                if (player.visible) {
                    player.setState(1);
                    return;
                }
                break;
            case 8:
                loadingTicks = 0;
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
}
