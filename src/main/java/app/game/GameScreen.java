/*
 * Runs the phone game's screens. A static screen number selects what paint draws each frame.
 * Screen changes are queued by requestState and take effect only when applyPendingState runs,
 * which tears down the old screen, sets up the new one and calls the SceneManager leave and enter
 * hooks. The same class owns one looping music player and one effect player, draws the main menu
 * and a "more games" promo page, and reads key input from Draw. While busy is true, paint also
 * draws a sub-layer chosen by subState, and the InputHandler switches that layer through the go
 * and scene callback methods.
 */
package app.game;

import lib.core.pay.Payment;
import lib.core.pay.PaymentImpl;
import engine.core.state.Flags;
import lib.core.guide.InputHandler;
import engine.core.entity.ImageBank;
import lib.core.res.ResourceBank;
import lib.core.gfx.ColorScheme;
import lib.core.gfx.ImageSet;
import lib.core.load.Loader;
import app.text.Draw;
import game.map.layer.Camera;
import lib.core.media.Music;
import app.text.ScrollText;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen {

    /**
     * Track that pause remembers so resume can start it again. An empty string makes resume's
     * playBgm call do nothing.
     */
    private static String savedMusic = "";
    /**
     * The one player shared by playBgm and playOnce. Starting either one closes the previous
     * player through stopBgm, so only one music stream exists at a time.
     */
    private static Music bgmPlayer;
    /**
     * Name of the looping track that is playing. playBgm compares against it to avoid restarting
     * the same track. It is empty after a stop, and also after playOnce, because stopBgm clears it
     * and playOnce never sets it.
     */
    private static String currentMusic = "";
    /**
     * Kept apart from bgmPlayer so that an effect never cuts the music. Each playSfx closes only
     * the previous effect.
     */
    private static Music sfxPlayer;
    // When false, the next pending state change is applied without running the transition code.
    private static boolean skipTransition = true;
    /**
     * Loaded by enterState for indexes 10-19 and handed to the InputHandler for indexes 30-39.
     * Before a 10-19 call it is still null when the handler is built.
     */
    public static ImageSet bigImage;
    private static ImageSet moreGameImages;
    /**
     * Read by paint to pick the screen. It is written by applyPendingState and, directly, by
     * goLevelStart.
     */
    public static int screenState;
    /**
     * -1 means nothing is queued. A second requestState before the next applyPendingState replaces
     * the first one.
     */
    private static int pendingState = -1;
    /**
     * The screen that the last applied change left. applyPendingState uses it to choose the
     * teardown.
     */
    public static int previousState = -1;
    /**
     * Reset to 0 on every applied screen change. The splash screen wraps it with & 7 and the menu
     * wraps it with & 3, to make blink cycles.
     */
    public static int animFrame;
    /**
     * Drives the block-wipe reveal on screen 126. It is reset on a screen change, on each full
     * trail lap and on each promo switch.
     */
    public static int scrollFrame;
    /**
     * Created only by enterState with an index from 30 to 39. resetSub, startEvent and most
     * callbacks dereference it without a check, so that enterState call must come first.
     */
    private InputHandler inputHandler;
    public GameScene scene;
    public MenuScene menu;
    /**
     * Picks the layer that paint draws after the screen while busy is true. 0 is idle, and the
     * callback methods set 1 to 9. resetSub and the layers' own exits bring it back to 0.
     */
    public int subState;
    /**
     * Set by startEvent and cleared by cancelBusy. While it is true, paint calls
     * inputHandler.start every frame and runs the subState layer, and the menu ignores its own
     * keys.
     */
    public boolean busy;
    /**
     * Set when the story layer (subState 1) ends, so that layer 0 repaints the menu background
     * exactly once.
     */
    private boolean needsRedraw;
    /**
     * While true, screen 2 draws the exit confirm page in place of the menu. Menu option 3 and
     * screen 123 set it, and the right soft key (-7) on that page clears it.
     */
    private boolean exitConfirm;
    /**
     * Number of frames subState 7 counts down before it returns to layer 0.
     */
    private int waitFrames;
    private boolean linkOpened;
    public static int textOffset;

    private SceneManager liveSceneManager;

    public static ColorScheme[] colorSchemes;

    public static Payment payment;

    /**
     * Unlike stopBgm, this ignores the sound setting, and it stops the player without closing it
     * or dropping the reference.
     */
    public static void pauseBgm() {
        if (bgmPlayer == null) {
            return;
        }
        bgmPlayer.stop();
        // The next playBgm of the same track starts it again, at the volume of that moment.
        currentMusic = "";
    }

    /**
     * Which of the three promoted games screen 126 shows, from 1 to 3. It selects the title, the
     * icon image (4 + promoIndex - 1, so 4, 5 or 6), the row of menuTexts and the "Tj<n>Url" link
     * property. Stepping wraps 3 to 1 and 1 to 3.
     */
    private int promoIndex;
    /**
     * Offset of the side arrows, which bounces between 0 and 5. Starting at 0 with scrollDir 1, it
     * goes 1, 2, 3, 4, 5, then flips and goes back down to 0, then flips again.
     */
    private int scrollOffset;
    private int scrollDir;
    /**
     * X position of the scrolling banner. It starts at 206, moves 2 px left each frame, and jumps
     * back to 240 once the whole image has passed the left edge.
     */
    private int marqueeX;
    /**
     * True when the promo page was opened from menu option 8, and false when it was opened with
     * the right soft key. It picks which half of image 7 is drawn, whether -7 quits the app or
     * returns to the menu, and it is passed negated to openLink.
     */
    private boolean fromMenuKey;
    /**
     * Cycles from 0 to 11. Image 2's top half shows on counts 1-4 and its bottom half on the rest,
     * which gives a blink.
     */
    private int animCounter;
    /**
     * Three lines of promo text for each game. The row is picked by promoIndex - 1.
     */
    private String[][] menuTexts;
    /**
     * Bounds of the frame that the light trail runs around. They are computed once, from the icon
     * shown on the frame where trailPoints is created.
     */
    private int boxLeft, boxTop, boxRight, boxBottom;
    /**
     * Sixteen points, with index 0 as the head. It stays null until the first frame of screen 126
     * and is never reset, so the trail resumes where it stopped on later visits.
     */
    private int[][] trailPoints;
    /**
     * Velocity of the head in pixels per step. It is always 2 px along one axis and 0 along the
     * other.
     */
    private int trailDx, trailDy;

    static {
        Font.getFont(0, 0, 8);
        Font.getFont(0, 0, 0);
        Font.getFont(0, 0, 16);
        Draw.font.stringWidth("\u6b63");
        textOffset = 0;
        // Sixteen schemes. In each one the two int arrays have the same length, from 2 up to 17
        // entries.
        colorSchemes = new ColorScheme[]{
            new ColorScheme(new int[]{10812, 4892}, new int[]{4194424, 1900854}),
            new ColorScheme(new int[]{10812, 4892}, new int[]{7209472, 2098176}),
            new ColorScheme(new int[]{10812, 4892}, new int[]{5719296, 2233344}),
            new ColorScheme(new int[]{10812, 4892}, new int[]{10812, 4892}),
            new ColorScheme(new int[]{7724031, 12517339}, new int[]{15507608, 15845007}),
            new ColorScheme(new int[]{7724031, 12517339}, new int[]{6866388, 13298837}),
            new ColorScheme(new int[]{7724031, 12517339}, new int[]{16166500, 16376429}),
            new ColorScheme(new int[]{7724031, 12517339}, new int[]{6335263, 12442983}),
            new ColorScheme(new int[]{7724031, 12517339}, new int[]{13988049, 15517358}),
            new ColorScheme(new int[]{16777199, 6883079, 16711680, 16755237, 16645963, 16777215, 16740901},
                            new int[]{16777207, 12094090, 16746375, 16766872, 16711594, 16777215, 16760216}),
            new ColorScheme(new int[]{404017, 16777215}, new int[]{9083806, 16777215}),
            new ColorScheme(new int[]{16746027, 16754987, 16736309, 16765739, 16775467},
                            new int[]{16762523, 16766875, 16757920, 16771739, 16776091}),
            new ColorScheme(new int[]{9109862, 16763136, 16612174, 16532015},
                            new int[]{275204, 8454143, 2673112, 1084310}),
            new ColorScheme(new int[]{2206871, 16580536, 10017178, 16383827, 6276005, 13364349, 16121202},
                            new int[]{10987431, 16777215, 15263976, 14408667, 13158600, 15000804, 15198183}),
            new ColorScheme(new int[]{5039577, 1611181, 12058350},
                            new int[]{16756480, 16756480, 16756480}),
            new ColorScheme(new int[]{16777215, 12517339, 7724031, 2738113, 12582845, 9693390, 1620158,
                                       13696979, 7330502, 5822154, 15728627, 2931911, 14614502,
                                       13631421, 11924940, 16515055, 15204318},
                            new int[]{16777215, 16760546, 16724582, 15728649, 16629247, 16743588,
                                       14026752, 16765180, 16730732, 16723778, 16773115, 15929600,
                                       16768759, 15580671, 15986687, 16755680, 16178943})
        };
    }

    /**
     * Builds no scenes and loads nothing. screenState is set to -1, so until enterState with an
     * index from 0 to 9 creates scene and menu, paint draws nothing of its own and leaves at the
     * scene null check.
     */
    public GameScreen(Draw canvas) {
        String[] keyNames = {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "*", "#", "s1", "s2", "s3",
                "\u5de6", "\u53f3", "\u4e0a", "\u4e0b"};
        String[] menuLabels = {"\u8bfb\u53d6\u8bb0\u5f55", "\u65b0\u7684\u5f00\u59cb", "\u58f0\u97f3\u8bbe\u7f6e",
                "\u6e38\u620f\u6307\u5357", "\u5173\u4e8e", "\u9000\u51fa\u6e38\u620f"};
        this.exitConfirm = false;
        new Vector();
        this.subState = 0;
        this.busy = false;
        new StringBuffer()
                .append("\u54c6\u5566A\u68a62009\u5e74\u5ea6\u7535\u5f71\u540c\u540d\u624b\u6e38\u706b\u70ed\u4e0a\u5e02\uff0c\u83b7\u5f97\u6e38\u620f\u5b8c\u6574\u7248\uff0c\u53ea\u987b\u6fc0\u6d3b\u8d39\u7528")
                .append(12)
                .append("\u5143\uff0c\u4e00\u6b21\u6fc0\u6d3b\u7ec8\u8eab\u4f7f\u7528\uff08\u9700\u8981\u4f7f\u7528CMWAP\u8054\u7f51\uff0c\u5982\u679c\u60a8\u4ee5\u524d\u6210\u529f\u6fc0\u6d3b\u4e86\u672c\u6e38\u620f\uff0c\u5219\u672c\u6b21\u6fc0\u6d3b\u4e0d\u4f1a\u6536\u8d39\uff09\uff01")
                .toString();
        this.promoIndex = 1;
        this.scrollOffset = 0;
        this.scrollDir = 1;
        this.marqueeX = 206;
        this.fromMenuKey = false;
        this.menuTexts = new String[][]{
            {"\u54c6\u5566A\u68a6\u53e4\u5df4\u6bd4", "\u4f26\u63a2\u9669\uff0c\u795e\u5947\u9053", "\u5177\u5bf9\u6297\u7ec8\u6781\u90aa\u6076"},
            {"\u7f20\u4f4f\u4f60\uff1f\u62f4\u4f4f\u4f60", "\u4e0d\u5982\u753b\u4e2a\u5708\u5708\u8bc5", "\u5492\u4f60\uff01"},
            {"\u4e0e\u54c6\u5566A\u68a6\u548c\u5927", "\u96c4\u4e00\u8d77\u52c7\u95ef\u767d\u57a9", "\u7eaa\u6050\u9f99\u5927\u4e16\u754c\uff01"}
        };
        this.boxLeft = 0;
        this.boxTop = 0;
        this.boxRight = 0;
        this.boxBottom = 0;
        this.trailDx = 0;
        this.trailDy = 0;
        screenState = -1;
        // Its onLeave and onEnter run around every applied screen change, and its onFrame runs on
        // each paint that the overlay does not take over.
        this.liveSceneManager = new SceneManager(this);
    }

    /**
     * The tens digit of the index picks a loading step: 0-9 builds the scenes and banks, 10-19
     * loads bigImage, 30-39 resets flags and builds the input handler, 100-109 runs Loader, and
     * 110-119 flushes and reloads scene data. Java division truncates, so a negative index down to
     * -9 also lands in case 0. Every call then runs menu.loadScene, so an index from 0 to 9 must
     * come first, or menu is still null.
     */
    public final void enterState(int stateIndex) throws IOException {
        switch (stateIndex / 10) {
            case 0:
                // First-time init (screens 00-09)
                this.scene = new GameScene(this);
                this.menu = new MenuScene(this);
                // Runs after GameScene and MenuScene are built, so their constructors cannot rely
                // on the banks.
                ImageBank.init();
                ResourceBank.init();
                break;
            case 1:
                // Load big image asset
                (bigImage = new ImageSet("raw", 154, 154)).load();
                break;
            case 3:
                Flags.reset();
                this.inputHandler = new InputHandler(this, bigImage);
                // Mode 0 is the starting mode. startEvent compares against getMode to skip
                // restarting an event that is already running.
                this.inputHandler.setMode(0);
                break;
            case 10:
                Loader.load();
                break;
            case 11:
                Draw.flush();
                scene.initCounters();
                scene.loadFlags();
                break;
            default:
                break;
        }

        this.menu.loadScene(stateIndex);
    }

    /**
     * Does nothing when sound is off, or when the track is null or empty; it does not stop the
     * current music in that case. Asking for the track that is already playing also returns at
     * once. Otherwise it closes the old player and opens the new one, and currentMusic is set only
     * if open succeeds. Any exception is swallowed, which leaves currentMusic empty.
     */
    public static void playBgm(String track) {
        if (Draw.soundEnabled == 0) {
            return;
        }
        if (track != null && !track.equals("")) {
            if (currentMusic.equals(track)) {
                return;
            }

            stopBgm();

            try {
                if ((bgmPlayer = new Music(track)).open()) {
                    Music music = bgmPlayer;
                    // A loop count of 10000 keeps the track repeating for as long as the screen
                    // normally lasts.
                    music.player.setLoopCount(10000);
                    music.player.start();
                    currentMusic = track;
                }
                return;
            } catch (Exception ex) {
                return;
            }
        }
    }

    /**
     * Uses bgmPlayer but never records the track in currentMusic. A later playBgm therefore
     * restarts music even for the same name.
     */
    public static void playOnce(String track) {
        if (Draw.soundEnabled == 0) {
            return;
        }
        stopBgm();

        try {
            if ((bgmPlayer = new Music(track)).open()) {
                bgmPlayer.play();
            }
            return;
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * When sound is off it returns before closing anything or clearing currentMusic, so a player
     * opened while sound was on stays open.
     */
    public static void stopBgm() {
        if (Draw.soundEnabled == 0) {
            return;
        }
        if (bgmPlayer != null) {
            try {
                bgmPlayer.close();
            } catch (Exception ex) {
            }
            bgmPlayer = null;
        }
        currentMusic = "";
    }

    /**
     * Closes the previous effect before opening the next, so effects never overlap; the music
     * player is left alone.
     */
    public static void playSfx(String effectName) {
        if (Draw.soundEnabled == 0) {
            return;
        }
        stopSfx();

        try {
            if ((sfxPlayer = new Music(effectName)).open()) {
                sfxPlayer.play();
            }
            return;
        } catch (Exception ex) {
            return;
        }
    }

    private static void stopSfx() {
        if (Draw.soundEnabled == 0) {
            return;
        }
        if (sfxPlayer != null) {
            try {
                sfxPlayer.close();
            } catch (Exception ex) {
            }
            sfxPlayer = null;
        }
    }

    /**
     * resetKeys runs before the game continues, so a key that was held when the phone interrupted
     * the game is not seen as a fresh press.
     */
    public final void resume() {
        playBgm(savedMusic);
        resetKeys();
        Draw.keyState = 0;
        if (screenState == 6) {
            scene.releaseHold();
            // The play clock skips the time the phone held the game.
            scene.markStartTime();
        }
    }

    /**
     * currentMusic must be copied before stopBgm clears it; otherwise resume would have no track
     * to restart.
     */
    public final void pause() {
        savedMusic = currentMusic;
        stopBgm();
        stopSfx();
        if (screenState == 6) {
            scene.applyHold();
        }
    }

    /**
     * keyState is a bitmask indexed by keyToCode. For example, key 53 ('5') tests bit 5 and key -5
     * tests bit 14. Any unmapped code tests bit 19.
     */
    public final boolean isKeyDown(int keyCode) {
        if ((Draw.keyState >> keyToCode(keyCode) & 1) > 0) {
            return true;
        }
        return false;
    }

    /**
     * Maps keys to the same order as the keyNames array in the constructor. The characters '0' to
     * '9' (48-57) become 0-9, '*' becomes 10, '#' becomes 11, -6, -7 and -5 become 12-14, -3 and
     * -4 become 15-16, and -1 and -2 become 17-18. Anything else becomes 19.
     */
    public static int keyToCode(int keyCode) {
        if (keyCode >= 48 && keyCode <= 57) {
            return keyCode - 48;
        }
        switch (keyCode) {
            case -7: return 13;
            case -6: return 12;
            case -5: return 14;
            case -4: return 16;
            case -3: return 15;
            case -2: return 18;
            case -1: return 17;
            case 35: return 11;
            case 42: return 10;
        }
        return 19;
    }

    /**
     * Applies at most one queued change per call. It saves the old screen, runs the leave hook,
     * tears down screen 0 or 2, runs entry code for the new screen, tells the overlay, runs the
     * enter hook, and then rebuilds the menu's screen text.
     */
    public final void applyPendingState() {
        if (pendingState < 0) {
            return;
        }
        previousState = screenState;
        screenState = pendingState;
        pendingState = -1;
        if (!skipTransition) {
            skipTransition = true;
            return;
        }

        // Zeroing the counters here means each screen's blink and wipe start from their first
        // frame.
        animFrame = 0;
        scrollFrame = 0;

        this.liveSceneManager.onLeave();
        // Teardown uses previousState, so it runs even when the new screen is the same screen
        // again.
        switch (previousState) {
            case 0:
                Draw.reset();
                break;
            case 2:
                ImageBank.unload(99);
                this.menu.cardSprite.release();
                break;
            default:
                break;
        }

        switch (screenState) {
            case 2:
                scene.count = Draw.readValue(28340, 0);
                playBgm("cover");
                menu.selectNpcRenderer();
                // The overlay and the payment object are created on the first entry to the menu
                // and kept for every later visit; a null overlay before then is why other code
                // checks it.
                if (overlay == null) {
                    overlay = new Overlay(STA.instance, STA.communityId, STA.communityKey, -6, -7, 240, 320, 36, 64, this);
                }
                if (payment == null) {
                    int level = 3;
                    (payment = new PaymentImpl(this)).init(STA.instance);
                }
                break;
            case 3:
                menu.menuIndex = 0;
                break;
            case 6:
                scene.markStartTime();
                break;
            case 11:
                menu.saveVolume();
                break;
            // showExit: the main menu comes back with its exit confirm page open.
            case 123:
                exitConfirm = true;
                // Screen 123 never lasts a frame of its own. It sets the flag and queues screen 2,
                // which is applied on a later call, with previousState set to 123.
                requestState(2);
                break;
            case 14:
                menu.flashTick = 0;
                menu.flashing = true;
                playBgm("cover");
                break;
            case 125:
                stopBgm();
                // Sound is turned off before leaving the app. Whether platformRequest fails or
                // not, the app is destroyed right after.
                Draw.setSound(false);
                linkOpened = false;
                try {
                    STA.instance.platformRequest(STA.instance.getAppProperty("GameCenterUrl"));
                } catch (Exception ex) {
                }
                linkOpened = true;
                STA.instance.destroyApp(true);
                STA.instance.notifyDestroyed();
                break;
            case 126:
                // load the "more games" banner images
                stopBgm();
                try {
                    moreGameImages = new ImageSet("moregame", 10, 10);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                moreGameImages.load();
                // Each visit starts at the first game, but trailPoints is not reset, so the light
                // trail continues from its old position.
                promoIndex = 1;
                break;
            default:
                break;
        }
        // Runs for every applied change, including screen 123, which only queues screen 2.
        if (overlay != null) {
            overlay.update(screenState);
        }
        this.liveSceneManager.onEnter();
        if (menu != null) {
            menu.initScreenText();
        }
    }

    /**
     * Only queues the change; screenState stays the same until applyPendingState runs.
     */
    public static void requestState(int state) {
        skipTransition = true;
        pendingState = state;
    }

    /**
     * Left soft-key label at (6, 301). Anchor 20 is TOP|LEFT. drawTextRight uses (234, 301) with
     * anchor 24, which is TOP|RIGHT.
     */
    public static void drawTextLeft(String text, int color) {
        Draw.graphics.setColor(color);
        Draw.graphics.drawString(text, 6, 301, 20);
    }

    private static void drawTextRight(String text, int color) {
        Draw.graphics.setColor(color);
        Draw.graphics.drawString(text, 234, 301, 24);
    }

    /**
     * When the overlay is visible it takes the whole frame: the screen, the SceneManager frame
     * hook and the busy layer are all skipped.
     */
    public final void paint(Graphics graphics) {
        if (overlay != null && overlay.visible) {
            overlay.draw(graphics);
            return;
        }
        switch (screenState) {
            case 0:
                // 268435455 (0x0FFFFFFF) is the value resetKeys stores for no key, so any real
                // key press leaves the splash.
                if (Draw.keyCode != 268435455) {
                    requestState(1);
                }
                menu.drawBackground(Draw.graphics);
                MenuScene.drawFooter(Draw.graphics);
                menu.updateCardIdle();
                if (animFrame < 4) {
                    MenuScene.resources.getImage(16);
                    Draw.graphics.drawImage(MenuScene.resources.image, 120, 295, 33);
                }
                // Cycles from 0 to 7, and the image is drawn on frames 0-3, so it is on for four
                // frames and off for four.
                animFrame = (animFrame + 1) & 7;
                break;

            case 2: {
                // While one of the save layers (5 or 6) is up, the menu is not drawn underneath
                // them.
                if (busy && (subState == 5 || subState == 6)) {
                    break;
                }
                // Cycles from 0 to 3. Image 114 shows on frames 0 and 1. Anchor 40 is
                // BOTTOM|RIGHT, placing both images at the lower right corner.
                animFrame = animFrame + 1 & 3;
                menu.drawCover(graphics);
                MenuScene.resources.getImage(113);
                graphics.drawImage(MenuScene.resources.image, 238, 318, 40);
                if (animFrame < 2) {
                    graphics.drawImage(MenuScene.resources.getImage(114), 240, 320, 40);
                }

                if (exitConfirm) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 240, 320);
                    graphics.setColor(0xFFFFFF);
                    graphics.drawString("\u662f\u5426\u9000\u51fa\u6e38\u620f", 120, 145, 17);
                    graphics.drawString("\u5e76\u524d\u5f80\u8be5\u94fe\u63a5", 120, 175, 17);
                    drawTextLeft("\u786e\u5b9a", 0xFFFFFF);
                    drawTextRight("\u8fd4\u56de", 0xFFFFFF);
                    // -6 on this page queues screen 125, which leaves the app; -7 only closes the
                    // page.
                    if (Draw.keyCode == -6) {
                        requestState(125);
                        break;
                    }
                    if (Draw.keyCode == -7) {
                        exitConfirm = false;
                    }
                    break;
                }
                // Menu keys are ignored while an event runs; only the scene's dialog gets keys,
                // and only when GameScene reports busy.
                if (busy) {
                    if (GameScene.isBusy()) {
                        scene.handleDialogKeys();
                    }
                    break;
                }

                // Stays -1 unless a confirm key was pressed. It is read before resetSlidePanel so
                // that it holds the option chosen at the moment of the press.
                int selected = -1;
                switch (Draw.keyCode) {
                    case -7:
                        stopBgm();
                        requestState(126);
                        fromMenuKey = false;
                        break;
                    case -6:
                    case -5:
                    case 53:
                        selected = menu.selectedOption;
                        menu.resetSlidePanel();
                        playSfx("mok");
                        break;
                    case -2:
                    case 56:
                        // Moving down is clamped at 8. Once the selection passes 5, the window
                        // scrolls: option 6 sets firstVisibleRow to 1, 7 sets it to 2 and 8 sets
                        // it to 3, so six rows are shown at a time.
                        menu.selectedOption++;
                        if (menu.selectedOption > 8) {
                            menu.selectedOption = 8;
                        }
                        if (menu.selectedOption > 5) {
                            if (menu.firstVisibleRow < 3) {
                                menu.firstVisibleRow++;
                            }
                        }
                        // skip the "continue" entry when there is no saved game
                        if (scene.isEmpty() && menu.selectedOption == 1) {
                            menu.selectedOption = Draw.nextIndex(menu.selectedOption, 9, true);
                        }
                        menu.selectNpcRenderer();
                        playSfx("msel");
                        break;
                    case -1:
                    case 50:
                        // Moving up is clamped at 0, and the window scrolls back when the
                        // selection goes above the first visible row.
                        menu.selectedOption--;
                        if (menu.selectedOption < 0) {
                            menu.selectedOption = 0;
                        }
                        if (menu.selectedOption < menu.firstVisibleRow && menu.firstVisibleRow > 0) {
                            menu.firstVisibleRow--;
                        }
                        if (scene.isEmpty() && menu.selectedOption == 1) {
                            menu.selectedOption = Draw.prevIndex(menu.selectedOption, 9, true);
                            // Skipping option 1 upward lands near the top, so the window is reset
                            // to the first row.
                            menu.firstVisibleRow = 0;
                        }
                        menu.selectNpcRenderer();
                        playSfx("mok");
                        break;
                    default:
                        break;
                }

                // Acts on the option read before resetSlidePanel. Option 0 with no saved game
                // starts a new game exactly like option 1; with a save, it starts event 42.
                switch (selected) {
                    case -99:
                        requestState(125);
                        break;
                    case 0:
                        if (scene.isEmpty()) {
                            scene.resetProgress();
                            scene.requestState(0);
                            scene.applyPendingState();
                            // The event is started before the game screen is queued, so the event
                            // layer is already busy when screen 6 is applied on a later call.
                            startEvent(0, true);
                            requestState(6);
                            break;
                        }
                        startEvent(42, true);
                        break;
                    case 1:
                        scene.resetProgress();
                        scene.requestState(0);
                        scene.applyPendingState();
                        startEvent(0, true);
                        requestState(6);
                        break;
                    case 2:
                        requestState(11);
                        break;
                    case 3:
                        // The exit page opens without a screen change, because it is drawn by this
                        // same screen-2 branch.
                        exitConfirm = true;
                        stopBgm();
                        break;
                    case 4:
                        System.out.println("QQ\u793e\u533a");
                        stopBgm();
                        // overlay was created when screen 2 was entered, so it is set whenever
                        // this branch runs.
                        overlay.openCommunity(0);
                        break;
                    case 5:
                        System.out.println("\u79ef\u5206\u699c\u5355");
                        stopBgm();
                        overlay.openRanking(0);
                        break;
                    case 6:
                        requestState(3);
                        break;
                    case 7:
                        requestState(12);
                        break;
                    case 8:
                        stopBgm();
                        // Unlike the -7 key, option 8 sets fromMenuKey to true, so on the promo
                        // page -7 quits the app.
                        requestState(126);
                        fromMenuKey = true;
                        break;
                    default:
                        break;
                }
                break;
            }

            // The cover timeline: the card animation, which hands over to the splash (screen 0)
            // and, after a key, slides the option list in and requests the menu (screen 2).
            case 1:
                menu.drawCover(graphics);
                MenuScene.drawFooter(graphics);
                break;

            case 3:
                menu.drawHelp(graphics);
                break;

            case 6:
                // tick and update run every frame even when a save layer hides the render.
                scene.tick();
                scene.update();
                if (busy && (subState == 5 || subState == 6)) {
                    break;
                }
                scene.render(graphics);
                break;

            case 11:
                menu.drawVolumeSettings(graphics);
                break;

            case 12:
                menu.drawAbout(graphics);
                break;

            // The title flash before the cover; it requests screen 1 when done.
            case 14:
                menu.drawTitleSplash(graphics);
                break;

            case 126: {
                // Two grey 22 px bars at the top and bottom, each with a darker inner fill inset
                // by 1 px.
                Draw.setBackground(0);
                graphics.setColor(0x666666);
                graphics.fillRect(0, 0, 240, 22);
                graphics.fillRect(0, 320 - 22, 240, 22);
                graphics.setColor(0x333333);
                graphics.fillRect(1, 1, 240 - 2, 22 - 2);
                graphics.fillRect(1, 320 - 22 + 1, 240 - 2, 22 - 2);

                // scrolling banner
                Image imgBar = moreGameImages.getImage(9);
                // Clipping to the banner's height keeps the scrolling image inside the top bar.
                // The clip is then restored to the full 240x320 screen.
                graphics.setClip(0, 5, 240, imgBar.getHeight());
                graphics.setColor(0xFFFFFF);
                graphics.drawImage(imgBar, marqueeX, 5, 20);
                marqueeX -= 2;
                if (marqueeX < -imgBar.getWidth()) {
                    marqueeX = 240;
                }
                graphics.setClip(0, 0, 240, 320);

                animCounter++;
                moreGameImages.getImage(2);
                if (animCounter < 5) {
                    graphics.drawRegion(moreGameImages.image, 0, 0, moreGameImages.image.getWidth(),
                            moreGameImages.image.getHeight() / 2, 0, 4, 320 - 4, 20 | 16);
                } else {
                    graphics.drawRegion(moreGameImages.image, 0, moreGameImages.image.getHeight() / 2,
                            moreGameImages.image.getWidth(), moreGameImages.image.getHeight() / 2, 0, 4, 320 - 4, 20 | 16);
                }
                if (animCounter > 10) {
                    animCounter = 0;
                }

                moreGameImages.getImage(7);
                // fromMenuKey picks the right half of image 7, otherwise the left half. Anchor 24
                // is TOP|RIGHT at (236, 316).
                int sx = fromMenuKey ? moreGameImages.image.getWidth() / 2 : 0;
                graphics.drawRegion(moreGameImages.image, sx, 0, moreGameImages.image.getWidth() / 2,
                        moreGameImages.image.getHeight(), 0, 240 - 4, 320 - 4, 24 | 16);

                String title = promoIndex == 1 ? "\u54c6\u5566A\u68a6-\u9053\u5177\u5927\u4f5c\u6218"
                        : promoIndex == 2 ? "\u753b\u4e2a\u5708\u5708\u8bc5\u5492\u4f60"
                        : promoIndex == 3 ? "\u54c6\u5566A\u68a6-\u5927\u96c4\u7684\u6050\u9f99" : "";
                drawOutlinedText(title, 120, 37, 17, 16777215, 16711680);
                // With promoIndex 1, 2 or 3 this loads image 4, 5 or 6.
                Image gameIcon = moreGameImages.getImage(4 + promoIndex - 1);
                graphics.drawImage(gameIcon, 120, 70, 17);

                // block-wipe reveal of the game picture
                graphics.setColor(0);
                // Covers the picture with an 11x7 grid of 16 px cells and shrinks each black
                // square as scrollFrame grows, from the top-left corner outward. The size is i + j
                // + 19 - scrollFrame, capped at 16 and centred in its cell. Cell (0,0) starts
                // shrinking at frame 4 and is gone at frame 19; cell (10,6) starts at 20 and is
                // gone at 35.
                for (int i = 0; i < 11; i++) {
                    for (int j = 0; j < 7; j++) {
                        int cellWidth = i + j + 16 - scrollFrame + 3;
                        int cellHeight = i + j + 16 - scrollFrame + 3;
                        if (cellWidth >= 0 && cellHeight >= 0) {
                            if (cellWidth > 16) cellWidth = 16;
                            if (cellHeight > 16) cellHeight = 16;
                            graphics.fillRect((240 - gameIcon.getWidth()) / 2 + (i << 4) + (16 - cellWidth >> 1),
                                    70 + (j << 4) + (16 - cellHeight >> 1), cellWidth, cellHeight);
                        }
                    }
                }
                scrollFrame++;

                // Initial setup: the box is 3 px outside the icon, and all 16 points start at its
                // top-left corner, moving down.
                if (trailPoints == null) {
                    trailPoints = new int[16][2];
                    trailDx = 0;
                    trailDy = 2;
                    boxLeft = (240 - gameIcon.getWidth()) / 2 - 3;
                    boxTop = 70 - 3;
                    boxRight = (240 + gameIcon.getWidth()) / 2;
                    boxBottom = 70 + gameIcon.getHeight();
                    for (int i = 0; i < trailPoints.length; i++) {
                        trailPoints[i][0] = (240 - gameIcon.getWidth()) / 2 - 3;
                        trailPoints[i][1] = 70 - 3;
                    }
                }

                // a light trail runs around the picture frame, three steps per frame
                for (int step = 0; step < 3; step++) {
                    // Steering rules for the head. It goes down the left edge, right along the
                    // bottom, up the right edge and left along the top. The second if/else pair is
                    // checked after the first, so it wins where both apply.
                    if (trailPoints[0][0] < boxLeft + 2 && trailPoints[0][1] < boxTop + 10) {
                        trailDx = 0;
                        trailDy = 2;
                    } else if (trailPoints[0][1] <= boxTop && trailPoints[0][0] < boxRight + 10) {
                        trailDx = -2;
                        trailDy = 0;
                    }
                    if (trailPoints[0][0] >= boxRight && trailPoints[0][1] > boxBottom - 10) {
                        trailDx = 0;
                        trailDy = -2;
                    } else if (trailPoints[0][1] >= boxBottom && trailPoints[0][0] > boxLeft - 10) {
                        trailDx = 2;
                        trailDy = 0;
                    }

                    trailPoints[0][0] += trailDx;
                    trailPoints[0][1] += trailDy;
                    // After the head moves, each point takes the slot ahead of it. Point 1 then
                    // equals the head, and the last point lags 14 steps behind.
                    for (int i = trailPoints.length - 1; i >= 1; i--) {
                        trailPoints[i][0] = trailPoints[i - 1][0];
                        trailPoints[i][1] = trailPoints[i - 1][1];
                    }
                    // The tail's position decides how much of the frame is painted solid. On the
                    // left edge, only the part down to the tail is painted; on the bottom, the
                    // left side plus the bottom up to the tail; and so on. The solid outline
                    // therefore grows behind the tail over one lap.
                    if (trailPoints[trailPoints.length - 1][0] == boxLeft) {
                        graphics.setColor(16737843);
                        graphics.fillRect(boxLeft, boxTop, 2, trailPoints[trailPoints.length - 1][1] - boxTop);
                    } else if (trailPoints[trailPoints.length - 1][1] == boxBottom + 1) {
                        graphics.setColor(16737843);
                        graphics.fillRect(boxLeft, boxTop, 2, boxBottom + 1 - boxTop);
                        graphics.fillRect(boxLeft, boxBottom + 1, trailPoints[trailPoints.length - 1][0] - boxLeft, 2);
                    } else if (trailPoints[trailPoints.length - 1][0] == boxRight + 1) {
                        graphics.setColor(16737843);
                        graphics.fillRect(boxLeft, boxTop, 2, boxBottom + 1 - boxTop);
                        graphics.fillRect(boxLeft, boxBottom + 1, (boxRight + 3) - boxLeft, 2);
                        graphics.fillRect(boxRight + 1, trailPoints[trailPoints.length - 1][1], 2,
                                boxBottom + 1 - trailPoints[trailPoints.length - 1][1]);
                    } else if (trailPoints[trailPoints.length - 1][1] == boxTop) {
                        graphics.setColor(16737843);
                        graphics.fillRect(boxLeft, boxTop, 2, boxBottom + 1 - boxTop);
                        graphics.fillRect(boxLeft, boxBottom + 1, (boxRight + 3) - boxLeft, 2);
                        graphics.fillRect(boxRight + 1, boxTop, 2, boxBottom + 1 - boxTop);
                        graphics.fillRect(trailPoints[trailPoints.length - 1][0], boxTop,
                                boxRight + 3 - trailPoints[trailPoints.length - 1][0], 2);
                    }
                    for (int i = 0; i < trailPoints.length; i++) {
                        // (16 - i) / 2 uses integer division. The head (i = 0) adds 8 × 0x1300,
                        // giving 0xFF6633 + 0x9800 = 0xFFFE33, and the tail (i = 15) adds 0,
                        // staying at 0xFF6633. So the green rises toward the head.
                        graphics.setColor(16737843 + ((trailPoints.length - i) / 2 * 0x1300));
                        graphics.fillRect(trailPoints[i][0], trailPoints[i][1], 2, 2);
                    }
                    // While the head is in the first 18 px of the top-left corner area, an extra
                    // double white frame is drawn.
                    if (trailPoints[0][0] >= boxLeft + 2 && trailPoints[0][0] <= boxLeft + 20
                            && trailPoints[0][1] < boxTop + 10) {
                        graphics.setColor(16777215);
                        graphics.drawRect((240 - gameIcon.getWidth()) / 2 - 2, 68,
                                gameIcon.getWidth() + 1 + 2, gameIcon.getHeight() + 1 + 2);
                        graphics.drawRect((240 - gameIcon.getWidth()) / 2 - 3, 67,
                                gameIcon.getWidth() + 5, gameIcon.getHeight() + 5);
                    }
                    // a full lap switches to the next game
                    if (trailPoints[0][0] == boxLeft + 2 && trailPoints[0][1] < boxTop + 10) {
                        promoIndex = promoIndex == 3 ? 1 : promoIndex + 1;
                        scrollFrame = 0;
                    }
                }

                // Page dots: a white 56x10 bar, then three 17x8 tiles 18 px apart. The current one
                // is red and the others are 0x333333. Each tile takes a 4x5 cell from image 3,
                // starting 4·i px in, and image 8 is drawn on the current tile with anchor 36,
                // which is BOTTOM|LEFT.
                graphics.setColor(16777215);
                graphics.fillRect(boxLeft + 2, boxBottom - 10, 56, 10);
                Image dots = moreGameImages.getImage(3);
                for (int i = 0; i < 3; i++) {
                    if (promoIndex - 1 == i) {
                        graphics.setColor(16711680);
                    } else {
                        graphics.setColor(3355443);
                    }
                    graphics.fillRect(boxLeft + i * 18 + 4, boxBottom - 9, 17, 8);
                    if (promoIndex - 1 == i) {
                        graphics.drawImage(moreGameImages.getImage(8), boxLeft + i * 18 + 10, boxBottom - 9, 36);
                    }
                    drawClipped(Draw.graphics, dots, boxLeft + i * 18 + 10, boxBottom - 7, i << 2, 0, 4, 5, 20);
                }
                graphics.setColor(16777215);
                graphics.drawRect((240 - gameIcon.getWidth()) / 2 - 1, 69, gameIcon.getWidth() + 1, gameIcon.getHeight() + 1);
                graphics.drawRect((240 - gameIcon.getWidth()) / 2 - 4, 66, gameIcon.getWidth() + 7, gameIcon.getHeight() + 7);

                // bouncing arrows on both sides
                int leftEdge = (240 - gameIcon.getWidth()) / 2 - 20;
                int rightEdge = (240 + gameIcon.getWidth()) / 2 + 20;
                int arrowY = 70 + gameIcon.getHeight() / 2;
                graphics.drawImage(moreGameImages.getImage(0), leftEdge - scrollOffset, arrowY, 6);
                graphics.drawRegion(moreGameImages.getImage(0), 0, 0, moreGameImages.image.getWidth(),
                        moreGameImages.image.getHeight(), 3, rightEdge + scrollOffset, arrowY, 10);
                scrollOffset += scrollDir;
                if (scrollOffset >= 5 || scrollOffset <= 0) {
                    scrollDir = -scrollDir;
                }

                // The text starts 15 px below image 4's height, with 23 px between lines. For
                // example, a 100 px tall image puts the lines at y 185, 208 and 231.
                int textStartY = 70 + moreGameImages.getImage(4).getHeight() + 15;
                for (int i = 0; i < 3; i++) {
                    drawOutlinedText(menuTexts[promoIndex - 1][i], 120, textStartY, 17, 16777215, 26265);
                    textStartY = textStartY + 18 + 5;
                }

                switch (Draw.keyCode) {
                    case -7:
                        if (fromMenuKey) {
                            STA.instance.destroyApp(true);
                            STA.instance.notifyDestroyed();
                            break;
                        }
                        requestState(2);
                        moreGameImages.release();
                        break;
                    case -6: {
                        // The link comes from the app property "Tj" + promoIndex + "Url"; for
                        // example, promoIndex 2 reads "Tj2Url".
                        String link = STA.instance.getAppProperty("Tj" + promoIndex + "Url");
                        STA.openLink(link, !fromMenuKey);
                        break;
                    }
                    case -5:
                    case 53: {
                        String link = STA.instance.getAppProperty("Tj" + promoIndex + "Url");
                        STA.openLink(link, !fromMenuKey);
                        break;
                    }
                    // Stepping to another game resets only the head to the top-left corner moving
                    // down and restarts the wipe. The other 15 points keep their old positions.
                    case -4:
                    case -2:
                    case 54:
                    case 56:
                        promoIndex = promoIndex == 3 ? 1 : promoIndex + 1;
                        trailPoints[0][0] = (240 - gameIcon.getWidth()) / 2 - 3;
                        trailPoints[0][1] = boxTop;
                        trailDx = 0;
                        trailDy = 2;
                        scrollFrame = 0;
                        break;
                    case -3:
                    case -1:
                    case 50:
                    case 52:
                        promoIndex = promoIndex == 1 ? 3 : promoIndex - 1;
                        trailPoints[0][0] = (240 - gameIcon.getWidth()) / 2 - 3;
                        trailPoints[0][1] = boxTop;
                        trailDx = 0;
                        trailDy = 2;
                        scrollFrame = 0;
                        break;
                    default:
                        break;
                }
                break;
            }

            default:
                break;
        }

        // The overlay's per-screen drawing goes after the screen content, so it appears on top of
        // it.
        if (overlay != null) {
            overlay.draw(screenState, graphics);
        }
        this.liveSceneManager.onFrame();

        // inputHandler.start runs on every busy frame, so a stop made by a callback lasts only
        // until the next paint, unless busy has been cleared.
        if (busy) {
            if (busy) {
                this.inputHandler.start();
            }

            switch (subState) {
                case 0:
                    // Layer 0 is idle; it repaints the menu background once after the story layer
                    // has ended.
                    if (this.needsRedraw) {
                        this.menu.drawBackground(graphics);
                        this.needsRedraw = false;
                    }
                    break;
                case 1:
                    scene.paintTop(graphics);
                    // The story layer closes when its text canvas reports finished or a back key
                    // is pressed; then the background is marked for a repaint.
                    if (!scene.canvas.isFinished() && !ScrollText.isBackKey(Draw.keyCode)) {
                        break;
                    }
                    this.resetSub();
                    this.subState = 0;
                    this.needsRedraw = true;
                    break;
                case 2:
                    // Dialog layer. Nothing is drawn while the scene holds its load screen. Keys
                    // 53 and -5 advance a line, and -7 closes the layer and shows bank entry 51.
                    if (!scene.holdingLoadScreen) {
                        if (scene.loadScreenTicks == 0) {
                            // At 0, one frame is skipped and the count drops to -1, so the
                            // dialog starts drawing on the next frame.
                            scene.loadScreenTicks--;
                            break;
                        }
                        scene.paintBottom(graphics);
                        if (Draw.keyCode != 53 && Draw.keyCode != -5) {
                            if (Draw.keyCode == -7) {
                                this.resetSub();
                                this.subState = 0;
                                ImageBank.get(51).show();
                            }
                            break;
                        }
                        if (scene.canvas.handleKey(Draw.keyCode)) {
                            scene.dialogLine++;
                            // Passing dialogLineCount closes the layer, so lines are numbered up
                            // to dialogLineCount inclusive.
                            if (scene.dialogLine > scene.dialogLineCount) {
                                this.resetSub();
                                this.subState = 0;
                                ImageBank.get(51).show();
                                break;
                            }
                            // each line is a 7-char speaker tag, a separator, then the text
                            String line = scene.leftPanel.getLine(scene.dialogLine);
                            // substring(8) skips index 7, the separator, so the text starts right
                            // after it.
                            scene.showMessage(line.substring(0, 7));
                            scene.canvas.setText(line.substring(8));
                            scene.canvas.reflow(220, 68, '|');
                        }
                    }
                    break;
                case 3:
                    scene.paint(graphics);
                    break;
                case 4:
                    // shopMode 5 draws the upgrade view, and the scene is painted over it while
                    // GameScene is busy; every other mode draws the shop.
                    switch (menu.shopMode) {
                        case 5:
                            this.menu.drawUpgrade(graphics, 70);
                            this.menu.handleUpgradeKey();
                            if (GameScene.isBusy()) {
                                scene.paint(graphics);
                            }
                            break;
                        default:
                            this.menu.drawShop(graphics, 83, 202, 207);
                            this.menu.handleShopKey();
                            break;
                    }
                    break;
                case 5:
                    // Layers 5 and 6 share the save screen, in mode 0 and mode 1; layer 6 adds a
                    // popup. goGame opens layer 5 and goLevelSelect opens layer 6.
                    this.menu.drawSaveScreen(graphics, 10, 20, 0);
                    this.menu.handleSaveKey(0);
                    break;
                case 6:
                    this.menu.drawSaveScreen(graphics, 10, 20, 1);
                    this.menu.drawSavePopup(graphics);
                    this.menu.handleSaveKey(1);
                    break;
                case 7:
                    // Waits a set number of frames. setWaitFrames(3), for example, skips three
                    // frames, and on the fourth frame the layer resets GameScene if it is busy and
                    // returns to 0.
                    if (waitFrames > 0) {
                        waitFrames--;
                        break;
                    }
                    if (GameScene.isBusy()) {
                        GameScene.reset();
                    }
                    this.resetSub();
                    this.subState = 0;
                    break;
                case 8:
                    // The done check runs before drawing, so on the frame where the transition
                    // finishes nothing of it is drawn.
                    if (this.scene.isTransitionDone()) {
                        this.resetSub();
                        this.subState = 0;
                        break;
                    }
                    this.scene.drawTransition(graphics);
                    break;
                case 9:
                    // Layer 9 follows the player on every frame until something else changes
                    // subState.
                    this.scene.followPlayer();
                    break;
                default:
                    break;
            }
        }
        // scene is null until enterState with an index from 0 to 9 has run.
        if (scene == null) {
            return;
        }
        if (GameScene.isBusy() && GameScene.isMenuScreen()) {
            scene.paint(graphics);
        }
    }

    // Draws a clipW x clipH cell of img at (dx, dy), taken skipX pixels into the strip.
    public static void drawClipped(Graphics gfx, Image img, int dx, int dy, int skipX, int skipY, int clipW, int clipH, int anchor) {
        gfx.setClip(dx, dy, clipW, clipH);
        gfx.drawImage(img, dx - skipX, dy, 20);
        gfx.setClip(0, 0, 240, 320);
    }

    public final void setSubState(int state) {
        this.subState = state;
    }

    /**
     * The null check lets this run before the input handler exists, unlike resetSub and
     * startEvent.
     */
    public final void cancelBusy() {
        this.busy = false;
        if (inputHandler != null) {
            inputHandler.stop();
        }
    }

    public final void resetSub() {
        this.subState = 0;
        this.inputHandler.reset();
    }

    /**
     * The event is not restarted when the same mode is already running while busy. For example, a
     * second startEvent(42) during event 42 does nothing, while any other mode, or any call when
     * idle, selects the mode, resets it and starts it.
     */
    public final void startEvent(int mode, boolean flag) {
        if (mode == this.inputHandler.getMode() && this.busy) {
            return;
        }
        this.inputHandler.select(mode);
        this.inputHandler.reset();
        this.busy = true;
        this.inputHandler.start();
    }

    /**
     * Unlike refreshScene, this applies the scene's state change right away.
     */
    public final void drawScene(int state) {
        this.scene.requestState(state);
        this.scene.applyPendingState();
    }

    /**
     * Like most callbacks below, this stops the handler before handing control to the scene; paint
     * starts it again on the next frame while busy is still true.
     */
    public final void startScene(int stage, int column, int room) {
        this.inputHandler.stop();
        this.scene.setStage(stage, column, room);
    }

    /**
     * Camera.hold runs after both sizes are written.
     */
    public static void setGameSize(int width, int height) {
        Game.width = width;
        Game.height = height;
        Camera.hold();
    }

    public final void sceneAction(int index, int action) {
        this.inputHandler.stop();
        this.scene.setTowerTarget(index, action);
    }

    public final void goHelp() {
        this.inputHandler.stop();
        this.subState = 9;
    }

    public final void goStory() {
        this.inputHandler.stop();
        this.subState = 1;
        playBgm("story");
    }

    public final void goSettings() {
        this.inputHandler.stop();
        this.subState = 2;
    }

    public final void sceneSound(int soundId) {
        this.scene.selectSound(soundId);
    }

    /**
     * The record for the current tab is loaded before the save screen opens. Keys are cleared so
     * the press that triggered this does not also act on the new layer.
     */
    public final void goGame() {
        this.inputHandler.stop();
        this.menu.menuIndex = 0;
        scene.loadRecord(menu.tabIndex);
        this.subState = 5;
        resetKeys();
    }

    public final void goLevelSelect() {
        this.inputHandler.stop();
        this.menu.menuIndex = 0;
        scene.loadRecord(menu.tabIndex);
        this.subState = 6;
        resetKeys();
    }

    public final void goScene(int id) {
        this.inputHandler.stop();
        this.subState = 3;
        this.scene.show(id);
    }

    public final void sceneCommand(int index, int value) {
        this.scene.setSlotState(index, value);
    }

    public final void openMenu(int page) {
        this.menu.openPauseMenu();
        this.menu.setPanelMode(page);
    }

    public final void goRanking() {
        this.inputHandler.stop();
        this.scene.showRanking();
    }

    public final void sceneDraw(int slot, int x, int y, int dir) {
        this.inputHandler.stop();
        this.scene.spawnNpc(slot, x, y, dir);
    }

    public final void sceneDrawAlt(int id, int x, int y, int dir) {
        this.inputHandler.stop();
        this.scene.spawnBoss(id, x, y, dir);
    }

    public final void sceneDrawMid(int velocityX, int velocityY, int targetX) {
        this.inputHandler.stop();
        this.scene.setPlayerSpeed(velocityX, velocityY, targetX);
    }

    public final void sceneDrawFull(int index, int action, int frame, int timer) {
        this.inputHandler.stop();
        this.scene.setMissileTarget(index, action, frame, timer);
    }

    public final void sceneDrawRect(int index, int dx, int dy, int timer) {
        this.inputHandler.stop();
        this.scene.setTowerSpeed(index, dx, dy, timer);
    }

    public final void sceneDrawSmall(int index, int column, int fromRight) {
        this.scene.setStartPosition(index, column, fromRight);
    }

    public final void menuSelect(int option) {
        this.menu.openShop(option);
    }

    /**
     * Layer 8 draws the scene transition until the scene reports it is done.
     */
    public final void startMode(int kind, boolean closing, int delay) {
        this.inputHandler.stop();
        this.subState = 8;
        this.scene.setTransition(kind, closing, delay);
    }

    public final void setWaitFrames(int frames) {
        this.waitFrames = frames;
        this.inputHandler.stop();
        this.subState = 7;
    }

    /**
     * 268435455 (0x0FFFFFFF) is the no-key value for both lastKey and keyCode, and all bits of
     * keyState are cleared.
     */
    public static void resetKeys() {
        Draw.lastKey = 268435455;
        Draw.keyCode = 268435455;
        Draw.keyState = 0;
    }

    /**
     * Screen 123 reopens the menu with its exit confirm page showing; the flag argument is not
     * read.
     */
    public final void showExit(boolean flag) {
        requestState(123);
    }

    /**
     * Sound is switched back on for every result. -1 marks the scene not loaded. 1 advances field
     * 0 by 1, commits flags and marks it loaded. Any other value only restores sound.
     */
    public final void handlePurchase(int result) {
        Draw.setSound(true);
        switch (result) {
            case -1:
                this.scene.loaded = false;
                this.scene.dialogSteps = -1;
                this.scene.dirty = false;
                return;
            case 1:
                this.scene.advanceField((byte) 0, 1);
                this.scene.commitFlags();
                this.scene.loaded = true;
                this.scene.dialogSteps = -1;
                this.scene.dirty = false;
                break;
            default:
                break;
        }
    }

    /**
     * Picks order codes by scene.paymentId and by payment.status: status 0 uses the three-argument
     * send and status 1 the two-string send. Sound is switched off first and only handlePurchase
     * turns it on again, so an id or status that sends nothing leaves sound off.
     */
    public final void payOrder() {
        Draw.setSound(false);
        switch (this.scene.paymentId) {
            case 106:
                if (payment.status() == 0) {
                    payment.send(2, "01", "01");
                    return;
                }
                if (payment.status() == 1) {
                    payment.send("10600000000000", "YX,APP_ID,1,PAY_KEY_1,CHANNEL_ID");
                    return;
                }
                break;
            case 110:
                if (payment.status() == 0) {
                    payment.send(2, "02", "02");
                    return;
                }
                if (payment.status() == 1) {
                    payment.send("10600000000000", "YX,APP_ID,2,PAY_KEY_2,CHANNEL_ID");
                    return;
                }
                break;
            case 112:
                if (payment.status() == 0) {
                    payment.send(2, "03", "03");
                    return;
                }
                if (payment.status() == 1) {
                    payment.send("10600000000000", "YX,APP_ID,2,PAY_KEY_2,CHANNEL_ID");
                    return;
                }
                break;
            case 113:
                if (payment.status() == 0) {
                    payment.send(2, "03", "04");
                    return;
                }
                if (payment.status() == 1) {
                    payment.send("10600000000000", "YX,APP_ID,2,PAY_KEY_2,CHANNEL_ID");
                    return;
                }
                break;
            case 115:
                if (payment.status() == 0) {
                    payment.send(2, "13", "05");
                    return;
                }
                if (payment.status() == 1) {
                    payment.send("10600000000000", "YX,APP_ID,3,PAY_KEY_3,CHANNEL_ID");
                    return;
                }
                break;
            case 116:
                if (payment.status() == 0) {
                    payment.send(2, "14", "06");
                    return;
                }
                if (payment.status() == 1) {
                    payment.send("10600000000000", "YX,APP_ID,4,PAY_KEY_4,CHANNEL_ID");
                }
                break;
            default:
                break;
        }
    }

    /**
     * Draws text with a 1 px outline in outlineColor under the fill color. The outline is
     * skipped when both colours are equal, and a null string draws nothing.
     */
    public static void drawOutlinedText(String text, int x, int y, int anchor, int color, int outlineColor) {
        if (text == null) {
            return;
        }
        // The outline is four copies offset by one pixel left, right, up and down, drawn before
        // the fill so that the fill sits on top.
        if (outlineColor != color) {
            Draw.graphics.setColor(outlineColor);
            Draw.graphics.drawString(text, x - 1, y, anchor);
            Draw.graphics.drawString(text, x + 1, y, anchor);
            Draw.graphics.drawString(text, x, y - 1, anchor);
            Draw.graphics.drawString(text, x, y + 1, anchor);
        }
        Draw.graphics.setColor(color);
        Draw.graphics.drawString(text, x, y, anchor);
    }

    /**
     * Only sets Draw's background to 0.
     */
    public final void resetInput() {
        Draw.setBackground(0);
    }

    /**
     * Draws white text at the left soft-key spot, the same spot used by drawTextLeft.
     */
    public final void drawCenterText(String text) {
        drawTextLeft(text, 0xFFFFFF);
    }

    public final void drawRightText(String text) {
        drawTextRight(text, 0xFFFFFF);
    }

    public final void setLoop(boolean enabled) {
        Draw.setSound(enabled);
    }

    /**
     * Sets screenState directly instead of queueing it. No teardown or leave/enter hooks run, the
     * counters are not reset, previousState is unchanged and markStartTime is not called.
     */
    public final void goLevelStart() {
        screenState = 6;
        playBgm("lsel");
    }

    public final void goFirstScene() {
        requestState(2);
    }
    /**
     * Same effect as goFirstScene, but callable without an instance.
     */
    public static void releaseScene() { requestState(2); }

    /**
     * Only queues state 4 in the scene; it takes effect when the scene applies its pending state.
     */
    public final void refreshScene() {
        this.scene.requestState(4);
    }

    /**
     * Runs the same steps as a successful purchase result.
     */
    public final void playLoopIntro() {
        handlePurchase(1);
    }

    public final void showScene(int state) {
        requestState(state);
    }

    /**
     * Created on the first entry to screen 2. Until then it is null, which is why paint and
     * applyPendingState check it.
     */
    public static Overlay overlay;
}
