package app.game;

import lib.engine.fx.Overlay;
import engine.core.entity.Effect;
import engine.core.entity.Hero;
import engine.core.entity.ImageBank;
import engine.core.entity.LevelData;
import engine.core.entity.Missile;
import lib.engine.game.RenderFactory;
import lib.engine.game.Renderer;
import lib.core.res.ResourceBank;
import lib.engine.graphics.sprite.Sprite;
import lib.core.gfx.ImageSet;
import app.text.Draw;
import app.text.ScrollText;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Menu, pause, shop, save, upgrade and loading screens on a 240 x 320 canvas. Most methods both
 * read Draw.keyCode and advance per-call animation counters, so each call is one frame.
 */
public final class GameScene2 {
    private static int invalidIndex = -1;
    /**
     * Shared by all instances and the static helpers. It must be built by loadResources with an id
     * in 10..19 before any draw method runs.
     */
    public static ImageSet resources;
    private GameScreen host;
    private ScrollText textRenderer;
    public ScrollText strings;
    private Missile[] spriteSlots;
    public Sprite cardSprite;
    private int bgOffsetX = 0;
    private int bgOffsetY = 0;
    private int bgFrameTick = 0;
    private int textY = 0;
    public int selectedOption = 0;
    private int introState = 0;
    private int introTick = 0;
    private int sequenceState = 0;
    private int sequenceTick = 0;
    public int menuIndex = 0;
    /**
     * Page-title frames in image 12 are 71 x 17; frame n starts at y n * 17.
     */
    private static int frameWidth = 71;
    private static int frameHeight = 17;
    private static int panelWidth = 143;
    private static int pageHeight = 128;
    /**
     * Help pages run 0..8, as text ids 3..11.
     */
    private static int lastMenuIndex = 8;
    private int subIndex = 0;
    private int cursorInPage = 0;
    private int originX = 0;
    private Image imageLeft;
    private Image imageMiddle;
    private Image imageBottomRight;
    private Image imageRight;
    private Image imageTop;
    private Image imageBottom;
    private Image imageTabActive;
    private Image imageTabStrip;
    private int tabStripWidth = 172;
    private static int tabCount = 6;
    private static int tabWidth = 22;
    private static int tabHeight = 22;
    private static int menuCount = 6;
    public int focusIndex = 0;
    private boolean inputLocked = true;
    private int[] waveOffsets;
    private int waveAmplitude;
    private int waveTick;
    private int blinkPhase;
    private int itemWidth;
    private int itemHeight;
    private int slotCount;
    public int firstVisibleRow;
    private static int questRowCount = 4;
    private int scrollOffset;
    private int scrollTick;
    private LevelData currentRecord;
    private Hero inventory;
    private Renderer itemRenderer;
    public int flashTick;
    public boolean flashing;
    private int pageSize;
    private int columns;
    private int spinFrame;
    private int lastPage;
    private int spareIndex;
    private int levelCount;
    private int levelIndex;
    private int skillPageCount;
    private int skillPage;
    public int shopCursor;
    private int pageIndex;
    private int pageLimit;
    public int shopMode;
    public boolean subMenuActive;
    private boolean confirming;
    private int quantity;
    private int[] itemIds;
    private int slotsPerRow;
    private int selRow;
    private int selCol;
    /**
     * Element description bars in image 10 are 71 x 11 frames.
     */
    private static int barWidth = 71;
    private static int barFrameH = 11;
    private int cursorX;
    private int cursorY;
    private static int sparkCount = 4;
    private int blinkCounter;
    private int[] hopOffsets;
    /**
     * Height the slide panel opens to; its body is tiled to fill it.
     */
    private static int panelTargetHeight = 290;
    private int slideOffset;
    private boolean slideDone;
    private int panelMenuIndex;
    private int swingX;
    private int swingTick;
    private int slideState;
    private int panelY;
    private int flagType;
    private int bubbleX;
    private int bubbleY;
    private int bgIndex;
    private int savedFrameCount;
    private int badgeOffset;
    private int bobOffset;
    private int bobDir;
    private int bobTick;
    private int bobFrame;
    /**
     * Dark columns an empty bar receives; the bars are 63 px.
     */
    private static int barMaxA = 63;
    private static int barMaxB = 63;
    private static int barMaxC = 63;
    private static int barHeight = 4;
    private static int barPadY = 3;
    private static int rowCount = 3;
    private boolean popupOpen;
    private int popupAnim;
    private int popupTargetH;
    private boolean popupAppearing;
    private int popupChoice;
    private int popupMode;
    public int tabIndex;
    private Image frameFill;
    private Image frameTopLeft;
    private Image frameBottomLeft;
    private Image frameRightEdge;
    private Image frameTopEdge;
    private Image frameBottomEdge;
    private Image frameTopRight;
    private Image frameBottomRight;
    private static int bottomBarH = 30;
    private int validIndex;
    private int[] upgradeSlots;
    public int panelMode;
    // Hint state that the scene's dialogs 32 and 51 read and reset.
    public int hintCount;
    public boolean hintShown;
    private int blinkTick;
    private int arrowTick;
    /**
     * Glyph width of digit style 0. It also spaces page counters and prices.
     */
    public static int slotSpacing = 8;
    private static int iconH0 = 8;
    private static int iconW1 = 8;
    private static int iconH1 = 8;
    private static int iconW2 = 5;
    private static int iconH2 = 8;
    private static int iconW3 = 15;
    private static int iconH3 = 18;
    public int progressStep;
    public int progressValue;
    private int buttonW;
    private int buttonH;
    private int bobPhase;
    private int menuSelected;
    private int menuBob;

    /**
     * Sets the tuning values the menus rely on. The grids and shop share 10-cell pages of 5
     * columns.
     */
    public GameScene2(GameScreen host) {
        String[] ss = {"\u6c7d\u6c34", "\u9e21\u8089\u4e32", "\u52a8\u611f\u6c49\u5821", "\u51b0\u6dc7\u6dcb",
                "\u91d1\u4e4b\u679c\u5b9e", "\u6728\u4e4b\u679c\u5b9e", "\u6c34\u4e4b\u679c\u5b9e",
                "\u706b\u4e4b\u679c\u5b9e", "\u571f\u4e4b\u679c\u5b9e", "\u7ecf\u9a8c\u679c\u5b9e",
                "\u91d1\u94a5\u5319", "\u7ea2\u6c34\u6676", "\u72ac\u7259", "\u82b1\u74e3", "\u9aa8\u8d28\u5438\u7ba1",
                "\u602a\u9e1f\u86cb", "\u9cc4\u9c7c\u7684\u773c\u6cea", "\u56f4\u5dfe", "\u996d\u56e2", "\u58a8\u955c",
                "\u6028\u5ff5\u77f3", "\u5154\u5b50\u5c3e\u5df4", "\u4e4c\u9e26\u7fbd\u6bdb",
                "\u9ec4\u91d1\u4fbf\u4fbf", "\u5047\u53d1", "\u98ce\u8863", "\u8611\u83c7", "\u7a7a\u74f6\u5b50"};
        String[] ss1 = {"\u5976\u74f6", "\u5564\u9152", "\u5c0f\u718a\u997c\u5e72", "\u6212\u6307",
                "\u5154\u5a03\u5a03", "\u5199\u771f\u96c6", "\u5f55\u5f71\u673a", "\u5408\u5bb6\u6b22CD",
                "\u6253\u6298\u5355", "\u9ad8\u7ea7\u6c90\u6d74\u6db2", "\u840cP\u5a03\u5a03", "\u9aa8\u5934",
                "\u5bff\u53f8", "\u773c\u955c", "\u65e0\u5c3e\u718a", "\u6b66\u58eb\u5200"};
        waveAmplitude = 2;
        waveTick = 0;
        blinkPhase = 0;
        itemWidth = 25;
        itemHeight = 20;
        // The in-game menu list has 7 entries, subIndex 0..6.
        slotCount = 7;
        pageSize = 10;
        columns = 5;
        spinFrame = 0;
        lastPage = 0;
        spareIndex = 0;
        // 5 item pages of 10 give 50 inventory cells.
        levelCount = 5;
        levelIndex = 0;
        // 2 skill pages give 20 skill cells.
        skillPageCount = 2;
        skillPage = 0;
        // Column 0 is the element icon and columns 1..4 are its levels.
        slotsPerRow = 5;
        selRow = 0;
        selCol = 0;
        blinkCounter = 0;
        // One hop offset per volume step.
        hopOffsets = new int[]{2, 2, 2, 2};
        slideOffset = 0;
        slideDone = false;
        panelMenuIndex = 0;
        swingX = 2;
        swingTick = 0;
        slideState = 0;
        panelY = 0;
        flagType = 0;
        bubbleX = 60;
        bubbleY = 10;
        bgIndex = 0;
        badgeOffset = 0;
        bobOffset = 0;
        bobDir = 1;
        bobTick = 0;
        bobFrame = 0;
        tabIndex = 0;
        validIndex = 0;
        progressStep = 0;
        progressValue = 0;
        buttonW = 7;
        buttonH = 10;
        this.host = host;
        textRenderer = new ScrollText();
        strings = new ScrollText();
        // Three effect slots; only slot 0 is used here.
        spriteSlots = new Missile[3];
    }

    /**
     * sceneId / 10 picks a group. 0..9 load image and sprite banks and the cover sprite. 10..19
     * build the shared static resources. 20..29 load text and effects from GameScreen.bigImage.
     * Other ids load nothing.
     */
    public final void loadResources(int sceneId) throws IOException {
        switch (sceneId / 10) {
            case 0:
                ImageBank.load(new int[]{1, 2, 3, 11, 12, 13, 94, 99});
                ResourceBank.load(new String[]{"role", "npc"});
                cardSprite = new Sprite("coverdata", 50);
                return;
            case 1:
                (resources = new ImageSet("gmenu", 183, 183)).load();
                return;
            case 2:
                Draw.load(GameScreen.bigImage.getEntry(153));
                Effect.load(GameScreen.bigImage.getEntry(13));
                strings.load(GameScreen.bigImage.getEntry(1));
                break;
            default:
                break;
        }
    }
    public final void loadScene(int sceneId) throws IOException { loadResources(sceneId); }

    /**
     * Exceptions are printed and swallowed, and callers go on drawing whatever textRenderer holds.
     */
    private void loadText(int i1) {
        try {
            textRenderer.load(GameScreen.bigImage.getEntry(i1));
            return;
        } catch (Exception e1) {
            Exception e2 = e1;
            e1.printStackTrace();
            return;
        }
    }

    /**
     * State 3 starts on help page 0 (text 3, matching drawHelp's 3 + menuIndex). State 12 shows
     * text 2. State 6 loads nothing.
     */
    public final void initScreenText() {
        switch (GameScreen.screenState) {
            case 3:
                showText(3);
                return;
            case 6:
                return;
            case 12:
                showText(2);
                break;
            default:
                break;
        }
    }
    public final void refreshRenderer() { initScreenText(); }

    /**
     * Tiles the wallpaper and scrolls it diagonally 2 px per call. The extra column and row, plus
     * the start one tile above, keep the screen covered at any offset.
     */
    public final void drawBackground(Graphics graphics) {
        resources.select(7);
        int width = resources.select(7).getWidth();
        int height = resources.select(7).getHeight();
        // Worked: a 32 px tile gives 8 + 1 columns, 288 px, enough for the 240 px width at any
        // offset.
        int i1 = 240 / width + 1;
        int i2 = 320 / height + 1;
        for (int i3 = 0; i3 < i1 + 1; i3++) {
            for (int i4 = 0; i4 < i2 + 1; i4++) {
                graphics.drawImage(resources.image, width * i3 - bgOffsetX, height * i4 - height + bgOffsetY, 20);
            }
        }
        bgFrameTick++;
        // The tick wraps at 1, so the scroll advances on every call.
        if (bgFrameTick == 1) {
            bgFrameTick = 0;
            bgOffsetX += 2;
            bgOffsetY += 2;
            // The wrap test uses ==, so the tile width must be even for the offset to return to 0.
            // Y resets together with X.
            if (bgOffsetX == width) {
                bgOffsetX = 0;
                bgOffsetY = 0;
            }
        }
    }
    public final void paint(Graphics graphics) { drawBackground(graphics); }

    /**
     * Drawn only in screen states 0, 1 and 2. Anchor 33 is BOTTOM|HCENTER, so the image sits on
     * the screen's bottom edge.
     */
    public static void drawFooter(Graphics graphics) {
        if (GameScreen.screenState == 1 || GameScreen.screenState == 0 || GameScreen.screenState == 2) {
            resources.select(4);
            graphics.drawImage(resources.image, 120, 320, 33);
        }
    }

    public final void drawCover(Graphics graphics) {
        drawBackground(graphics);
        drawIntro(graphics);
    }
    public final void render(Graphics graphics) { drawCover(graphics); }

    /**
     * Idle card animation. For 10 ticks frames 18 and 27 alternate every 2 ticks, then frame 26
     * holds for 2 ticks, then it repeats.
     */
    public final void updateCardIdle() {
        switch (introState) {
            case 0:
                introTick++;
                // (tick - 1) / 2 % 2: ticks 1-2 give frame 18, ticks 3-4 give 27, and so on.
                if ((introTick - 1) / 2 % 2 > 0) {
                    cardSprite.setFrame(27);
                } else {
                    cardSprite.setFrame(18);
                }
                if (introTick == 10) {
                    introTick = 0;
                    introState = 1;
                }
                break;
            case 1:
                introTick++;
                if (introTick == 2) {
                    introTick = 0;
                    introState = 0;
                }
                cardSprite.setFrame(26);
                break;
            default:
                break;
        }
        // The card's pivot is placed at (120, 165).
        cardSprite.draw(120 - cardSprite.getPivotX(), 165 - cardSprite.getPivotY(), 0, false);
    }
    public final void updateIntro() { updateCardIdle(); }

    public final void drawIntro(Graphics graphics) {
        // 350 is below the 320 px screen. The option list is drawn off-screen until the timeline
        // reaches frame 20 and moves it under the card.
        textY = 350;
        switch (sequenceState) {
            case 0:
                sequenceTick++;
                // Each sprite frame lasts two ticks. Only frames 0..25 are set, so at frame 26
                // (ticks 52 and 53) the sprite stays on frame 25.
                if (sequenceTick / 2 <= 25) {
                    cardSprite.setFrame(0 + sequenceTick / 2);
                }
                switch (sequenceTick / 2) {
                    case 18:
                        // Tick 36 is bumped to 37 here, so the next call lands on 38, which is
                        // frame 19. requestState(0) therefore fires once instead of on both ticks
                        // of frame 18.
                        sequenceTick++;
                        GameScreen.requestState(0);
                        break;
                    case 20:
                    case 21:
                    case 22:
                    case 23:
                    case 24:
                    case 25:
                        // The list sits just below the card: card bottom + itemHeight/2 + 5, which
                        // is the card bottom + 15 with itemHeight 20.
                        textY = 165 - cardSprite.getPivotY() + cardSprite.getHeight() + (itemHeight >> 1) + 5;
                        break;
                    case 26:
                        textY = 165 - cardSprite.getPivotY() + cardSprite.getHeight() + (itemHeight >> 1) + 5;
                        GameScreen.requestState(2);
                        sequenceState++;
                        break;
                    default:
                        break;
                }
                drawMenuList(graphics, 120, textY, selectedOption, false);
                cardSprite.draw(120 - cardSprite.getPivotX(), 165 - cardSprite.getPivotY(), 0, false);
                return;
            // The timeline has finished. The card holds its last frame and the option list stays
            // under it every call.
            case 1:
                cardSprite.setFrame(25);
                cardSprite.draw(120 - cardSprite.getPivotX(), 165 - cardSprite.getPivotY(), 0, false);
                textY = 165 - cardSprite.getPivotY() + cardSprite.getHeight() + (itemHeight >> 1) + 5;
                drawMenuList(graphics, 120, textY, selectedOption, false);
                break;
            default:
                break;
        }
    }

    private void drawText(int i1, int i2) {
        textRenderer.draw(i1, i2, 20, true, false);
    }

    /**
     * Pages 0..8 wrap in both directions, and each change reflows text 3 + menuIndex.
     */
    public final void drawHelp(Graphics graphics) {
        switch (Draw.keyCode) {
            case -7:
                GameScreen.requestState(GameScreen.previousState);
                break;
            case -4:
            case 54:
                menuIndex++;
                if (menuIndex > lastMenuIndex) {
                    menuIndex = 0;
                }
                showText(3 + menuIndex);
                break;
            case -3:
            case 52:
                menuIndex--;
                if (menuIndex < 0) {
                    menuIndex = lastMenuIndex;
                }
                showText(3 + menuIndex);
                break;
            default:
                break;
        }
        drawBackground(graphics);
        drawSlidePanel(graphics, true);
        drawSoftKey(graphics, 1, false);
    }
    public final void drawOptions(Graphics graphics) { drawHelp(graphics); }

    public final void drawAbout(Graphics graphics) {
        switch (Draw.keyCode) {
            case -7:
                GameScreen.requestState(GameScreen.previousState);
                break;
            default:
                break;
        }
        drawBackground(graphics);
        drawSlidePanel(graphics, true);
        drawSoftKey(graphics, 1, false);
    }
    public final void drawPanel(Graphics graphics) { drawAbout(graphics); }

    /**
     * Text is reflowed into the 143 x 128 box that the slide panel draws.
     */
    private void showText(int i1) {
        loadText(i1);
        textRenderer.setPrimaryColor(12992277);
        textRenderer.reflowDefault(panelWidth, pageHeight);
    }

    /**
     * Pause menu input. While inputLocked, keys move across the six tabs. Confirm unlocks a tab's
     * contents, and back or moving up past the first row locks them again.
     */
    public final void handlePauseMenuKey() {
        if (inputLocked) {
            switch (Draw.keyCode) {
                case -7:
                    // The back key on the tab strip switches the scene to state 1 immediately
                    // rather than on its next update.
                    host.scene.requestState(1);
                    host.scene.applyPendingState();
                    break;
                case -6:
                case -5:
                case -2:
                case 53:
                case 56:
                    resetScroll();
                    // Tabs 0 and 3 have nothing to focus inside, so confirm only resets scrolling
                    // there. The other tabs unlock input for their contents.
                    if (focusIndex != 0 && focusIndex != 3) {
                        inputLocked = false;
                        return;
                    }
                    break;
                case -4:
                case 54:
                    focusIndex++;
                    if (focusIndex > menuCount - 1) {
                        focusIndex = 0;
                    }
                    resetFocusState();
                    return;
                case -3:
                case 52:
                    focusIndex--;
                    if (focusIndex < 0) {
                        focusIndex = menuCount - 1;
                    }
                    resetFocusState();
                    return;
                case -1:
                case 50:
                    inputLocked = true;
                    return;
                default:
                    break;
            }
            return;
        }
        // Below this point input goes to the focused tab. Breaking out of this label keeps it
        // unlocked; falling out of the inner switch reaches the relock at the end.
        handled:
        switch (focusIndex) {
            case 1:
                switch (Draw.keyCode) {
                    case -7:
                        inputLocked = true;
                        break;
                    case -6:
                    case -5:
                    case 53: {
                        // The cell's flat index is page * 10 + cell, so page 2 cell 3 is slot 23.
                        int a1 = inventory.getItemId(levelIndex * pageSize + cursorInPage, true);
                        int i1 = a1;
                        // Only ids 17..26 are consumed. Any other id is left alone and the input
                        // stays unlocked.
                        if ((a1 >= 17 && a1 <= 26 ? 1 : 0) != 0) {
                            switch (i1) {
                                case 17:
                                    // Integer percentages round down: with maxHp 130, 25% restores
                                    // 32.
                                    inventory.restoreHp(inventory.getMaxHp() * 25 / 100);
                                    break;
                                case 18:
                                    inventory.restoreHp(inventory.getMaxHp() * 50 / 100);
                                    break;
                                case 19:
                                    inventory.restoreHp(inventory.getMaxHp());
                                    break;
                                case 21:
                                    inventory.addMetal(3);
                                    break;
                                case 22:
                                    inventory.addWood(5);
                                    break;
                                case 23:
                                    inventory.addWater(1);
                                    break;
                                case 24:
                                    inventory.addFire(1);
                                    break;
                                case 25:
                                    inventory.addEarth(2);
                                    break;
                                case 26:
                                    inventory.addExp(1000);
                                    break;
                                default:
                                    break;
                            }
                            // Exactly one unit is removed per use, whatever the id.
                            inventory.addItem(i1, -1);
                            int i2 = cursorX;
                            int y = cursorY;
                            if (spriteSlots != null) {
                                spriteSlots[0] = null;
                                spriteSlots[0] = new Missile(61, i2, y);
                            }
                            break handled;
                        }
                        break;
                    }
                    case -4:
                    case 54:
                        cursorInPage++;
                        // Stepping past a page's last cell moves to the next page, and on the last
                        // page the cursor clamps. Worked: pageSize 10, levelCount 5; cell 9 of
                        // page 0 goes to page 1 cell 0, and cell 9 of page 4 stays.
                        if (cursorInPage >= pageSize) {
                            levelIndex++;
                            if (levelIndex >= levelCount) {
                                levelIndex = levelCount - 1;
                                cursorInPage = pageSize - 1;
                            } else {
                                cursorInPage -= pageSize;
                            }
                        }
                        resetScroll();
                        break handled;
                    case -3:
                    case 52:
                        cursorInPage--;
                        if (cursorInPage < 0) {
                            levelIndex--;
                            if (levelIndex < 0) {
                                levelIndex = 0;
                                cursorInPage = 0;
                            } else {
                                cursorInPage += pageSize;
                            }
                        }
                        resetScroll();
                        break handled;
                    case -2:
                    case 56:
                        // A row step adds columns (5). Worked: cell 7 becomes 12, which is page+1
                        // cell 2. On the last page it steps back and stays at 7.
                        cursorInPage += columns;
                        if (cursorInPage >= pageSize) {
                            levelIndex++;
                            if (levelIndex >= levelCount) {
                                levelIndex = levelCount - 1;
                                cursorInPage -= columns;
                            } else {
                                cursorInPage -= pageSize;
                            }
                        }
                        resetScroll();
                        break handled;
                    case -1:
                    case 50:
                        // Worked: cell 2 becomes -3, which is cell 7 of the previous page. On page
                        // 0 the cell is restored and focus returns to the tab strip.
                        cursorInPage -= columns;
                        if (cursorInPage < 0) {
                            levelIndex--;
                            if (levelIndex < 0) {
                                levelIndex = 0;
                                cursorInPage += columns;
                                inputLocked = true;
                            } else {
                                cursorInPage += pageSize;
                            }
                        }
                        resetScroll();
                        break handled;
                    default:
                        break;
                }
                return;
            case 2:
                switch (Draw.keyCode) {
                    case -7:
                        inputLocked = true;
                        break;
                    case -6:
                    case -5:
                    case 53:
                        break handled;
                    case -4:
                    case 54:
                        selCol++;
                        // Only 4 columns (0..3) are selectable, because grid column 0 is the
                        // element icon and the cursor is drawn at col + 1. Worked: column 3 steps
                        // to 4 % 4 = 0.
                        selCol %= slotsPerRow - 1;
                        resetScroll();
                        break handled;
                    case -3:
                    case 52:
                        selCol--;
                        // Adding 4 before the modulo keeps the result non-negative: -1 becomes 3.
                        selCol = (selCol + slotsPerRow - 1) % (slotsPerRow - 1);
                        resetScroll();
                        break handled;
                    case -2:
                    case 56:
                        selRow++;
                        // Three element rows, wrapping from 2 to 0.
                        selRow %= 3;
                        resetScroll();
                        break handled;
                    case -1:
                    case 50:
                        selRow--;
                        // Moving up from the top row returns focus to the tab strip.
                        if (selRow < 0) {
                            selRow = 0;
                            inputLocked = true;
                        }
                        resetScroll();
                        break handled;
                    default:
                        break;
                }
                return;
            case 4:
                switch (Draw.keyCode) {
                    case -7:
                        inputLocked = true;
                        break;
                    case -6:
                    case -5:
                    case 53:
                        break handled;
                    case -4:
                    case 54:
                        cursorInPage++;
                        if (cursorInPage >= pageSize) {
                            skillPage++;
                            if (skillPage >= skillPageCount) {
                                skillPage = skillPageCount - 1;
                                cursorInPage = pageSize - 1;
                            } else {
                                cursorInPage -= pageSize;
                            }
                        }
                        resetScroll();
                        break handled;
                    case -3:
                    case 52:
                        cursorInPage--;
                        if (cursorInPage < 0) {
                            skillPage--;
                            if (skillPage < 0) {
                                skillPage = 0;
                                cursorInPage = 0;
                            } else {
                                cursorInPage += pageSize;
                            }
                        }
                        resetScroll();
                        break handled;
                    case -2:
                    case 56:
                        cursorInPage += columns;
                        if (cursorInPage >= pageSize) {
                            skillPage++;
                            if (skillPage >= skillPageCount) {
                                skillPage = skillPageCount - 1;
                                cursorInPage -= columns;
                            } else {
                                cursorInPage -= pageSize;
                            }
                        }
                        resetScroll();
                        break handled;
                    case -1:
                    case 50:
                        cursorInPage -= columns;
                        if (cursorInPage < 0) {
                            skillPage--;
                            if (skillPage < 0) {
                                skillPage = 0;
                                cursorInPage += columns;
                                inputLocked = true;
                            } else {
                                cursorInPage += pageSize;
                            }
                        }
                        resetScroll();
                        break handled;
                    default:
                        break;
                }
                return;
            case 5:
                switch (Draw.keyCode) {
                    case -7:
                        break;
                    case -6:
                    case -5:
                    case 53:
                        switch (subIndex) {
                            case 0:
                                host.scene.setState((byte) 6);
                                break;
                            case 1:
                                if (host.scene.isIdle()) {
                                    host.selectItem(43, true);
                                    break;
                                }
                                host.selectItem(53, true);
                                break;
                            case 2:
                                host.selectItem(42, true);
                                break;
                            case 3:
                                GameScreen.requestState(11);
                                break;
                            case 4:
                                resetSlidePanel();
                                GameScreen.requestState(3);
                                break;
                            case 5:
                                host.selectItem(49, true);
                                break;
                            case 6:
                                GameScreen.stopBgm();
                                GameScreen.overlay.setMode(1);
                                break;
                            default:
                                break;
                        }
                        // Every confirmed entry also clears the camera, and input stays unlocked.
                        GameScreen.clearCamera();
                        return;
                    case -4:
                    case 54:
                        return;
                    case -3:
                    case 52:
                        return;
                    case -2:
                    case 56:
                        subIndex++;
                        // Wrapping from the last entry to 0 returns without relocking. Moving up
                        // from the first entry relocks.
                        if (subIndex > slotCount - 1) {
                            subIndex = 0;
                            return;
                        }
                        break handled;
                    case -1:
                    case 50:
                        subIndex--;
                        if (subIndex < 0) {
                            subIndex = 0;
                            break;
                        }
                        break handled;
                    default:
                        break handled;
                }
                // Reached by the back key or by moving up from the first entry.
                inputLocked = true;
                break;
            default:
                break;
        }
    }
    public final void handlePauseKeys() { handlePauseMenuKey(); }

    /**
     * Called on every tab change. It relocks input and resets the new tab's cursor. Tab 0 rebuilds
     * the hero renderer so it reflects the current board.
     */
    private void resetFocusState() {
        inputLocked = true;
        switch (focusIndex) {
            case 0:
                inventory = host.scene.getBoard();
                itemRenderer = RenderFactory.createHero(1, inventory.getCharacterType());
                itemRenderer.setSprite(inventory.getSprite());
                return;
            case 1:
                levelIndex = 0;
                cursorInPage = 0;
                return;
            case 2:
                selRow = 0;
                selCol = 0;
                return;
            case 3:
                resetScroll();
                return;
            case 4:
                skillPage = 0;
                cursorInPage = 0;
                return;
            case 5:
                subIndex = 0;
                break;
            default:
                break;
        }
    }

    /**
     * Volume is kept in steps of 30, levels 0..3. Worked: 60 gives 2, and 45 truncates to 1. The
     * raw value is kept so the back key can restore it.
     */
    public final void saveVolume() {
        bgIndex = Draw.volume / 30;
        savedFrameCount = Draw.volume;
    }
    public final void updateTimer() { saveVolume(); }

    private void loadFrameImages() {
        imageLeft = resources.select(25);
        imageMiddle = resources.select(29);
        imageRight = resources.select(27);
        imageTop = resources.select(26);
        imageBottomRight = resources.select(30);
        imageBottom = resources.select(28);
        imageTabActive = resources.select(61);
        imageTabStrip = resources.select(62);
    }

    /**
     * i1 is the top, i2 the width and i3 the height; x is fixed at 120.
     */
    private void drawCenteredPanel(Graphics graphics, int i1, int i2, int i3, int i4) {
        drawPanel(graphics, 120, i1, i2, i3);
    }

    /**
     * Tiles a frame with its left edge at x i1 - i3/2. It has i3 / tile - 1 columns and i4 /
     * edge-height rows. Worked: 202 wide with 16 px tiles gives 11 columns. Images are re-fetched
     * on every call.
     */
    public final void drawPanel(Graphics graphics, int i1, int i2, int i3, int i4) {
        loadFrameImages();
        int i5 = i3 / imageLeft.getWidth() - 1;
        int i6 = i4 / imageRight.getHeight();
        originX = i1 - i3 / 2;
        resources.select(25);
        for (int i7 = 0; i7 < i5; i7++) {
            for (int i8 = 0; i8 < i6; i8++) {
                graphics.drawImage(resources.image, imageMiddle.getWidth() + originX + i7 * imageLeft.getWidth(), i2 + i8 * imageLeft.getHeight(), 20);
                graphics.drawImage(imageTop, imageMiddle.getWidth() + originX + i7 * imageLeft.getWidth(), i2, 20);
                graphics.drawImage(imageRight, originX + i3, i2 + imageRight.getHeight() * i8, 24);
                Draw.drawMirrored(imageRight, originX, i2 + i8 * imageRight.getHeight(), 20);
                graphics.drawImage(imageBottom, imageMiddle.getWidth() + originX + i7 * imageLeft.getWidth(), i2 + i4, 36);
            }
        }
        graphics.drawImage(imageMiddle, originX, i2, 20);
        Draw.drawMirrored(imageMiddle, i3 + originX, i2, 24);
        graphics.drawImage(imageBottomRight, originX + i3, i2 + i4, 40);
        Draw.drawMirrored(imageBottomRight, originX, i2 + i4, 36);
    }
    public final void drawFrame(Graphics graphics, int i1, int i2, int i3, int i4) { drawPanel(graphics, i1, i2, i3, i4); }

    /**
     * The pause menu dims the screen, draws the frame and the six-tab strip, and draws the
     * contents of tab i4.
     */
    public final void drawPauseMenu(Graphics graphics, int i1, int i2, int i3, int i4) {
        fillOverlay(0, 0, 240, 320, 0, 30);
        // drawPanel overwrites originX with the panel's left edge, 120 - 202/2 = 19, before the
        // tab contents read it.
        originX = 19;
        resources.select(157);
        graphics.drawImage(resources.image, 120, 83, 33);
        // The panel is centred on x 120 and 202 wide, and i3 is its height.
        drawCenteredPanel(graphics, 83, 202, i3, i4);
        switch (i4) {
            case 0: {
                int i7 = 83;
                int i8 = originX;
                resources.select(122);
                graphics.drawImage(resources.image, i8 + 23 + 5, i7 + 10, 20);
                int width = resources.image.getWidth();
                int height = resources.image.getHeight();
                // The clip keeps the hero sprite inside the portrait frame, 4 px narrower than the
                // frame image.
                graphics.setClip(i8 + 23 + 7, i7 + 10, width - 4, height);
                // Character types 1 and 2 are shifted 2 and 4 px left inside the portrait.
                int i9 = inventory.getCharacterType() == 1 ? -2 : inventory.getCharacterType() == 2 ? -4 : 0;
                itemRenderer.draw(i8 + 23 + 5 + (width >> 1) + i9, i7 + 10 + height - 5);
                graphics.setClip(0, 0, 240, 320);
                int width1 = resources.select(74).getWidth();
                int width2 = resources.select(73).getWidth();
                for (int i10 = 0; i10 < 3; i10++) {
                    switch (i10) {
                        case 0:
                            resources.select(73);
                            break;
                        case 1:
                            resources.select(149);
                            break;
                        case 2:
                            resources.select(58);
                            break;
                        default:
                            break;
                    }
                    int i11 = i8 + 23 + width + 17;
                    int i12 = i7 + 10 + i10 * 23 + 5;
                    graphics.drawImage(resources.image, i11, i12, 20);
                    int i13 = 0;
                    int i14 = 0;
                    switch (i10) {
                        case 0:
                            resources.select(74);
                            i13 = inventory.getHp();
                            i14 = inventory.getMaxHp();
                            break;
                        case 1:
                            i13 = inventory.getMp();
                            i14 = inventory.getMaxMp();
                            resources.select(150);
                            break;
                        case 2:
                            i13 = inventory.getExp();
                            i14 = inventory.getMaxExp();
                            resources.select(59);
                            break;
                        default:
                            break;
                    }
                    graphics.drawImage(resources.image, i11 + 5 + width2, i12 + 5, 20);
                    switch (i10) {
                        case 0: {
                            // Dark columns cover the missing fraction from the right. Worked: hp
                            // 30 of 120 gives 63 * 90 / 120 = 47 columns. A maximum of 0 would
                            // throw ArithmeticException.
                            int i15 = barMaxA * (inventory.getMaxHp() - inventory.getHp()) / inventory.getMaxHp();
                            for (int i16 = 0; i16 < i15; i16++) {
                                graphics.setColor(0);
                                int i17 = i11 + 5 + width2 + barPadY + barMaxA - i16;
                                int i18 = i11 + width2 + barPadY + barMaxA - i16;
                                // Columns are slanted 5 px except the last four at the left end,
                                // which are drawn vertical.
                                if (i16 > barMaxA - 5) {
                                    i18 = i17;
                                }
                                graphics.drawLine(i17, i12 + barPadY + 4, i18, i12 + barPadY + barHeight + 4);
                            }
                            break;
                        }
                        case 1: {
                            int i15 = barMaxB * (inventory.getMaxMp() - inventory.getMp()) / inventory.getMaxMp();
                            for (int i16 = 0; i16 < i15; i16++) {
                                graphics.setColor(0);
                                int i17 = i11 + 5 + width2 + barPadY + barMaxB - i16;
                                int i18 = i11 + width2 + barPadY + barMaxB - i16;
                                if (i16 > barMaxB - 5) {
                                    i18 = i17;
                                }
                                graphics.drawLine(i17, i12 + barPadY + 4, i18, i12 + barPadY + barHeight + 4);
                            }
                            break;
                        }
                        case 2: {
                            int i15 = barMaxC * (inventory.getMaxExp() - inventory.getExp()) / inventory.getMaxExp();
                            for (int i16 = 0; i16 < i15; i16++) {
                                graphics.setColor(0);
                                int i17 = i11 + 5 + width2 + barPadY + barMaxC - i16;
                                int i18 = i11 + width2 + barPadY + barMaxC - i16;
                                if (i16 > barMaxC - 5) {
                                    i18 = i17;
                                }
                                graphics.drawLine(i17, i12 + barPadY + 4, i18, i12 + barPadY + barHeight + 4);
                            }
                            break;
                        }
                        default:
                            break;
                    }
                    int length = String.valueOf(i14).length();
                    drawNumberClipped(graphics, i14, i11 + 5 + width2 + width1 - 8, i12 - 3, 0);
                    // resources.image is still digit strip 127, left selected by
                    // drawNumberClipped. The separator is the glyph at x 88 of that strip.
                    // Shifting by (length << 3) puts it one 8 px glyph left of the maximum's
                    // highest digit. Worked: maximum 120 has 3 digits, so the separator sits at
                    // x-24.
                    GameScreen.drawClipped(graphics, resources.image, i11 + 5 + width2 + width1 - 8 - (length << 3), i12 - 3, 88, 0, 8, 8, 20);
                    // (length + 1 << 3) is (length + 1) * 8, because + binds tighter than <<. With
                    // a 3-digit maximum, the current value's last digit is at x-32, just left of
                    // the separator.
                    drawNumberClipped(graphics, i13, i11 + 5 + width2 + width1 - 8 - (length + 1 << 3), i12 - 3, 0);
                }
                resources.select(95);
                int height1 = resources.select(95).getHeight();
                graphics.drawImage(resources.image, i8 + 23 - 5 + resources.image.getWidth() / 2, i7 + 10 + height + 5, 17);
                drawNumberClipped(graphics, inventory.getLevel(), i8 + 23 + 32, i7 + 10 + height + 5 + height1 / 2 - iconH2 / 2, 2);
                drawTextBox(graphics, i8 + 27, i7 + 10 + height + resources.select(95).getHeight() + 10 + 21, 151, 70);
                int width3 = resources.select(120).getWidth();
                // Image 120 holds four stat icons stacked vertically.
                int i10 = resources.select(120).getHeight() / 4;
                int i11 = width3;
                for (int i12 = 0; i12 < 4; i12++) {
                    // 2x2 grid of stats: column = i12 % 2, row = i12 / 2. Because * binds before
                    // <<, column 1 sits 2w + 2w/3 right. Worked: w 20 gives 53.
                    int i13 = i8 + 27 + (i12 % 2 * i11 << 1) + (i12 % 2 * i11 << 1) / 3 + 10;
                    int i14 = i7 + 10 + height + height1 + 10 + 21 + i12 / 2 * i11 + 10;
                    resources.select(120);
                    Draw.drawRegion(resources.image, i13, i14, 0, i10 * i12, width3, i10);
                    int i15 = 0;
                    switch (i12) {
                        case 0:
                            i15 = inventory.getAttack();
                            break;
                        case 1:
                            i15 = inventory.getDefense();
                            break;
                        case 2:
                            i15 = inventory.getSpeed();
                            break;
                        case 3:
                            i15 = inventory.getLuck();
                            break;
                        default:
                            break;
                    }
                    drawNumberClipped(graphics, i15, i13 + width3 + 25, i14 + 2, 1);
                }
                resources.select(31);
                int width4 = resources.image.getWidth();
                int height2 = resources.image.getHeight();
                resources.select(106);
                graphics.drawImage(resources.image, i8 + 30 + width4 / 2,
                        i7 + 10 + height + resources.select(95).getHeight() + 10 + 22 - height2 / 2 - 2, 3);
                drawNumber(graphics, inventory.countOf(45), i8 + 30 + width4 / 2 + 20,
                        i7 + 10 + height + resources.select(95).getHeight() + 10 + 22 - resources.select(31).getHeight() + 5, 0, false);
                // resources.image is the first argument, so it is read before the select(95) and
                // select(31) calls in the later arguments run. The glyph at x 80 therefore comes
                // from the digit strip that drawNumber just selected, not from image 31 or 95.
                Draw.drawRegion(resources.image, i8 + 30 + width4 / 2 + 10,
                        i7 + 10 + height + resources.select(95).getHeight() + 10 + 22 - resources.select(31).getHeight() + 5, 80, 0, 8, 8);
                resources.select(66);
                int width5 = resources.select(66).getWidth();
                // resources.image is read before the select(95) and select(31) calls in the later
                // arguments, so the image drawn is 66, selected just above.
                graphics.drawImage(resources.image, i8 + 30 + width4 + 5 + 40,
                        i7 + 10 + height + resources.select(95).getHeight() + 10 + 22 - resources.select(31).getHeight(), 20);
                drawNumber(graphics, inventory.countOf(46), i8 + 30 + width4 + 5 + 40 + width5 + 15,
                        i7 + 10 + height + resources.select(95).getHeight() + 10 + 22 - resources.select(31).getHeight() + 5, 0, false);
                Draw.drawRegion(resources.image, i8 + 30 + width4 + 5 + 40 + width5 + 5,
                        i7 + 10 + height + resources.select(95).getHeight() + 10 + 22 - resources.select(31).getHeight() + 5, 80, 0, 8, 8);
                break;
            }
            case 1:
                drawItemGrid(graphics, originX, 83, levelIndex, cursorInPage, i4);
                break;
            case 2: {
                int col = selCol;
                int i6 = selRow;
                int i7 = 83;
                int i8 = originX;
                int width;
                int i9 = (width = resources.select(67).getWidth()) + 3;
                resources.select(60);
                int width1 = resources.select(60).getWidth();
                int height = resources.select(60).getHeight();
                if (!inputLocked) {
                    graphics.drawImage(resources.image, 120, i7 + 5 + i6 * i9, 17);
                    resources.select(14);
                    graphics.drawImage(resources.image, 120 - width1 / 2 - 3, i7 + 5 + i6 * i9 - 3, 20);
                    Draw.drawMirrored(resources.image, 120 + width1 / 2 + 3, i7 + 5 + i6 * i9 - 3, 24);
                    Draw.drawFlipped(resources.image, 120 - width1 / 2 - 3, i7 + 5 + i6 * i9 + 3 + height, 36);
                    Draw.drawTransformed(resources.image, 120 + width1 / 2 + 3, i7 + 5 + i6 * i9 + 3 + height, 40, 3);
                }
                for (int i10 = 0; i10 < 3; i10++) {
                    byte b1 = inventory.getElementLevels()[i10];
                    for (int i11 = 0; i11 < slotsPerRow; i11++) {
                        resources.select(67);
                        int i12 = i8 + 13 + i9 * i11 + resources.image.getWidth() / 2;
                        int i13 = i7 + 5 + i9 * i10 + resources.image.getHeight() / 2;
                        if (i11 > 0) {
                            graphics.drawImage(resources.image, i12, i13, 3);
                            // Level icons are laid out 4 per element: 36 + row*4 + (col-1).
                            // Worked: row 2, col 3 gives 46.
                            ImageBank.get(94).select(36 + (i10 << 2) + (i11 - 1));
                            // A cell is lit when the element's level reaches its column. The first
                            // level of row 0 also needs hasSpecialItem().
                            if (i11 <= b1) {
                                if (i10 == 0 && i11 == 1 && !host.scene.hasSpecialItem()) {
                                    // toGray allocates a new image for every gray cell on every
                                    // frame.
                                    graphics.drawImage(toGray(ImageBank.get(94).image), i12, i13, 3);
                                } else {
                                    graphics.drawImage(ImageBank.get(94).image, i12, i13, 3);
                                }
                            } else {
                                graphics.drawImage(toGray(ImageBank.get(94).image), i12, i13, 3);
                            }
                        } else {
                            switch (i10) {
                                case 0:
                                    ImageBank.get(i10 + 1).select(33);
                                    break;
                                case 1:
                                    ImageBank.get(i10 + 1).select(26);
                                    break;
                                case 2:
                                    ImageBank.get(i10 + 1).select(26);
                                    break;
                                default:
                                    break;
                            }
                            if (b1 > 0) {
                                graphics.drawImage(ImageBank.get(i10 + 1).image, i12, i13, 3);
                            } else {
                                graphics.drawImage(toGray(ImageBank.get(i10 + 1).image), i12, i13, 3);
                            }
                        }
                    }
                }
                resources.select(67);
                int i10 = i8 + 13 + i9 * (col + 1) + resources.image.getWidth() / 2;
                int i11 = i7 + 5 + i9 * i6 + resources.image.getHeight() / 2;
                if (!inputLocked) {
                    drawCursor(graphics, i10, i11, 3);
                }
                drawTextBox(graphics, i8 + 16, i7 + width * 3 + 15 + resources.select(116).getHeight(), 169, 50);
                resources.select(116);
                graphics.drawImage(resources.image, 120, i7 + width * 3 + 15, 17);
                if (!inputLocked) {
                    resources.select(10);
                    // Bar frames are 11 px high in image 10, at the same index as the text.
                    // Worked: index 6 starts at y 66.
                    Draw.drawRegion(resources.image, 120 - barWidth / 2, i7 + width * 3 + 15 + 4, 0, barFrameH * (i6 * (slotsPerRow - 1) + col), barWidth,
                            barFrameH);
                    // The line must contain "-": the part after the first "-" is shown, and a line
                    // without one throws ArrayIndexOutOfBoundsException. Index is row * 4 + col,
                    // e.g. row 1 col 2 gives 6.
                    drawScrollingText(graphics, ScrollText.splitOn(textRenderer.getLine(i6 * (slotsPerRow - 1) + col), "-")[1], i8 + 16 + 3,
                            i7 + width * 3 + 15 + resources.select(116).getHeight() + 5, 163);
                }
                break;
            }
            case 3: {
                int i6 = 83;
                int i7 = originX;
                int i8 = resources.select(53).getHeight() / 4;
                int width = resources.select(53).getWidth();
                for (int i9 = 0; i9 < questRowCount; i9++) {
                    int i11 = i6 + i9 * 29 + 5 + 13 - i8 / 2;
                    resources.select(53);
                    Draw.drawRegion(resources.image, 40, i11, 0, i8 * i9, width, i8);
                    // Quest rows are 29 px apart. Row 0 is the name, 1 the rewards, 2 the
                    // requirements and 3 the state.
                    int i12 = i6 + i9 * 29 + 10 + resources.select(115).getHeight() / 2;
                    int i15 = i12;
                    resources.select(116);
                    graphics.drawImage(resources.image, 140, i15 + 3, 33);
                    Draw.drawFlipped(resources.image, 140, i15 - 3, 17);
                    switch (i9) {
                        case 0: {
                            String s = strings.getLine(13);
                            // Without a record, or with a negative id, every row shows text line
                            // 13.
                            if (currentRecord != null && currentRecord.getId() >= 0) {
                                s = currentRecord.getName();
                            }
                            graphics.setColor(872284);
                            graphics.drawString(s, 140, i12 - 8, 17);
                            break;
                        }
                        case 1:
                            if (currentRecord != null && currentRecord.getId() >= 0) {
                                int length;
                                // A single entry is centred at 138/140. Several entries are drawn
                                // 50 px apart from 108. An id of 0 ends the list and draws line
                                // 13.
                                if ((length = currentRecord.getRewards().length) == 1) {
                                    if (currentRecord.getRewards()[0].getId() == 0) {
                                        graphics.drawString(strings.getLine(13), 140, i12 - 8, 17);
                                        break;
                                    }
                                    Image image3;
                                    if ((image3 = Effect.getIcon(currentRecord.getRewards()[0].getId(), -1, 100)) != null) {
                                        graphics.drawImage(image3, 138, i12, 10);
                                        graphics.drawString(new StringBuffer().append("X").append(currentRecord.getRewardCounts()[0])
                                                .toString(), 140, i12 - 8, 20);
                                    }
                                    break;
                                }
                                int i17 = 0;
                                while (true) {
                                    if (i17 >= length) {
                                        break;
                                    }
                                    if (currentRecord.getRewards()[i17].getId() == 0) {
                                        graphics.drawString(strings.getLine(13), 140, i12 - 8, 17);
                                        break;
                                    }
                                    Image image3;
                                    if ((image3 = Effect.getIcon(currentRecord.getRewards()[i17].getId(), -1, 100)) != null) {
                                        graphics.drawImage(image3, 108 + i17 * 50, i12, 10);
                                        graphics.drawString(new StringBuffer().append("X").append(currentRecord.getRewardCounts()[i17])
                                                .toString(), 110 + i17 * 50, i12 - 8, 20);
                                    }
                                    i17++;
                                }
                                break;
                            }
                            graphics.drawString(strings.getLine(13), 140, i12 - 8, 17);
                            break;
                        case 2:
                            if (currentRecord != null && currentRecord.getId() >= 0) {
                                int length;
                                if ((length = currentRecord.getRequirements().length) == 1) {
                                    if (currentRecord.getRequirements()[0].getId() == 0) {
                                        graphics.drawString(strings.getLine(13), 140, i12 - 8, 17);
                                        break;
                                    }
                                    Image image3;
                                    if ((image3 = Effect.getIcon(currentRecord.getRequirements()[0].getId(), -1, 100)) != null) {
                                        graphics.drawImage(image3, 138, i12, 10);
                                        graphics.drawString(new StringBuffer().append("X").append(currentRecord.getRequirementCounts()[0])
                                                .toString(), 140, i12 - 8, 20);
                                    }
                                    break;
                                }
                                int i17 = 0;
                                while (true) {
                                    if (i17 >= length) {
                                        break;
                                    }
                                    if (currentRecord.getRequirements()[i17].getId() == 0) {
                                        graphics.drawString(strings.getLine(13), 140, i12 - 8, 17);
                                        break;
                                    }
                                    Image image3;
                                    if ((image3 = Effect.getIcon(currentRecord.getRequirements()[i17].getId(), -1, 100)) != null) {
                                        graphics.drawImage(image3, 108 + i17 * 50, i12, 10);
                                        graphics.drawString(new StringBuffer().append("X").append(currentRecord.getRequirementCounts()[i17])
                                                .toString(), 110 + i17 * 50, i12 - 8, 20);
                                    }
                                    i17++;
                                }
                                break;
                            }
                            graphics.drawString(strings.getLine(13), 140, i12 - 8, 17);
                            break;
                        case 3:
                            if (currentRecord != null && currentRecord.getId() >= 0) {
                                graphics.setColor(16711731);
                                String s = "";
                                switch (currentRecord.getState()) {
                                    case 0:
                                        s = host.menu.strings.getLine(101);
                                        break;
                                    case 1:
                                        s = host.menu.strings.getLine(102);
                                        break;
                                    case 2:
                                    case 3:
                                        // States 2 and 3 share the same text.
                                        s = host.menu.strings.getLine(103);
                                        break;
                                    default:
                                        break;
                                }
                                graphics.drawString(s, 140, i12 - 8, 17);
                                break;
                            }
                            graphics.drawString(strings.getLine(13), 140, i12 - 8, 17);
                            break;
                        default:
                            break;
                    }
                }
                int i9 = i7 + 16;
                int i10 = i6 + 116 + resources.select(116).getHeight() - 5;
                drawTextBox(graphics, i9, i10, 169, 50);
                if (currentRecord != null && currentRecord.getId() >= 0 && currentRecord.getDescription() != null) {
                    // The margin is mirrored on both sides. Worked: x 40 gives a width of 160.
                    drawScrollingText(graphics, currentRecord.getDescription(), i9 + 5, i10 + 5, 240 - (i9 + 5 << 1));
                }
                break;
            }
            case 4:
                drawItemGrid(graphics, originX, 83, skillPage, cursorInPage, i4);
                break;
            case 5:
                drawMenuList(graphics, 120, 108, subIndex, true);
                break;
            default:
                break;
        }
        resources.select(1);
        int width = resources.image.getWidth();
        int i5 = resources.image.getHeight() / 13;
        // The title sits on the panel's bottom edge: i3 is the panel height and 83 its top. Image
        // 1 holds 13 stacked titles, and the tab index picks one.
        Draw.drawRegion(resources.image, 120 - width / 2, i3 + 83 - i5 - 1, 0, i5 * i4, width, i5);
        // Worked: (172 + 11) / 6 = 30 px between tabs, starting at 120 - 86 = 34.
        int i6 = (tabStripWidth + tabWidth / 2) / tabCount;
        for (int i7 = 0; i7 < tabCount; i7++) {
            Draw.drawRegion(imageTabStrip, 120 - tabStripWidth / 2 + i6 * i7, 48, tabWidth * i7, 0, tabWidth, tabHeight);
            if (i4 == i7) {
                Draw.drawRegion(imageTabActive, 120 - tabStripWidth / 2 + i6 * i7, 48, tabWidth * i7, 0, tabWidth, tabHeight);
            }
        }
        drawSoftKeyLabel(graphics, 0, 0, true);
        drawSoftKeyLabel(graphics, 1, 0, false);
    }

    /**
     * Draws the option list around row i3: the highlight, the rippling labels and, in state 2, a
     * character beside the selected row. Outside state 6 it shows 6 of 9 rows from
     * firstVisibleRow.
     */
    private void drawMenuList(Graphics graphics, int i1, int i2, int i3, boolean animate) {
        // Row pitch is itemHeight + 7 = 27 in state 6 and 29 elsewhere.
        int i5 = itemHeight + 7;
        if (GameScreen.screenState != 6) {
            i5 = 29;
        }
        if (GameScreen.screenState != 6) {
            resources.select(20);
            if (firstVisibleRow > 0) {
                // Arrows move 2 px outward on one frame in four.
                Draw.drawTransformed(resources.image, 120, i2 - 15 - (itemHeight >> 1) - 2 + (arrowTick % 4 == 3 ? -2 : 0), 33, 1);
            }
            int row = firstVisibleRow;
            // With 9 rows and 6 visible, firstVisibleRow runs 0..3. The lower arrow shows until it
            // reaches 3.
            if (row < 3) {
                Graphics screen = Draw.graphics;
                Image arrow = resources.image;
                screen.drawImage(arrow, 120, i2 + 15 + i5 * 5 + (itemHeight >> 1) + 2 + (arrowTick % 4 == 3 ? 2 : 0), 17);
            }
            arrowTick++;
            arrowTick %= 4;
        }
        // Re-allocated each call: 7 entries in state 6, 9 elsewhere.
        waveOffsets = new int[GameScreen.screenState == 6 ? slotCount : 9];
        if (GameScreen.screenState != 6 && host.scene.isEmpty()) {
            if (i3 == 0) {
                resources.selectPalette(2, (byte) 4);
            } else if (i3 == 1) {
                resources.selectPalette(2, (byte) 3);
            } else if (i3 == 2) {
                resources.selectPalette(2, (byte) 15);
            } else {
                resources.selectPalette(2, (byte) (i3 + 3 - 1));
            }
        } else if (i3 < 2) {
            resources.selectPalette(2, (byte) (i3 + 3));
        } else if (i3 == 2) {
            if (GameScreen.screenState == 6) {
                resources.selectPalette(2, (byte) (i3 + 3));
            } else {
                resources.selectPalette(2, (byte) 15);
            }
        } else if (GameScreen.screenState == 6) {
            resources.selectPalette(2, (byte) (i3 + 3));
        } else {
            resources.selectPalette(2, (byte) (i3 + 3 - 1));
        }
        int width = resources.image.getWidth();
        int i6 = i2 - firstVisibleRow * i5;
        if (GameScreen.screenState != 6 || !inputLocked) {
            graphics.drawImage(resources.image, 120, i6 + i5 * i3, 3);
            if (GameScreen.screenState == 6) {
                switch (i3) {
                    case 0:
                        resources.select(159 + blinkPhase);
                        break;
                    case 1:
                        resources.select(169 + blinkPhase);
                        break;
                    case 2:
                        resources.select(161 + blinkPhase);
                        break;
                    case 3:
                        resources.select(165 + blinkPhase);
                        break;
                    case 4:
                        resources.select(163 + blinkPhase);
                        break;
                    case 5:
                        resources.select(167 + blinkPhase);
                        break;
                    case 6:
                        resources.select(169 + blinkPhase);
                        break;
                    default:
                        break;
                }
            } else {
                switch (i3) {
                    case -99:
                        resources.selectPalette(159 + blinkPhase, (byte) 15);
                        break;
                    case 0:
                        if (GameScreen.screenState != 6 && host.scene.isEmpty()) {
                            resources.select(169 + blinkPhase);
                            break;
                        }
                        resources.select(159 + blinkPhase);
                        break;
                    case 1:
                        if (GameScreen.screenState != 6 && host.scene.isEmpty()) {
                            resources.select(159 + blinkPhase);
                            break;
                        }
                        resources.select(169 + blinkPhase);
                        break;
                    case 2:
                        resources.select(161 + blinkPhase);
                        break;
                    case 3:
                        resources.selectPalette(159 + blinkPhase, (byte) 15);
                        break;
                    case 4:
                        resources.selectPalette(159 + blinkPhase, (byte) 15);
                        break;
                    case 5:
                        resources.selectPalette(159 + blinkPhase, (byte) 15);
                        break;
                    case 6:
                        resources.select(165 + blinkPhase);
                        break;
                    case 7:
                        resources.select(163 + blinkPhase);
                        break;
                    case 8:
                        resources.select(167 + blinkPhase);
                        break;
                    default:
                        break;
                }
            }
            graphics.drawImage(resources.image, 120 - width / 2, i6 + i5 * i3 - blinkPhase * 3, 10);
            Draw.drawMirrored(resources.image, 120 + width / 2, i6 + i5 * i3 - blinkPhase * 3, 6);
        }
        for (int i7 = GameScreen.screenState == 6 ? 0 : firstVisibleRow; i7 < (GameScreen.screenState == 6 ? slotCount : 6 + firstVisibleRow); i7++) {
            if (!animate) {
                // Setting the amplitude to 0 persists. Later animated calls negate it, and 0 stays
                // 0.
                waveAmplitude = 0;
            }
            waveOffsets[i7] = 0;
            // Only the selected row ripples. Its odd strips move down and even strips up by the
            // amplitude.
            if ((GameScreen.screenState != 6 || !inputLocked) && i3 == i7) {
                waveOffsets[i7] = waveAmplitude;
            }
            int i8 = i7;
            int i9 = i6;
            int i10 = 120;
            int i12 = itemHeight + 7;
            if (GameScreen.screenState != 6) {
                i12 = 29;
            }
            if (GameScreen.screenState == 6) {
                // In state 6 rows 0..5 use images 107..112 and row 6 uses 104.
                resources.select(107 + (i8 == 6 ? -3 : i8));
            } else if (host.scene.isEmpty()) {
                if (i8 == 0) {
                    resources.select(97);
                } else if (i8 == 1) {
                    resources.selectTinted(96, (byte) 13, 100);
                } else if (i8 == 2) {
                    resources.select(i8 + 96);
                } else if (i8 < 6) {
                    resources.select(i8 + 96 + 4);
                } else {
                    resources.select(i8 + 96 - 3);
                }
            } else if (i8 < 3) {
                resources.select(i8 + 96);
            } else if (i8 < 6) {
                resources.select(i8 + 96 + 4);
            } else {
                resources.select(i8 + 96 - 3);
            }
            // The label is drawn in four vertical strips that shift up and down alternately.
            graphics.setClip(i10 - resources.image.getWidth() / 2, i9 - itemHeight / 2 + waveOffsets[i8] + i12 * i8, itemWidth, itemHeight);
            graphics.drawImage(resources.image, i10, i9 + waveOffsets[i8] + i12 * i8, 3);
            graphics.setClip(0, 0, 240, 320);
            graphics.setClip(i10 - itemWidth, i9 - waveOffsets[i8] + i12 * i8 - itemHeight / 2, itemWidth, itemHeight);
            graphics.drawImage(resources.image, i10, i9 - waveOffsets[i8] + i12 * i8, 3);
            graphics.setClip(0, 0, 240, 320);
            graphics.setClip(i10, i9 + waveOffsets[i8] + i12 * i8 - itemHeight / 2, itemWidth, itemHeight);
            graphics.drawImage(resources.image, i10, i9 + waveOffsets[i8] + i12 * i8, 3);
            graphics.setClip(0, 0, 240, 320);
            graphics.setClip(i10 + itemWidth, i9 - waveOffsets[i8] + i12 * i8 - itemHeight / 2, itemWidth, itemHeight);
            graphics.drawImage(resources.image, i10, i9 - waveOffsets[i8] + i12 * i8, 3);
            graphics.setClip(0, 0, 240, 320);
        }
        if (GameScreen.screenState == 2) {
            switch (i3) {
                case 0:
                    // The character stands beside the highlight, alternating right and left of it
                    // by row.
                    itemRenderer.drawFacing(120 + width / 2 + 40, i6 + i5 * i3 + 10, 2);
                    break;
                case 1:
                    itemRenderer.drawFacing(120 - width / 2 - 40, i6 + i5 * i3 + 13, 2);
                    break;
                case 2:
                    itemRenderer.drawFacing(120 + width / 2 + 40, i6 + i5 * i3 + 14, 2);
                    break;
                case 3:
                    itemRenderer.drawFacing(120 - width / 2 - 40, i6 + i5 * i3 + 15, 0);
                    break;
                case 4:
                case 6:
                case 8:
                    itemRenderer.drawFacing(120 + width / 2 + 40, i6 + i5 * i3 + 15, 2);
                    break;
                case 5:
                case 7:
                    itemRenderer.drawFacing(120 - width / 2 - 40, i6 + i5 * i3 + 20, 0);
                    break;
                default:
                    break;
            }
        }
        if (blinkPhase == 0) {
            blinkPhase = 1;
        } else {
            blinkPhase = 0;
        }
        // On calls where the wave flips, blinkPhase is toggled twice and so keeps its value.
        if (animate) {
            waveTick++;
            if (waveTick / 2 == 1) {
                waveAmplitude = -waveAmplitude;
                if (blinkPhase == 0) {
                    blinkPhase = 1;
                } else {
                    blinkPhase = 0;
                }
                waveTick = 0;
            }
        }
    }

    private void drawScrollingText(Graphics graphics, String s, int i1, int i2, int i3) {
        int i4 = 15358982;
        int i5 = 872284;
        int i6 = i3;
        int i7 = i2;
        int i8 = i1;
        // Segments separated by '|' alternate between the two colours.
        String[] ss = ScrollText.splitPipes(s, '|');
        int i9 = 0;
        for (int i10 = 0; i10 < ss.length; i10++) {
            i9 += Draw.font.stringWidth(ss[i10]);
        }
        graphics.setClip(i8, i7, i6, Draw.fontHeight);
        int i10 = 0;
        for (int i11 = 0; i11 < ss.length; i11++) {
            graphics.setColor(i11 % 2 == 0 ? i5 : i4);
            graphics.drawString(ss[i11], i8 + scrollOffset + i10, i7, 20);
            i10 += Draw.font.stringWidth(ss[i11]);
        }
        graphics.setClip(0, 0, 240, 320);
        // Marquee, used only when the segments are wider than the box. It idles for 11 calls, then
        // moves 5 px left per call. Once past the full width it re-enters from the right edge, and
        // in the 0..5 band it snaps to 0 and idles again. Worked: box 163 re-enters at 163 and
        // reaches 3 after 32 steps, then resets.
        if (i9 > i6) {
            if (scrollTick > 10) {
                // The tick > 11 test lets the first move after the idle happen while the offset is
                // still 0.
                if (scrollOffset >= 0 && scrollOffset - 5 <= 0 && scrollTick > 11) {
                    scrollOffset = 0;
                    scrollTick = 0;
                    return;
                }
                scrollOffset -= 5;
                if (scrollOffset < 0 - i9) {
                    scrollOffset = i6;
                }
            }
            scrollTick++;
        }
    }

    /**
     * Called whenever the selection changes, so a new description starts unscrolled and idles
     * first.
     */
    private void resetScroll() {
        scrollOffset = 0;
        scrollTick = 0;
    }

    /**
     * Text 51 must be in textRenderer while the pause menu is open, since the element grid reads
     * its description lines by index.
     */
    public final void openPauseMenu() {
        inputLocked = true;
        focusIndex = 0;
        loadText(51);
        inventory = host.scene.getBoard();
        currentRecord = host.scene.getRecords();
        itemRenderer = RenderFactory.createHero(1, inventory.getCharacterType());
        itemRenderer.setSprite(inventory.getSprite());
    }
    public final void enterGame() { openPauseMenu(); }
    public final void reset() { openPauseMenu(); }

    public final void setHero(Hero inventory) {
        this.inventory = inventory;
        itemRenderer = RenderFactory.createHero(1, inventory.getCharacterType());
        itemRenderer.setSprite(inventory.getSprite());
    }
    public final void attach(Hero inventory) { setHero(inventory); }

    /**
     * Options 6..8 reuse the characters of 0..2. Any other value keeps the current renderer but
     * still resets its sprite.
     */
    public final void selectNpcRenderer() {
        switch (selectedOption) {
            case 0:
            case 6:
                itemRenderer = RenderFactory.createNpc(10, 4);
                break;
            case 1:
            case 7:
                itemRenderer = RenderFactory.createNpc(16, 4);
                break;
            case 2:
            // cursorX and cursorY are where drawCursor drew on the previous frame, so the effect
            // spawns over the cell that was just used.
            case 8:
                itemRenderer = RenderFactory.createNpc(7, 1);
                break;
            case 3:
                itemRenderer = RenderFactory.createNpc(3, 1);
                break;
            case 4:
                itemRenderer = RenderFactory.createNpc(12, 1);
                break;
            case 5:
                itemRenderer = RenderFactory.createNpc(1, 1);
                break;
            default:
                break;
        }
        itemRenderer.setSprite(ResourceBank.get("npc"));
    }
    public final void updateMenu() { selectNpcRenderer(); }

    public final void fadeScreen(Graphics graphics, int i1, int i2) {
        fillOverlay(0, 0, 240, 320, i1, i2);
    }
    public final void paint(Graphics graphics, int i1, int i2) { fadeScreen(graphics, i1, i2); }
    public final void drawFrame(Graphics graphics, int i1, int i2) { fadeScreen(graphics, i1, i2); }

    // Draws a translucent rectangle; alpha outside 1..255 draws nothing.
    public static void fillOverlay(int i1, int i2, int i3, int i4, int i5, int i6) {
        if (i6 < 1 || i6 > 255) {
            return;
        }
        Overlay.fill(i1, i2, 240, i4, i5, i6);
    }

    /**
     * While flashing, a white fade goes from alpha 100 to 50 over 6 calls. Then the logo slides in
     * from the right at 35 px per call, bounces, holds for 10 calls and slides out left, and state
     * 1 is requested.
     */
    public final void drawTitleSplash(Graphics graphics) {
        drawBackground(graphics);
        if (flashing) {
            fadeScreen(graphics, 16777215, (10 - flashTick) * 10);
            flashTick++;
            if (flashTick >= 6) {
                flashTick = 0;
                flashing = false;
            }
            return;
        }
        resources.select(3);
        int width;
        int i1 = (width = resources.image.getWidth()) >> 1;
        // Worked: logo width 100 gives (170) / 35 = 4 slide-in calls.
        int i2 = (width + 240 >> 1) / 35;
        if (flashTick < i2) {
            graphics.drawImage(resources.image, i1 + 240 - flashTick * 35, 160, 3);
        } else if (flashTick == i2) {
            graphics.drawImage(resources.image, 110, 160, 3);
        } else if (flashTick == i2 + 1 + 10) {
            graphics.drawImage(resources.image, 130, 160, 3);
        } else if (flashTick > i2 + 1 + 10) {
            graphics.drawImage(resources.image, 125 - (flashTick - (i2 + 1 + 10)) * 35, 160, 3);
        } else {
            graphics.drawImage(resources.image, 120, 160, 3);
        }
        if (!flashing && flashTick < 5) {
            // Alpha 40, 30, 20, 10. At flashTick 4 the alpha is 0 and fillOverlay draws nothing.
            fadeScreen(graphics, 16777215, (4 - flashTick) * 10);
        }
        flashTick++;
        // Worked with 4 slide-in calls: state 1 is requested once flashTick passes 20.
        if (flashTick > (i2 << 1) + 2 + 10) {
            GameScreen.requestState(1);
        }
    }

    /**
     * Draws a 2x5 page of cells, for items when i5 is 1 and skills otherwise, plus page counter,
     * description, price or completion, and the name. i3 is the page and i4 the cursor cell.
     */
    private void drawItemGrid(Graphics graphics, int i1, int i2, int i3, int i4, int i5) {
        int width;
        int i6 = (width = resources.select(67).getWidth()) + 3;
        for (int i7 = 0; i7 < pageSize; i7++) {
            resources.select(67);
            // Cells are (width + 3) apart. Column = cell % 5, row = cell / 5.
            int i8 = i1 + 13 + i6 * (i7 % columns) + resources.image.getWidth() / 2;
            int i9 = i2 + 5 + i6 * (i7 / columns) + resources.image.getHeight() / 2;
            int i10 = i1 + 13 + i6 * (i7 % columns) + resources.image.getWidth();
            int i11 = i2 + 5 + i6 * (i7 / columns) + resources.image.getHeight();
            graphics.drawImage(resources.image, i8, i9, 3);
            Image image1 = null;
            if (i5 == 1) {
                image1 = Effect.getIcon(inventory.getItemId(i3 * pageSize + i7, true), -1, 100);
            } else if (i3 * pageSize + i7 < inventory.getSkills().length) {
                image1 = Effect.getIcon(inventory.getSkills()[i3 * pageSize + i7], -1, 100);
            }
            if (image1 != null) {
                graphics.drawImage(image1, i8, i9, 3);
                // A count is drawn only for items that are not single.
                if (i5 == 1 && !Effect.isSingle(inventory.getItemId(i3 * pageSize + i7, true))) {
                    drawNumber(graphics, inventory.getItemCount(i3 * pageSize + i7, true), i10 - 8 - 2, i11 - 8 - 2, 0, true);
                }
            }
        }
        resources.select(67);
        int i7 = i1 + 13 + i6 * (i4 % columns) + resources.image.getWidth() / 2;
        int i8 = i2 + 5 + i6 * (i4 / columns) + resources.image.getHeight() / 2;
        if (!inputLocked) {
            drawCursor(graphics, i7, i8, 3);
        }
        int i9 = 240 - i1 - 16;
        int i10 = i2 + 5 + (i6 << 1);
        if (i5 == 1) {
            drawNumber(graphics, levelCount, i9 - slotSpacing, i10, 0, true);
        } else {
            drawNumber(graphics, skillPageCount, i9 - slotSpacing, i10, 0, true);
        }
        drawNumber(graphics, i3 + 1, i9 - slotSpacing * 3, i10, 0, true);
        // resources.image is the digit strip selected by the drawNumber calls above, and the glyph
        // is cell 11 at x 88. Worked with i1 19: i9 is 205, the total ends at 197, the glyph is at
        // 189 and the page number ends at 181.
        Draw.drawRegion(resources.image, i9 - (slotSpacing << 1), i10, 11 * slotSpacing, 0, slotSpacing, iconH0);
        int i11 = i1 + 16;
        int i12 = i2 + (width << 1) + 15 + Draw.fontHeight + 5 + 3;
        drawTextBox(graphics, i11, i12, 169, 70);
        String s = Effect.getDescription(inventory.getItemId(i3 * pageSize + i4, true), 1);
        if (i5 == 1) {
            s = Effect.getDescription(inventory.getItemId(i3 * pageSize + i4, true), 1);
        } else if (i3 * pageSize + i4 < inventory.getSkills().length) {
            s = Effect.getDescription(inventory.getSkills()[i3 * pageSize + i4], 1);
        }
        if (!inputLocked) {
            drawScrollingText(graphics, s, i11 + 3, i12 + 3, 163);
        }
        if (i5 == 1) {
            if (!inputLocked && Effect.getPrice(inventory.getItemId(i3 * pageSize + i4, true)) > 0) {
                drawNumber(graphics, Effect.getPrice(inventory.getItemId(i3 * pageSize + i4, true)), i11 + 169 - 3 - slotSpacing * 3, i12 + 70 - 5 - iconH0, 0, false);
                // The glyph still comes from the digit strip selected by the price drawNumber
                // call; image 66 is selected only on the next line.
                Draw.drawRegion(resources.image, i11 + 169 - 5 - (slotSpacing << 2), i12 + 70 - 5 - iconH0, 80, 0, 8, 8);
                resources.select(66);
                graphics.drawImage(resources.image, i11 + 169 - 7 - (slotSpacing << 2), i12 + 70 - 5, 40);
            }
        } else {
            graphics.setColor(872284);
            graphics.drawString(new StringBuffer().append(host.menu.strings.getLine(95)).append(inventory.getCompletion()).append("%").toString(),
                    120, i12 + 3 + (Draw.font.getHeight() << 1), 17);
        }
        drawNameBar(graphics, 120, i12 - Draw.fontHeight - 5, 100, Draw.fontHeight + 5);
        if (!inputLocked) {
            if (i5 == 1) {
                graphics.drawString(Effect.getName(inventory.getItemId(i3 * pageSize + i4, true)), 120, i12 - Draw.fontHeight - 1, 17);
            } else if (i3 * pageSize + i4 < inventory.getSkills().length) {
                graphics.drawString(Effect.getName(inventory.getSkills()[i3 * pageSize + i4]), 120, i12 - Draw.fontHeight - 1, 17);
            }
        }
        if (spriteSlots != null && spriteSlots[0] != null) {
            // The item-use effect is drawn here, so it shows only while a grid tab is drawn.
            spriteSlots[0].draw(0, 0);
        }
    }

    /**
     * Draws a bar 100 px wide at fixed x 70..169, with bevelled top corners; i2 is the top and i4
     * the height.
     */
    private static void drawNameBar(Graphics graphics, int i1, int i2, int i3, int i4) {
        graphics.setColor(5951454);
        graphics.fillRect(70, i2 + 2, 100, i4 - 2);
        graphics.drawLine(71, i2 + 1, 168, i2 + 1);
        graphics.drawLine(72, i2, 167, i2);
        graphics.setColor(12445693);
        graphics.drawLine(71, i2 + 3, 71, i2 + i4 - 1);
        graphics.drawLine(168, i2 + 3, 168, i2 + i4 - 1);
        graphics.drawLine(71, i2 + 2, 72, i2 + 2);
        graphics.drawLine(167, i2 + 2, 168, i2 + 2);
        graphics.drawLine(72, i2 + 1, 167, i2 + 1);
        graphics.setColor(1611181);
        graphics.drawLine(72, i2 + 4, 72, i2 + i4 - 1);
        graphics.drawLine(72, i2 + 3, 73, i2 + 3);
        graphics.drawLine(167, i2 + 3, 167, i2 + 3);
        graphics.drawLine(73, i2 + 2, 166, i2 + 2);
    }

    /**
     * Draws the shop panel for shopMode 1..4: a cell grid, a page counter, the name bar, the
     * description and the wallet. With confirming set, it also draws the quantity dialog with unit
     * and total prices.
     */
    public final void drawShop(Graphics graphics, int i1, int i2, int i3) {
        fadeScreen(graphics, 0, 30);
        resources.select(157);
        graphics.drawImage(resources.image, 120, 83, 33);
        drawCenteredPanel(graphics, 83, 202, 207, 0);
        resources.select(67);
        int width = resources.image.getWidth();
        int height = resources.image.getHeight();
        int i4 = width + 4;
        for (int i5 = 0; i5 < pageSize; i5++) {
            int i6 = 32 + i4 * (i5 % columns) + (width >> 1);
            int i7 = 88 + i4 * (i5 / columns) + (height >> 1);
            int i8 = 32 + i4 * (i5 % columns) + width;
            int i9 = 88 + i4 * (i5 / columns) + height;
            resources.select(67);
            graphics.drawImage(resources.image, i6, i7, 3);
            switch (shopMode) {
                case 1:
                case 3: {
                    Image image3;
                    if (i5 < itemIds.length && (image3 = Effect.getIcon(itemIds[i5], -1, 100)) != null) {
                        graphics.drawImage(image3, i6, i7, 3);
                    }
                    break;
                }
                case 2: {
                    Image image3;
                    if ((image3 = Effect.getIcon(inventory.getItemId(pageIndex * pageSize + i5, false), -1, 100)) != null) {
                        graphics.drawImage(image3, i6, i7, 3);
                        drawNumber(graphics, inventory.getItemCount(pageIndex * pageSize + i5, false), i8 - 8 - 2, i9 - 8 - 2, 0, true);
                    }
                    break;
                }
                case 4: {
                    Image image3;
                    if ((image3 = Effect.getIcon(inventory.getSkillAt(pageIndex * pageSize + i5), -1, 100)) != null) {
                        graphics.drawImage(image3, i6, i7, 3);
                    }
                    break;
                }
                default:
                    break;
            }
        }
        // The page counter's right edge: 32 + 5 cells of (width + 4) - 3.
        int i5 = 32 + i4 * 5 - 3;
        int i6 = 88 + (i4 << 1) + 2;
        drawNumber(graphics, pageLimit, i5 - slotSpacing, i6, 0, true);
        drawNumber(graphics, pageIndex + 1, i5 - slotSpacing * 3, i6, 0, true);
        Draw.drawRegion(resources.image, i5 - (slotSpacing << 1), i6, 11 * slotSpacing, 0, slotSpacing, iconH0);
        drawCursor(graphics, 32 + i4 * (shopCursor % columns) + (width >> 1), 88 + i4 * (shopCursor / columns) + (height >> 1), 3);
        int i7 = 83 + (height << 1) + 10 + 10;
        int i8 = Draw.fontHeight + 5;
        drawNameBar(graphics, 120, i7, 100, Draw.fontHeight + 5);
        graphics.setColor(872284);
        int i9 = i7 + i8;
        drawTextBox(graphics, 32, i9, 175, 52);
        int i10 = 0;
        switch (shopMode) {
            case 1:
            case 3:
                drawNumber(graphics, inventory.countOf(shopMode == 1 ? 46 : 45), 49 + slotSpacing, i9 + 52 - 5 + 25 - iconH0, 0, false);
                // The glyph comes from the digit strip that drawNumber just selected.
                Draw.drawRegion(resources.image, 47, i9 + 52 - 5 + 25 - iconH0, 80, 0, 8, 8);
                graphics.drawImage(Effect.getIcon(shopMode == 1 ? 46 : 45, -1, 100), 45, i9 + 52 - 5 + 25, 40);
                if (shopCursor < itemIds.length) {
                    i10 = itemIds[shopCursor];
                    graphics.drawString(Effect.getName(i10), 120, i7 + (i8 - Draw.fontHeight >> 1) + 2, 17);
                    drawScrollingText(graphics, Effect.getDescription(i10, 1), 35, i9 + 3, 169);
                    if (Effect.getCost(i10) > 0) {
                        drawNumber(graphics, Effect.getCost(i10), 202 - slotSpacing * 3, i9 + 52 - 5 - iconH0, 0, false);
                        // The glyph comes from the digit strip that the cost drawNumber selected.
                        Draw.drawRegion(resources.image, 200 - (slotSpacing << 2), i9 + 52 - 5 - iconH0, 80, 0, 8, 8);
                        graphics.drawImage(Effect.getIcon(Effect.getCurrency(i10), -1, 100), 198 - (slotSpacing << 2),
                                i9 + 52 - 5, 40);
                    }
                }
                break;
            case 2:
                drawNumber(graphics, inventory.countOf(46), 49 + slotSpacing, i9 + 52 - 5 + 25 - iconH0, 0, false);
                // The glyph comes from the digit strip that drawNumber just selected.
                Draw.drawRegion(resources.image, 47, i9 + 52 - 5 + 25 - iconH0, 80, 0, 8, 8);
                graphics.drawImage(Effect.getIcon(46, -1, 100), 45, i9 + 52 - 5 + 25, 40);
                if (pageIndex * pageSize + shopCursor < inventory.getItemTotal(false)) {
                    i10 = inventory.getItemId(pageIndex * pageSize + shopCursor, false);
                    graphics.drawString(Effect.getName(i10), 120, i7 + (i8 - Draw.fontHeight >> 1) + 2, 17);
                    drawScrollingText(graphics, Effect.getDescription(i10, 1), 35, i9 + 3, 169);
                    if (Effect.getPrice(i10) > 0) {
                        drawNumber(graphics, Effect.getPrice(i10), 204 - slotSpacing * 3, i9 + 52 - 5 - iconH0, 0, false);
                        Draw.drawRegion(resources.image, 202 - (slotSpacing << 2), i9 + 52 - 5 - iconH0, 80, 0, 8, 8);
                        graphics.drawImage(Effect.getIcon(46, -1, 100), 200 - (slotSpacing << 2), i9 + 52 - 5, 40);
                    }
                }
                break;
            case 4:
                if (pageIndex * pageSize + shopCursor < inventory.getSkillCount()) {
                    i10 = inventory.getSkillAt(pageIndex * pageSize + shopCursor);
                    graphics.drawString(Effect.getName(i10), 120, i7 + (i8 - Draw.fontHeight >> 1) + 2, 17);
                    drawScrollingText(graphics, Effect.getDescription(i10, 1), 35, i9 + 3, 169);
                }
                break;
            default:
                break;
        }
        int i11 = 0;
        switch (shopMode) {
            case 1:
                i11 = 9;
                drawSoftKey(graphics, 8, true);
                break;
            case 2:
                drawSoftKey(graphics, 9, true);
                i11 = 10;
                break;
            case 3:
                drawSoftKey(graphics, 8, true);
                i11 = 12;
                break;
            case 4:
                drawSoftKey(graphics, 10, true);
                i11 = 11;
                break;
            default:
                break;
        }
        drawSoftKey(graphics, 1, false);
        resources.select(1);
        int width1 = resources.image.getWidth();
        int i12 = resources.image.getHeight() / 13;
        // 290 is the panel bottom: top 83 + height 207.
        Draw.drawRegion(resources.image, 120 - width1 / 2, 290 - i12 - 1, 0, i12 * i11, width1, i12);
        if (confirming) {
            int i13 = i10;
            int i14 = 103;
            int i15 = i14 + 10;
            int i16 = 50;
            // spinFrame was advanced by drawCursor earlier in this frame. On one call in four, the
            // arrows close in by 2 px: the left one moves from 75 to 73 and the right one from 165
            // to 167.
            if (spinFrame == 3) {
                i16 -= 2;
            }
            drawPanelFrame(graphics, i14, 190, 120);
            resources.select(67);
            int width2 = resources.image.getWidth();
            int height1 = resources.image.getHeight();
            int i17 = 35 + (width2 >> 1);
            int i18 = i15 + (height1 >> 1);
            graphics.drawImage(resources.image, i17, i18, 3);
            Image image4;
            if ((image4 = Effect.getIcon(i13, -1, 100)) != null) {
                graphics.drawImage(image4, i17, i18, 3);
            }
            int i20 = width2 + 35 + 5;
            int i21 = i15 + (height1 - Draw.fontHeight >> 1);
            int stringWidth = Draw.font.stringWidth(strings.getLine(28));
            graphics.setColor(872284);
            graphics.drawString(strings.getLine(28), i20, i21, 20);
            int i22 = i20 + stringWidth + 5;
            int i23 = i15 + (height1 >> 1);
            Image image5 = null;
            switch (shopMode) {
                case 1:
                case 3:
                    image5 = Effect.getIcon(Effect.getCurrency(i13), -1, 100);
                    drawNumber(graphics, Effect.getCost(i13), i22 + 20 + 4 + slotSpacing, i23 - (iconH0 >> 1), 0, false);
                    Draw.drawRegion(resources.image, i22 + 20 + 2, i23 - (iconH0 >> 1), 80, 0, 8, 8);
                    break;
                case 2:
                    image5 = Effect.getIcon(46, -1, 100);
                    drawNumber(graphics, Effect.getPrice(i13), i22 + 20 + 4 + slotSpacing, i23 - (iconH0 >> 1), 0, false);
                    Draw.drawRegion(resources.image, i22 + 20 + 2, i23 - (iconH0 >> 1), 80, 0, 8, 8);
                    break;
                default:
                    break;
            }
            if (image5 != null) {
                graphics.drawImage(image5, i22 + 10, i23, 3);
            }
            int i24 = i15 + height1 + 10;
            resources.select(18);
            graphics.drawImage(resources.image, i16 + 25, i24 + (iconH3 >> 1), 10);
            resources.select(19);
            graphics.drawImage(resources.image, 215 - i16, i24 + (iconH3 >> 1), 6);
            // Quantity digits are 15 px wide and drawn left to right, so they are centred. Worked:
            // quantity 12 is 30 px wide and starts at 105.
            int i25 = String.valueOf(quantity).length() * iconW3;
            drawNumber(graphics, quantity, 120 - (i25 >> 1), i24, 3, false);
            int i26 = i24 + iconH3 + 15;
            graphics.drawString(strings.getLine(29), 50, i26, 20);
            // The total is placed at the x offset computed from line 28's width, the same width
            // used for the unit price.
            int i27 = stringWidth + 50 + 5;
            int i28 = i26 + (Draw.fontHeight >> 1);
            Image image8 = null;
            switch (shopMode) {
                case 1:
                case 3:
                    image8 = Effect.getIcon(Effect.getCurrency(i13), -1, 100);
                    // The total is unit price * quantity. Worked: cost 30 with quantity 4 shows
                    // 120.
                    drawNumber(graphics, Effect.getCost(i13) * quantity, i27 + 20 + 4 + slotSpacing, i28 - (iconH0 >> 1), 0, false);
                    Draw.drawRegion(resources.image, i27 + 20 + 2, i28 - (iconH0 >> 1), 80, 0, 8, 8);
                    break;
                case 2:
                    image8 = Effect.getIcon(46, -1, 100);
                    drawNumber(graphics, Effect.getPrice(i13) * quantity, i27 + 20 + 4 + slotSpacing, i28 - (iconH0 >> 1), 0, false);
                    Draw.drawRegion(resources.image, i27 + 20 + 2, i28 - (iconH0 >> 1), 80, 0, 8, 8);
                    break;
                default:
                    break;
            }
            if (image8 != null) {
                graphics.drawImage(image8, i27 + 10, i28, 3);
            }
        }
    }
    public final void drawSelectBar(Graphics graphics, int i1, int i2, int i3) { drawShop(graphics, i1, i2, i3); }
    public final void drawStatusAt(Graphics graphics, int i1, int i2, int i3) { drawShop(graphics, i1, i2, i3); }

    /**
     * Opens one of the shop panels and resets cursor, page, dialog and scroll so nothing carries
     * over from the previous shop.
     */
    public final void openShop(int mode) {
        this.shopMode = mode;
        subMenuActive = true;
        confirming = false;
        itemIds = null;
        shopCursor = 0;
        pageIndex = 0;
        resetScroll();
        switch (shopMode) {
            case 1:
                pageLimit = 1;
                // Mode 1 sells a fixed list of ids 17..19; mode 3 sells ids 21..26.
                itemIds = new int[3];
                for (int i1 = 0; i1 < itemIds.length; i1++) {
                    itemIds[i1] = i1 + 17;
                }
                return;
            case 2:
                // Mode 2 pages the inventory like the item tab (5 pages); mode 4 pages skills (2
                // pages).
                pageLimit = levelCount;
                return;
            case 3:
                pageLimit = 1;
                itemIds = new int[6];
                for (int i1 = 0; i1 < itemIds.length; i1++) {
                    itemIds[i1] = i1 + 21;
                }
                return;
            case 4:
                pageLimit = skillPageCount;
                return;
            // Collects the elements that can still be upgraded: level neither 0 nor 4. Worked:
            // levels {2, 0, 4} give {0}. With none, upgradeSlots stays null and validIndex is not
            // reset.
            case 5: {
                upgradeSlots = null;
                int i1 = 0;
                for (int i2 = 0; i2 < 3; i2++) {
                    if (inventory.getElementLevels()[i2] != 0 && inventory.getElementLevels()[i2] != 4) {
                        i1++;
                    }
                }
                if (i1 > 0) {
                    upgradeSlots = new int[i1];
                    int i2 = 0;
                    for (int i3 = 0; i3 < 3; i3++) {
                        if (inventory.getElementLevels()[i3] != 0 && inventory.getElementLevels()[i3] != 4) {
                            upgradeSlots[i2] = i3;
                            i2++;
                        }
                    }
                    validIndex = 0;
                }
                break;
            }
            default:
                break;
        }
    }
    public final void setOption(int mode) { openShop(mode); }

    /**
     * Shop input. While the quantity dialog is open, keys adjust and confirm the quantity.
     * Otherwise they move the cursor over pages of 10 cells, bounded by pageLimit.
     */
    public final void handleShopKey() {
        if (confirming) {
            int i1;
            // After a key has been held more than 5 ticks, the held key repeats every call, so the
            // quantity can be run up quickly.
            switch (i1 = Draw.holdTicks > 5 ? Draw.heldKey : Draw.keyCode) {
                case -7:
                    confirming = false;
                    break;
                case -6:
                case -5:
                case 53:
                    GameScreen.clearCamera();
                    if (quantity > 0) {
                        switch (shopMode) {
                            case 1:
                            case 3: {
                                int i2 = itemIds[shopCursor];
                                int c = Effect.getCost(i2);
                                int d = Effect.getCurrency(i2);
                                inventory.addItem(i2, quantity);
                                // The price is paid by adding a negative count of the currency
                                // item. Worked: 3 units at cost 30 remove 90.
                                inventory.addItem(d, -c * quantity);
                                break;
                            }
                            case 2: {
                                int a1 = inventory.getItemId(pageIndex * pageSize + shopCursor, false);
                                int b1 = Effect.getPrice(a1);
                                // Selling removes the units and credits price * quantity of item
                                // 46.
                                inventory.addItem(a1, -quantity);
                                inventory.addItem(46, b1 * quantity);
                                break;
                            }
                            default:
                                break;
                        }
                        confirming = false;
                        return;
                    }
                    break;
                case -4:
                case 54:
                    quantity++;
                    switch (shopMode) {
                        case 1:
                        case 3: {
                            int d = Effect.getCurrency(itemIds[shopCursor]);
                            int x;
                            int i2;
                            // The buy limit is how many units the currency covers, capped at 99.
                            // Worked: owning 250 at cost 30 allows 8. A cost of 0 would throw
                            // ArithmeticException here.
                            if ((i2 = (x = inventory.countOf(d)) / Effect.getCost(itemIds[shopCursor])) > 99) {
                                i2 = 99;
                            }
                            // When nothing is affordable the cap is 0 and quantity drops to 0.
                            // Confirm then skips the trade and the dialog stays open.
                            if (quantity > i2) {
                                quantity = i2;
                                return;
                            }
                            break;
                        }
                        case 2: {
                            int b1;
                            // The sell limit is the owned count of the cell, capped at 99.
                            if ((b1 = inventory.getItemCount(pageIndex * pageSize + shopCursor, false)) > 99) {
                                b1 = 99;
                            }
                            if (quantity > b1) {
                                quantity = b1;
                                return;
                            }
                            break;
                        }
                        case 4:
                            // Mode 4 never goes above one unit.
                            if (quantity > 1) {
                                quantity = 1;
                            }
                            break;
                        default:
                            break;
                    }
                    return;
                case -3:
                case 52:
                    quantity--;
                    if (quantity < 1) {
                        quantity = 1;
                        return;
                    }
                    break;
                default:
                    break;
            }
            return;
        }
        switch (Draw.keyCode) {
            case -7:
                subMenuActive = false;
                break;
            case -6:
            case -5:
            case 53:
                GameScreen.clearCamera();
                if (shopMode == 1) {
                    // pageLimit is 1 and the page has 10 cells, but only 3 items exist, so the
                    // cursor can rest on an empty cell.
                    if (shopCursor >= itemIds.length) {
                        break;
                    }
                    int d = Effect.getCurrency(itemIds[shopCursor]);
                    int x;
                    int i1;
                    // The dialog opens only if at least one unit is affordable. Otherwise a
                    // flagged scene shows message 111 naming the missing currency, and any other
                    // scene gets selectItem(48).
                    if ((i1 = (x = inventory.countOf(d)) / Effect.getCost(itemIds[shopCursor])) < 1) {
                        if (host.scene.isFlagSet((byte) 0)) {
                            host.scene.setMissingItem(46);
                            host.scene.showDialog(host.scene.getMessage(111), 111);
                            return;
                        }
                        host.selectItem(48, true);
                        return;
                    }
                } else if (shopMode == 2) {
                    if (pageIndex * pageSize + shopCursor >= inventory.getItemTotal(false)) {
                        return;
                    }
                } else if (shopMode == 3) {
                    if (shopCursor >= itemIds.length) {
                        break;
                    }
                    int d = Effect.getCurrency(itemIds[shopCursor]);
                    int x;
                    int i1;
                    if ((i1 = (x = inventory.countOf(d)) / Effect.getCost(itemIds[shopCursor])) < 1) {
                        if (host.scene.isFlagSet((byte) 0)) {
                            host.scene.setMissingItem(45);
                            host.scene.showDialog(host.scene.getMessage(111), 111);
                            return;
                        }
                        host.selectItem(48, true);
                        return;
                    }
                } else if (shopMode == 4) {
                    // A listed skill hands off to selectItem(46) and no quantity dialog opens. An
                    // empty cell does nothing.
                    if (pageIndex * pageSize + shopCursor < inventory.getSkillCount()) {
                        host.selectItem(46, true);
                        return;
                    }
                    break;
                }
                // Modes that pass the checks above enter the quantity dialog at 1.
                confirming = true;
                quantity = 1;
                return;
            case -4:
            case 54:
                shopCursor++;
                if (shopCursor >= pageSize) {
                    pageIndex++;
                    if (pageIndex >= pageLimit) {
                        pageIndex = pageLimit - 1;
                        shopCursor = pageSize - 1;
                    } else {
                        shopCursor -= pageSize;
                    }
                }
                resetScroll();
                return;
            case -3:
            case 52:
                shopCursor--;
                if (shopCursor < 0) {
                    pageIndex--;
                    if (pageIndex < 0) {
                        pageIndex = 0;
                        shopCursor = 0;
                    } else {
                        shopCursor += pageSize;
                    }
                }
                resetScroll();
                return;
            case -2:
            case 56:
                shopCursor += columns;
                if (shopCursor >= pageSize) {
                    pageIndex++;
                    if (pageIndex >= pageLimit) {
                        pageIndex = pageLimit - 1;
                        shopCursor -= columns;
                    } else {
                        shopCursor -= pageSize;
                    }
                }
                resetScroll();
                return;
            case -1:
            case 50:
                shopCursor -= columns;
                if (shopCursor < 0) {
                    pageIndex--;
                    if (pageIndex < 0) {
                        pageIndex = 0;
                        shopCursor += columns;
                    } else {
                        shopCursor += pageSize;
                    }
                }
                resetScroll();
                return;
            default:
                break;
        }
    }
    public final void handleConfirm() { handleShopKey(); }
    public final void handleKeys() { handleShopKey(); }

    private void drawCursor(Graphics graphics, int x, int y, int i1) {
        // The position is remembered for the item-use effect in handlePauseMenuKey.
        this.cursorX = x;
        this.cursorY = y;
        // Every call advances the spin, so frame 69 shows on one call in four (spinFrame 3). A
        // second cursor drawn in the same frame would double the speed.
        resources.select(68 + spinFrame / 3);
        graphics.drawImage(resources.image, x, y, 3);
        spinFrame++;
        spinFrame %= 4;
    }

    /**
     * Left/right cycle the volume 0, 30, 60, 90 and restart the music at once so the level is
     * heard. Confirm keeps it; back restores the saved value.
     */
    public final void drawVolumeSettings(Graphics graphics) {
        switch (Draw.keyCode) {
            case -7:
                Draw.volume = savedFrameCount;
                GameScreen.pauseBgm();
                if (GameScreen.previousState == 6) {
                    host.scene.playLevelBgm();
                } else {
                    GameScreen.playBgm("cover");
                }
                GameScreen.requestState(GameScreen.previousState);
                break;
            case -6:
            case -5:
            case 53:
                GameScreen.requestState(GameScreen.previousState);
                break;
            case -4:
            case 54:
                bgIndex++;
                if (bgIndex > 3) {
                    bgIndex = 0;
                }
                Draw.volume = 30 * bgIndex;
                GameScreen.pauseBgm();
                if (GameScreen.previousState == 6) {
                    host.scene.playLevelBgm();
                    break;
                }
                GameScreen.playBgm("cover");
                break;
            case -3:
            case 52:
                bgIndex--;
                if (bgIndex < 0) {
                    bgIndex = 3;
                }
                Draw.volume = 30 * bgIndex;
                GameScreen.pauseBgm();
                if (GameScreen.previousState == 6) {
                    host.scene.playLevelBgm();
                    break;
                }
                GameScreen.playBgm("cover");
                break;
            default:
                break;
        }
        drawBackground(graphics);
        drawSlidePanel(graphics, true);
        drawSoftKey(graphics, 0, true);
        drawSoftKey(graphics, 1, false);
    }
    public final void drawTabs(Graphics graphics) { drawVolumeSettings(graphics); }

    /**
     * Per-call slide-in. The panel drops 50 px per call until past 320 (7 calls), wobbles ±5, and
     * snaps to 320. The bubble then flies off and the flag opens. The panel rises 30 px per call
     * until 190 is passed (7 calls, reaching 210), wobbles again, and then the badges slide in.
     */
    private void drawSlidePanel(Graphics graphics, boolean animate) {
        switch (slideState) {
            case 0:
                panelY += 50;
                if (panelY > 320) {
                    slideState++;
                }
                break;
            case 1:
                panelY -= 5;
                slideState++;
                break;
            case 2:
                panelY += 5;
                slideState++;
                break;
            case 3:
                panelY -= 5;
                slideState++;
                break;
            case 4:
                panelY = 320;
                slideState++;
                break;
            case 5:
                bubbleX -= 20;
                bubbleY -= 20;
                slideState++;
                break;
            case 6:
                bubbleX = 0;
                bubbleY -= 20;
                flagType = 1;
                slideState++;
                break;
            case 7:
                bubbleY += 2;
                slideState++;
                break;
            case 8:
                // 290 - 100 = 190 is the threshold; with 30 px steps the offset stops at 210.
                if (slideOffset < panelTargetHeight - 100) {
                    bubbleY -= 50;
                    slideOffset += 30;
                    break;
                }
                slideState++;
                break;
            case 9:
                bubbleY += 5;
                slideOffset -= 5;
                slideState++;
                break;
            case 10:
                bubbleY -= 5;
                slideOffset += 5;
                slideState++;
                break;
            case 11:
                bubbleY += 5;
                slideOffset -= 5;
                slideState++;
                break;
            case 12:
                slideOffset += 5;
                slideDone = true;
                bubbleY = -240;
                slideState++;
                break;
            case 13:
                // Badges slide 20 px per call and clamp at their width + 5.
                if (badgeOffset < resources.select(5).getWidth() + 5) {
                    badgeOffset += 20;
                    if (badgeOffset >= resources.select(5).getWidth() + 5) {
                        badgeOffset = resources.select(5).getWidth() + 5;
                    }
                }
                break;
            default:
                break;
        }
        int i1 = panelY;
        int height = resources.select(57).getHeight();
        switch (flagType) {
            case 0: {
                resources.select(56);
                graphics.drawImage(resources.image, 120, i1 - height, 20);
                Draw.drawMirrored(resources.image, 120, i1 - height, 24);
                break;
            }
            case 1: {
                resources.select(56);
                Draw.drawFlipped(resources.image, 120, i1 - height, 36);
                Draw.drawTransformed(resources.image, 120, i1 - height, 40, 3);
                resources.select(55);
                graphics.drawImage(resources.image, 120, i1 - height, 20);
                Draw.drawMirrored(resources.image, 120, i1 - height, 24);
                int i3 = i1 - height - slideOffset;
                int i4 = 120;
                resources.select(82);
                graphics.drawImage(resources.image, i4, i3, 17);
                int height1 = resources.image.getHeight();
                resources.select(83);
                int height2 = resources.image.getHeight();
                for (int i5 = 0; i5 < (panelTargetHeight - height1) / height2; i5++) {
                    graphics.drawImage(resources.image, i4 - 5 - 1, i3 + height1 + height2 * i5, 17);
                }
                switch (GameScreen.screenState) {
                    case 3: {
                        panelMenuIndex = menuIndex;
                        drawText(120 - panelWidth / 2, i3 + panelTargetHeight / 3 - 20);
                        resources.select(12);
                        Draw.drawRegion(resources.image, 120 - frameWidth / 2 - 5, i3 + 30, 0, frameHeight * panelMenuIndex, frameWidth, frameHeight);
                        int i5 = 120 - frameWidth / 2 - 5 - 15;
                        int i8 = frameWidth + 30;
                        int i9 = i3 + 30;
                        int i10 = i5;
                        resources.select(11);
                        graphics.drawImage(resources.image, i10 + i8 + swingX, i9, 20);
                        Draw.drawMirrored(resources.image, i10 - swingX, i9, 24);
                        resources.select(24);
                        graphics.drawImage(resources.image, i10 + i8 + swingX + 4, i9 + 8, 6);
                        resources.select(23);
                        graphics.drawImage(resources.image, i10 - swingX - 4, i9 + 8, 10);
                        swingTick++;
                        // The side arrows swap by ±2 px every second call.
                        if (swingTick / 2 == 1) {
                            swingX = -swingX;
                            swingTick = 0;
                        }
                        break;
                    }
                    case 11: {
                        panelMenuIndex = 10;
                        int i6 = i3 + panelTargetHeight / 3 + 20;
                        int volumeLevel = bgIndex;
                        resources.select(9);
                        int width = resources.select(9).getWidth();
                        int height3 = resources.select(9).getHeight();
                        graphics.drawImage(resources.image, 120, i6, 17);
                        // Four volume steps spread over the scale width plus image 148's width.
                        int i8 = (width + resources.select(148).getWidth()) / sparkCount;
                        for (int i9 = 0; i9 < sparkCount; i9++) {
                            if (volumeLevel == i9) {
                                resources.select(71);
                                // The marker over the current level is raised 10 px per level.
                                graphics.drawImage(resources.image, 120 - width / 2 + i8 * bgIndex,
                                        i6 + height3 / 2 - 10 - volumeLevel * 10 + hopOffsets[i9], 33);
                                if (volumeLevel > 0) {
                                    resources.select(volumeLevel + 146 - 1);
                                } else {
                                    resources.select(141);
                                }
                            } else {
                                resources.select(i9 + 141);
                            }
                            graphics.drawImage(resources.image, 120 - width / 2 + i8 * i9, i6 + height3 / 2, 3);
                            if (i9 > 0) {
                                resources.select(117 + (i9 - 1));
                                graphics.drawImage(resources.image, 120 - width / 2 + i8 * i9,
                                        i6 + height3 / 2 + 5 - hopOffsets[i9], 33);
                            }
                        }
                        // Every fourth call the current level's icon flips its hop, and the others
                        // reset to 2.
                        if (blinkCounter == 1) {
                            for (int i9 = 0; i9 < sparkCount; i9++) {
                                if (i9 == volumeLevel) {
                                    hopOffsets[volumeLevel] = -hopOffsets[volumeLevel];
                                } else {
                                    hopOffsets[i9] = 2;
                                }
                            }
                        }
                        blinkCounter++;
                        blinkCounter %= 4;
                        resources.select(12);
                        Draw.drawRegion(resources.image, 120 - frameWidth / 2 - 5, i3 + 30, 0, frameHeight * panelMenuIndex, frameWidth, frameHeight);
                        break;
                    }
                    case 12: {
                        panelMenuIndex = 11;
                        drawText(120 - panelWidth / 2, i3 + panelTargetHeight / 3 - 20);
                        resources.select(12);
                        Draw.drawRegion(resources.image, 120 - frameWidth / 2 - 5, i3 + 30, 0, frameHeight * panelMenuIndex, frameWidth, frameHeight);
                        break;
                    }
                    default:
                        break;
                }
                if (slideDone) {
                    resources.select(72);
                    graphics.drawImage(resources.image, 120, i3, 17);
                }
                break;
            }
            default:
                break;
        }
        resources.select(57);
        graphics.drawImage(resources.image, 120, i1, 36);
        Draw.drawMirrored(resources.image, 120, i1, 40);
        if (!slideDone) {
            resources.select(8);
            graphics.drawImage(resources.image, 120 + bubbleX, i1 + bubbleY, 33);
        }
        resources.select(5);
        // Anchor 40 puts the left badge's right edge at badgeOffset, so at 0 it is fully
        // off-screen. The right badge mirrors it from 240.
        graphics.drawImage(resources.image, 0 + badgeOffset, 320 - bottomBarH - 2, 40);
        resources.select(6);
        graphics.drawImage(resources.image, 240 - badgeOffset, 320 - bottomBarH - 2, 36);
    }

    /**
     * Must be called before showing a screen that uses drawSlidePanel again. Otherwise the panel
     * stays in its final, open state.
     */
    public final void resetSlidePanel() {
        slideState = 0;
        panelY = 0;
        flagType = 0;
        slideOffset = 0;
        bubbleX = 60;
        bubbleY = 10;
        badgeOffset = 0;
        slideDone = false;
    }
    public final void handleSelect() { resetSlidePanel(); }

    public final void drawWaitScreen(Graphics graphics) {
        drawBackground(graphics);
        bobTick++;
        // bobOffset moves one step every second call and reverses after passing ±3, so it ranges
        // -4..4.
        if (bobTick / 2 == 1) {
            bobTick = 0;
            bobOffset += bobDir;
            if (bobOffset > 3) {
                bobDir = -bobDir;
            }
            if (bobOffset < -3) {
                bobDir = -bobDir;
            }
            if (bobFrame == 0) {
                bobFrame = 1;
            } else {
                bobFrame = 0;
            }
        }
        resources.select(145);
        graphics.drawImage(resources.image, 120, 160 + bobOffset, 17);
        resources.select(5);
        graphics.drawImage(resources.image, 120, 160 + bobOffset, 33);
        resources.select(90);
        int width = resources.select(90).getWidth();
        graphics.drawImage(resources.image, 130, 160 + bobOffset - 54, 6);
        resources.select(139 + bobFrame);
        graphics.drawImage(resources.image, width + 130 + 10, 160 + bobOffset - 54, 6);
        drawSoftKey(graphics, 2, true);
        drawSoftKey(graphics, 3, false);
    }

    /**
     * Three slots, with the selected one highlighted. i3 0 picks title frame 7 and soft key 4, any
     * other value frame 6 and key 6. The right box shows the slot's details.
     */
    public final void drawSaveScreen(Graphics graphics, int i1, int i2, int i3) {
        drawBackground(graphics);
        resources.select(124);
        int height = resources.image.getHeight();
        graphics.drawImage(resources.image, 123, 20, 17);
        resources.select(123);
        int width = resources.image.getWidth();
        int height1 = resources.image.getHeight();
        Draw.drawRegion(resources.image, 120 - width / 2, 20 + height / 2 + 3 - height1 / 4, 0, height1 / 2 * i3, width, height1 / 2);
        int i5 = height + 20 + 11;
        drawCenteredPanel(graphics, i5, 202, 207, 0);
        int i6 = height + 20 + 5;
        resources.select(41);
        int width1 = resources.image.getWidth();
        int height2;
        int i7 = (height2 = resources.image.getHeight()) << 1;
        int i8 = width1 + 25 - 2;
        int i9 = i6 + 20 - 5;
        for (int i10 = 0; i10 < rowCount; i10++) {
            if (tabIndex == i10) {
                resources.select(40);
            } else {
                resources.select(41);
            }
            graphics.drawImage(resources.image, 25, i6 + 20 + i7 * i10, 20);
            resources.select(121);
            int width2 = resources.image.getWidth();
            int i11 = resources.image.getHeight() / 3;
            Draw.drawRegion(resources.image, 25 + (width1 - width2 >> 1), i6 + 20 + i7 * i10 + (height2 - i11 >> 1), 0, i11 * i10,
                    width2, i11);
        }
        drawTextBox(graphics, i8, i9, 150, 170);
        resources.select(1);
        int width2 = resources.image.getWidth();
        int i10 = resources.image.getHeight() / 13;
        if (i3 == 0) {
            Draw.drawRegion(resources.image, 120 - width2 / 2, i5 + 207 - i10 - 1, 0, i10 * 7, width2, i10);
            drawSoftKey(graphics, 4, true);
        } else {
            Draw.drawRegion(resources.image, 120 - width2 / 2, i5 + 207 - i10 - 1, 0, i10 * 6, width2, i10);
            drawSoftKey(graphics, 6, true);
        }
        drawSoftKey(graphics, 1, false);
        // Empty slot: only the fixed string is drawn and the details are skipped.
        if (host.scene.saveData[tabIndex] == 0) {
            graphics.setColor(872284);
            graphics.drawString("\u65e0\u5b58\u6863", i8 + 75, i9 + 85, 33);
            return;
        }
        for (int i11 = 0; i11 < 3; i11++) {
            resources.select(67);
            int width3 = resources.image.getWidth();
            int height3;
            int i12 = (height3 = resources.image.getHeight()) + 3;
            graphics.drawImage(resources.image, i8 + 150 - 15, i9 + 10 + i12 * i11, 24);
            ImageBank.get(94).select(i11 + 11);
            if (inventory.getElementLevels()[i11] > 0) {
                graphics.drawImage(ImageBank.get(94).image, i8 + 150 - 15 - (width3 >> 1), i9 + 10 + i12 * i11 + (height3 >> 1), 3);
            } else {
                graphics.drawImage(toGray(ImageBank.get(94).image), i8 + 150 - 15 - (width3 >> 1), i9 + 10 + i12 * i11 + (height3 >> 1),
                        3);
            }
        }
        resources.select(122);
        int width3 = resources.select(122).getWidth();
        int height3 = resources.select(122).getHeight();
        graphics.drawImage(resources.image, i8 + 20, i9 + 10, 20);
        graphics.setClip(i8 + 22, i9 + 10, width3 - 4, height3);
        int i11 = inventory.getCharacterType() == 1 ? -2 : inventory.getCharacterType() == 2 ? -4 : 0;
        itemRenderer.draw(i8 + 20 + (width3 >> 1) + i11, i9 + 10 + height3 - 5);
        graphics.setClip(0, 0, 240, 320);
        resources.select(95);
        resources.image.getWidth();
        int height4 = resources.image.getHeight();
        graphics.drawImage(resources.image, i8 + 15, i9 + 10 + height3 + 5, 20);
        drawNumberClipped(graphics, inventory.getLevel(), i8 + 15 + 37, i9 + 10 + height3 + 5 + height4 / 2 - iconH2 / 2, 2);
        resources.select(106);
        graphics.drawImage(resources.image, i8 + 15 + 2, i9 + 10 + height3 + 5 + 5 + height4, 20);
        drawNumber(graphics, inventory.countOf(45), i8 + 15 + 10 + 5 + 15, i9 + 10 + height3 + 5 + 10 + height4 + 3, 0, false);
        // The glyph comes from the digit strip that the preceding drawNumber call selected.
        Draw.drawRegion(resources.image, i8 + 15 + 10 + 5 + 5, i9 + 10 + height3 + 5 + 10 + height4 + 3, 80, 0, 8, 8);
        resources.select(66);
        graphics.drawImage(resources.image, i8 + 15, i9 + 10 + height3 + 5 + 25 + height4, 20);
        drawNumber(graphics, inventory.countOf(46), i8 + 15 + 10 + 5 + 15, i9 + 10 + height3 + 5 + 30 + height4 + 3, 0, false);
        // The glyph comes from the digit strip that the preceding drawNumber call selected.
        Draw.drawRegion(resources.image, i8 + 15 + 10 + 5 + 5, i9 + 10 + height3 + 5 + 30 + height4 + 3, 80, 0, 8, 8);
        graphics.setColor(872284);
        graphics.drawString(new StringBuffer().append(strings.getLine(94)).append(inventory.getCompletion()).append("%").toString(), i8 + 20,
                i9 + 10 + height3 + 5 + 30 + height4 + 15, 20);
        graphics.drawString(new StringBuffer().append("\u7528\u65f6").append(host.scene.getScore()).append("\u5c0f\u65f6")
                .append(host.scene.getLevel()).append("\u5206").toString(), i8 + 20,
                i9 + 10 + height3 + 5 + 30 + height4 + 15 + Draw.fontHeight + 2, 20);
    }
    public final void drawSaveSlot(Graphics graphics, int i1, int i2, int i3) { drawSaveScreen(graphics, i1, i2, i3); }

    public final void drawSavePopup(Graphics graphics) {
        if (!popupOpen) {
            return;
        }
        // Closing runs popupAnim down from popupTargetH / 15. When it passes below 0 the popup is
        // closed on the next call.
        if (!popupAppearing && popupAnim < 0) {
            popupOpen = false;
            // Choosing the first option in the overwrite question saves only after the close
            // animation. The popup then reopens as the one-line notice (mode 1).
            if (popupMode == 2 && popupChoice == 0) {
                host.scene.saveSlot(tabIndex);
                host.scene.loadRecord(tabIndex);
                popupOpen = true;
                popupAppearing = true;
                popupAnim = 0;
                popupMode = 1;
                popupTargetH = 20 + Draw.fontHeight;
            }
            return;
        }
        int i1;
        // The popup grows 15 px per frame from 20 to popupTargetH. Worked: fontHeight 16 gives a
        // target of 36, so the heights are 20, 35, 36.
        if ((i1 = 20 + popupAnim * 15) > popupTargetH) {
            i1 = popupTargetH;
        }
        host.menu.drawPanelFrame(graphics, 100 + (popupTargetH - i1 >> 1), 240, i1);
        if (popupMode == 2 && i1 == popupTargetH) {
            host.scene.drawArrows(graphics, 50, i1 + 100 - 10, true, true, popupChoice);
        }
        graphics.setClip(10, 100 + (popupTargetH - i1 >> 1) + 10, 220, i1 - 20);
        graphics.setColor(13456384);
        String s = "";
        switch (popupMode) {
            case 1:
                s = host.menu.strings.getLine(82);
                break;
            case 2:
                s = host.menu.strings.getLine(83);
                break;
            default:
                break;
        }
        graphics.drawString(s, 120, 110, 17);
        graphics.setClip(0, 0, 240, 320);
        if (popupAppearing) {
            popupAnim++;
            return;
        }
        popupAnim--;
    }
    public final void drawPopup(Graphics graphics) { drawSavePopup(graphics); }

    /**
     * Save/load input. i1 0 loads an occupied slot; any other value saves. While the popup is
     * open, keys go to it instead.
     */
    public final void handleSaveKey(int i1) {
        if (popupOpen) {
            // Keys are ignored until the popup is fully open, so a confirm during the growth has
            // no effect.
            if (20 + popupAnim * 15 < popupTargetH) {
                return;
            }
            switch (Draw.keyCode) {
                case -7:
                    // Back closes only the notice. In the overwrite question it does nothing, and
                    // the choice has to be confirmed.
                    if (popupMode == 1) {
                        popupAppearing = false;
                        // Starting the close from popupTargetH / 15 makes the shrink retrace the
                        // growth. Worked: 36 / 15 = 2 gives 36 (clamped from 50), 35, 20, then
                        // closed.
                        popupAnim = popupTargetH / 15;
                    }
                    break;
                case -6:
                case -5:
                case 53:
                    popupAppearing = false;
                    popupAnim = popupTargetH / 15;
                    return;
                case -4:
                case 54:
                    if (popupMode == 2) {
                        popupChoice++;
                        popupChoice %= 2;
                        return;
                    }
                    break;
                case -3:
                case 52:
                    if (popupMode == 2) {
                        popupChoice--;
                        popupChoice = (popupChoice + 2) % 2;
                        return;
                    }
                    break;
                default:
                    break;
            }
            return;
        }
        switch (Draw.keyCode) {
            case -7:
                host.returnToMenu();
                host.setSubState(0);
                selectNpcRenderer();
                break;
            case -6:
            case -5:
            case 53:
                if (i1 == 0) {
                    // Loading needs a non-empty slot; an empty one ignores confirm.
                    if (host.scene.saveData[tabIndex] != 0) {
                        if (GameScreen.screenState != 6) {
                            GameScreen.requestState(6);
                        }
                        host.scene.setState((byte) 5);
                        host.returnToMenu();
                        host.setSubState(0);
                        return;
                    }
                    break;
                }
                // An empty slot is written at once and a notice is shown. An occupied slot first
                // asks, with 10 px more height for the choice arrows.
                if (host.scene.saveData[tabIndex] == 0) {
                    host.scene.saveSlot(tabIndex);
                    host.scene.loadRecord(tabIndex);
                    popupMode = 1;
                    popupTargetH = 20 + Draw.fontHeight;
                } else {
                    popupMode = 2;
                    popupTargetH = 20 + Draw.fontHeight + 10;
                    popupChoice = 0;
                }
                popupOpen = true;
                popupAppearing = true;
                popupAnim = 0;
                return;
            case -2:
            case 56:
                tabIndex++;
                tabIndex %= 3;
                // Each slot change reloads that slot's record so the preview matches.
                host.scene.loadRecord(tabIndex);
                return;
            case -1:
            case 50:
                tabIndex--;
                tabIndex = (tabIndex + 3) % 3;
                host.scene.loadRecord(tabIndex);
                return;
            default:
                break;
        }
    }
    public final void onSelect(int i1) { handleSaveKey(i1); }

    // Draws a framed box from corner, edge and fill tiles.
    private void drawTextBox(Graphics graphics, int i1, int i2, int i3, int i4) {
        frameFill = resources.select(32);
        frameTopLeft = resources.select(36);
        frameBottomLeft = resources.select(39);
        frameRightEdge = resources.select(35);
        frameTopEdge = resources.select(33);
        frameBottomEdge = resources.select(34);
        frameTopRight = resources.select(38);
        frameBottomRight = resources.select(37);
        // Worked: width 169 with 16 px fill tiles gives 9 columns.
        int i5 = i3 / frameFill.getWidth() - 1;
        int i6 = i4 / frameRightEdge.getHeight();
        int i7 = i1;
        resources.select(32);
        for (int i8 = 0; i8 < i5; i8++) {
            for (int i9 = 0; i9 < i6; i9++) {
                graphics.drawImage(resources.image, frameTopLeft.getWidth() + i7 + i8 * frameFill.getWidth(), i2 + i9 * frameFill.getHeight(), 20);
                graphics.drawImage(frameTopEdge, frameTopLeft.getWidth() + i7 + i8 * frameFill.getWidth(), i2, 20);
                graphics.drawImage(frameRightEdge, i7 + i3, i2 + frameRightEdge.getHeight() * i9, 24);
                Draw.drawTransformed(frameTopEdge, i7, i2 + i9 * frameRightEdge.getHeight(), 20, 4);
                graphics.drawImage(frameBottomEdge, frameTopLeft.getWidth() + i7 + i8 * frameFill.getWidth(), i2 + i4, 36);
            }
        }
        graphics.drawImage(frameTopLeft, i7, i2, 20);
        graphics.drawImage(frameTopRight, i7 + i3, i2, 24);
        graphics.drawImage(frameBottomRight, i7 + i3, i2 + i4, 40);
        graphics.drawImage(frameBottomLeft, i7, i2 + i4, 36);
        // The tile references are dropped after drawing, so they are not held between calls.
        frameFill = null;
        frameTopLeft = null;
        frameBottomLeft = null;
        frameRightEdge = null;
        frameTopEdge = null;
        frameBottomEdge = null;
        frameTopRight = null;
        frameBottomRight = null;
    }

    public final void drawLeftSoftKey(Graphics graphics) {
        drawSoftKey(graphics, 0, true);
    }

    public final void drawRightSoftKey(Graphics graphics) {
        drawSoftKey(graphics, 1, false);
    }
    public final void drawHeader(Graphics graphics) { drawRightSoftKey(graphics); }

    public final void drawSoftKey(Graphics graphics, int i1, boolean left) {
        drawSoftKeyLabel(graphics, i1, 0, left);
    }
    public final void drawFrame(Graphics graphics, int i1, boolean left) { drawSoftKey(graphics, i1, left); }
    public final void paintItems(Graphics graphics, int i1, boolean left) { drawSoftKey(graphics, i1, left); }

    /**
     * Soft-key label i1 is one of 13 stacked frames of image 138, centred in the button. Worked:
     * button 60, label 40 gives x 10 on the left and 190 on the right.
     */
    private void drawSoftKeyLabel(Graphics graphics, int i1, int i2, boolean left) {
        // In panelMode 3, label 7 is tinted for 3 of every 6 frames.
        if (panelMode == 3 && blinkTick % 6 < 3 && i1 == 7) {
            resources.selectTinted(137, (byte) 11, 100);
        } else {
            resources.select(137);
        }
        if (left) {
            graphics.drawImage(resources.image, 0, 320, 36);
        } else {
            graphics.drawImage(resources.image, 240, 320, 40);
        }
        int width = resources.image.getWidth();
        int height = resources.image.getHeight();
        resources.select(138);
        int width1 = resources.image.getWidth();
        int i3 = resources.image.getHeight() / 13;
        if (left) {
            Draw.drawRegion(resources.image, 0 + (width - width1 >> 1), 320 - (height + i3 >> 1), 0, i3 * i1, width1, i3);
            return;
        }
        Draw.drawRegion(resources.image, 240 - (width + width1 >> 1), 320 - (height + i3 >> 1), 0, i3 * i1, width1, i3);
    }

    public final void drawUpgrade(Graphics graphics, int i1) {
        fadeScreen(graphics, 0, 30);
        drawCenteredPanel(graphics, 10, 202, 280, 0);
        resources.select(67);
        resources.image.getWidth();
        int height = resources.image.getHeight();
        graphics.drawImage(resources.image, 120, 15, 17);
        // upgradeSlots must be non-null; openShop(5) leaves it null when no element is between
        // levels 1 and 3.
        ImageBank.get(94).select(11 + upgradeSlots[validIndex]);
        graphics.drawImage(ImageBank.get(94).image, 120, 15 + (height >> 1), 3);
        if (upgradeSlots.length > 1) {
            int i3 = 17;
            int i5 = arrowTick % 4 == 3 ? 2 : 0;
            resources.select(17);
            graphics.drawImage(resources.image, 70 - i5, i3, 24);
            Draw.drawMirrored(resources.image, i5 + 170, i3, 20);
            arrowTick++;
            arrowTick %= 4;
        }
        graphics.setColor(872284);
        int i2 = Draw.fontHeight + 3;
        int i3 = height + 15 + 2;
        int i4 = 120 - (Draw.font.stringWidth(strings.getLine(30)) >> 1);
        int i5 = 50 + (Draw.font.stringWidth(strings.getLine(32)) >> 1);
        int i6 = 210 - (Draw.font.stringWidth(strings.getLine(31)) >> 1);
        graphics.drawString(strings.getLine(30), i4, i3, 17);
        // Level 4 is the cap. The next-level column, arrow and cost are hidden there.
        if (inventory.getElementLevels()[upgradeSlots[validIndex]] < 4) {
            graphics.drawString(strings.getLine(31), i6, i3, 17);
        }
        int[] is = Hero.getElementStats(upgradeSlots[validIndex], inventory.getElementLevels()[upgradeSlots[validIndex]]);
        int[] is1 = Hero.getElementStats(upgradeSlots[validIndex], inventory.getElementLevels()[upgradeSlots[validIndex]] + 1);
        for (int i7 = 0; i7 < 4; i7++) {
            graphics.drawString(strings.getLine(i7 + 32), i5, i3 + (i7 + 1) * i2, 17);
            graphics.drawString(String.valueOf(is[i7]), i4, i3 + (i7 + 1) * i2, 17);
            if (inventory.getElementLevels()[upgradeSlots[validIndex]] != 4) {
                graphics.drawString("\u2192", 140, i3 + (i7 + 1) * i2, 17);
                graphics.drawString(String.valueOf(is1[i7]), i6, i3 + (i7 + 1) * i2, 17);
            }
        }
        int i7 = i3 + i2 * 6 + 5 - 2;
        if (inventory.getElementLevels()[upgradeSlots[validIndex]] < 4) {
            graphics.drawString(strings.getLine(36), i5 - 10, i7, 17);
            System.out.println(new StringBuffer().append("tContent.getString(st.data.ID.TID_COST)=").append(strings.getLine(36))
                    .toString());
        }
        int i8 = i5 - 10 + (Draw.font.stringWidth(strings.getLine(36)) >> 1) + 8;
        // The cost doubles with each level: 1 at level 1, 2 at level 2, 4 at level 3. Level 0 also
        // gives 1, because the loop does not run.
        int i9 = 1;
        for (int i10 = 1; i10 < inventory.getElementLevels()[upgradeSlots[validIndex]]; i10++) {
            i9 <<= 1;
        }
        // panelMode 2 flashes the cost and panelMode 1 flashes the owned count. Each is tinted for
        // 3 of every 6 frames of blinkTick.
        if (panelMode == 2 && blinkTick % 6 < 3) {
            graphics.drawImage(Effect.getIcon(28, 9, 100), i8, i7 + (Draw.fontHeight >> 1), 3);
            drawTintedNumber(i9, i8 + 6 + 4 + slotSpacing, i7 + (Draw.fontHeight - iconH0 >> 1), 0, false, 10, 100);
        } else if (inventory.getElementLevels()[upgradeSlots[validIndex]] < 4) {
            graphics.drawImage(Effect.getIcon(28, -1, 100), i8, i7 + (Draw.fontHeight >> 1), 3);
            drawNumber(graphics, i9, i8 + 6 + 4 + slotSpacing, i7 + (Draw.fontHeight - iconH0 >> 1), 0, false);
        }
        if (inventory.getElementLevels()[upgradeSlots[validIndex]] < 4) {
            // resources.image is the digit strip selected by whichever cost call ran above. It is
            // tinted while panelMode 2 is blinking. Source x is 10 * 8 = 80.
            Draw.drawRegion(resources.image, i8 + 6 + 2, i7 + (Draw.fontHeight - iconH0 >> 1), 10 * slotSpacing, 0, slotSpacing, iconH0);
        }
        graphics.drawString(strings.getLine(37), 120, i7, 20);
        int i10 = Draw.font.stringWidth(strings.getLine(37)) + 120 + 8;
        if (panelMode == 1 && blinkTick % 6 < 3) {
            graphics.drawImage(Effect.getIcon(28, 9, 100), i10, i7 + (Draw.fontHeight >> 1), 3);
            drawTintedNumber(inventory.countOf(28), i10 + 6 + 4 + slotSpacing, i7 + (Draw.fontHeight - iconH0 >> 1), 0, false, 10, 100);
        } else {
            graphics.drawImage(Effect.getIcon(28, -1, 100), i10, i7 + (Draw.fontHeight >> 1), 3);
            drawNumber(graphics, inventory.countOf(28), i10 + 6 + 4 + slotSpacing, i7 + (Draw.fontHeight - iconH0 >> 1), 0, false);
        }
        // resources.image is the digit strip selected by the owned-count call above, tinted on
        // blinking frames of panelMode 1.
        Draw.drawRegion(resources.image, i10 + 6 + 2, i7 + (Draw.fontHeight - iconH0 >> 1), 10 * slotSpacing, 0, slotSpacing, iconH0);
        if (inventory.getElementLevels()[upgradeSlots[validIndex]] < 4) {
            graphics.setColor(15358982);
            // Index element*4 + level is the entry the element grid shows for the level+1 cell.
            // The text before the first "-" is used, read from textRenderer as loaded by
            // openPauseMenu.
            graphics.drawString(new StringBuffer().append(strings.getLine(39)).append(" ")
                    .append(ScrollText.splitOn(textRenderer.getLine((upgradeSlots[validIndex] << 2) + inventory.getElementLevels()[upgradeSlots[validIndex]]), "-")[0])
                    .toString(), 120, i3 + 5 * i2, 17);
        }
        resources.select(1);
        int width1 = resources.image.getWidth();
        int i11 = resources.image.getHeight() / 13;
        // (i11 << 3) selects title frame 8 of 13.
        Draw.drawRegion(resources.image, 120 - width1 / 2, 290 - i11 - 1, 0, i11 << 3, width1, i11);
        if (inventory.getElementLevels()[upgradeSlots[validIndex]] < 4) {
            drawSoftKey(graphics, 7, true);
        }
        drawSoftKey(graphics, 1, false);
        blinkTick++;
        blinkTick %= 6;
    }
    public final void drawRibbon(Graphics graphics, int i1) { drawUpgrade(graphics, i1); }
    public final void drawStatus(Graphics graphics, int i1) { drawUpgrade(graphics, i1); }

    public final void handleUpgradeKey() {
        // Keys are ignored while GameScene reports busy.
        if (GameScene.isBusy()) {
            return;
        }
        switch (Draw.keyCode) {
            case -7:
                subMenuActive = false;
                break;
            case -6:
            case -5:
            case 53: {
                // An element already at level 4 takes no upgrade. Confirm only clears the camera.
                if (inventory.getElementLevels()[upgradeSlots[validIndex]] == 4) {
                    GameScreen.clearCamera();
                    return;
                }
                int i1 = 1;
                // Same cost rule as drawUpgrade: 2^(level-1) of item 28.
                for (int i2 = 1; i2 < inventory.getElementLevels()[upgradeSlots[validIndex]]; i2++) {
                    i1 <<= 1;
                }
                if (i1 > inventory.countOf(28)) {
                    if (host.scene.isFlagSet((byte) 0)) {
                        host.scene.setMissingItem(28);
                        host.scene.showDialog(host.scene.getMessage(111), 111);
                    } else {
                        host.selectItem(45, true);
                    }
                } else {
                    inventory.raiseElementLevel(upgradeSlots[validIndex], 1);
                    inventory.addItem(28, -i1);
                    host.selectItem(44, true);
                }
                GameScreen.clearCamera();
                return;
            }
            case -4:
            case 54:
                validIndex++;
                if (validIndex >= upgradeSlots.length) {
                    validIndex = 0;
                    return;
                }
                break;
            case -3:
            case 52:
                validIndex--;
                if (validIndex < 0) {
                    validIndex = upgradeSlots.length - 1;
                    return;
                }
                break;
            default:
                break;
        }
    }
    public final void handleBack() { handleUpgradeKey(); }
    public final void confirmSelection() { handleUpgradeKey(); }

    public final void setPanelMode(int n1) {
        panelMode = n1;
        blinkTick = 0;
    }
    public final void setPage(int n1) { setPanelMode(n1); }

    /** The shop cell under the cursor, counted over all pages. */
    public final int selectedSlot() {
        return pageIndex * pageSize + shopCursor;
    }

    /**
     * Draws digits right to left, ending at x: each glyph is cut from x digit * width of the
     * strip. 0 draws a single glyph, and a negative value draws nothing. Worked: 305 at x 100 with
     * width 8 gives 5 at 100, 0 at 92, 3 at 84.
     */
    private void drawNumberClipped(Graphics graphics, int i1, int i2, int i3, int i4) {
        int i5 = 0;
        int i6 = 0;
        switch (i4) {
            case 0:
                i5 = slotSpacing;
                i6 = iconH0;
                resources.select(127);
                break;
            case 1:
                i5 = iconW1;
                i6 = iconH1;
                resources.select(128);
                break;
            case 2:
                i5 = iconW2;
                i6 = iconH2;
                resources.select(0);
                break;
            case 3:
                i5 = iconW3;
                i6 = iconH3;
                resources.select(126);
                break;
            default:
                break;
        }
        if (i1 == 0) {
            GameScreen.drawClipped(graphics, resources.image, i2, i3, 0, 0, i5, i6, 20);
        } else {
            while (i1 > 0) {
                GameScreen.drawClipped(graphics, resources.image, i2, i3, i1 % 10 * i5, 0, i5, i6, 20);
                i1 /= 10;
                i2 -= i5;
            }
        }
        graphics.setClip(0, 0, 240, 320);
    }

    private void drawNumber(Graphics graphics, int i1, int i2, int i3, int i4, boolean rightAligned) {
        drawTintedNumber(i1, i2, i3, i4, rightAligned, -1, 100);
    }

    // With rightAligned the digits go leftwards from x, lowest digit first; otherwise left to right.
    private static void drawTintedNumber(int i1, int i2, int i3, int i4, boolean rightAligned, int i5, int i6) {
        int i7 = 0;
        int i8 = 0;
        switch (i4) {
            case 0:
                i7 = slotSpacing;
                i8 = iconH0;
                resources.selectTinted(127, (byte) i5, 100);
                break;
            case 1:
                i7 = iconW1;
                i8 = iconH1;
                resources.selectTinted(128, (byte) i5, 100);
                break;
            case 2:
                i7 = iconW2;
                i8 = iconH2;
                resources.selectTinted(0, (byte) i5, 100);
                break;
            case 3:
                i7 = iconW3;
                i8 = iconH3;
                resources.selectTinted(126, (byte) i5, 100);
                break;
            default:
                break;
        }
        if (rightAligned) {
            if (i1 == 0) {
                Draw.drawRegion(resources.image, i2, i3, 0, 0, i7, i8);
                return;
            }
            while (i1 > 0) {
                Draw.drawRegion(resources.image, i2, i3, i1 % 10 * i7, 0, i7, i8);
                i1 /= 10;
                i2 -= i7;
            }
        } else {
            String s;
            int length = (s = String.valueOf(i1)).length();
            for (int i9 = 0; i9 < length; i9++) {
                Draw.drawRegion(resources.image, i2 + i9 * i7, i3, Integer.parseInt(s.substring(i9, i9 + 1)) * i7, 0, i7, i8);
            }
        }
    }

    /**
     * The progress bar is clipped to progressValue% of its width: 150 px at 40 gives 60 px. Six
     * characters react in turn as the value passes them.
     */
    public final void drawLoading(Graphics graphics, int i1) {
        drawBackground(graphics);
        int width = resources.select(88).getWidth();
        int height = resources.select(88).getHeight();
        resources.select(86).getHeight();
        resources.select(88);
        graphics.setClip(120 - width / 2, 190 - height / 2, width * progressValue / 100, height);
        graphics.drawImage(resources.image, 120, 190, 3);
        graphics.setClip(0, 0, 240, 320);
        resources.select(86);
        graphics.drawImage(resources.image, 120, 190, 3);
        resources.select(89);
        int width1 = resources.select(89).getWidth();
        graphics.drawImage(resources.image, 100, 220, 3);
        if (progressValue % 3 == 0) {
            resources.select(87);
            graphics.drawImage(resources.image, 105 + width1 / 2, 220, 6);
        }
        Sprite sprite = ResourceBank.get("npc");
        for (int i2 = 0; i2 < 6; i2++) {
            switch (i2) {
                case 0:
                    // progressValue / 5 == i2 + 2 marks character i2: character 0 reacts at 10..14
                    // and character 5 at 35..39.
                    if (progressValue / 5 == 2) {
                        sprite.setFrame(187);
                        break;
                    }
                    sprite.setFrame(181);
                    break;
                case 1:
                    if (progressValue / 5 == 3) {
                        sprite.setFrame(177);
                        break;
                    }
                    sprite.setFrame(161);
                    break;
                case 2:
                    if (progressValue / 5 == 4) {
                        sprite.setFrame(201);
                        break;
                    }
                    sprite.setFrame(194);
                    break;
                case 3:
                    if (progressValue / 5 == 5) {
                        sprite.setFrame(146);
                        break;
                    }
                    sprite.setFrame(142);
                    break;
                case 4:
                    if (progressValue / 5 == 6) {
                        sprite.setFrame(68);
                        break;
                    }
                    sprite.setFrame(64);
                    break;
                case 5:
                    if (progressValue / 5 == 7) {
                        sprite.setFrame(5);
                        break;
                    }
                    sprite.setFrame(0);
                    break;
                default:
                    break;
            }
            // Once the marker has passed character i2, its transform argument swaps between 0 and
            // 2.
            if (progressValue / 5 < i2 + 2) {
                sprite.draw(35 + i2 * 27 - sprite.getPivotX(), 130 - sprite.getPivotY(), i2 == 0 ? 0 : 2, false);
            } else {
                sprite.draw(35 + i2 * 27 - sprite.getPivotX(), 130 - sprite.getPivotY(), i2 == 0 ? 2 : 0, false);
                if (progressValue / 5 == i2 + 2) {
                    resources.select(158);
                    graphics.drawImage(resources.image, 35 + i2 * 27, 130 - sprite.getPivotY() - 7, 33);
                }
            }
        }
        // The role sprite appears from 45 on.
        if (progressValue / 5 > 8) {
            (sprite = ResourceBank.get("role")).setFrame(90);
            sprite.draw(197 - sprite.getPivotX(), 130 - sprite.getPivotY(), 2, false);
        }
        if (progressValue / 5 > 7 && progressValue / 5 < 12) {
            ImageBank.get(4).select(0 + (progressValue / 5 - 8));
            graphics.drawImage(ImageBank.get(4).image, 197, 133, 33);
            // At value/5 == 8 the role sprite has not been fetched yet, so this pivot comes from
            // the last character frame drawn above.
            if (progressValue / 5 == 8) {
                resources.select(158);
                graphics.drawImage(resources.image, 197, 130 - sprite.getPivotY() - 7, 33);
            }
        }
        // Each step adds 5 and advances at the next multiple of 10, so 100 is reached after 20
        // calls. From then on the value grows by 1 per call.
        switch (progressStep) {
            case 0:
                progressValue += 5;
                if (progressValue == 10) {
                    progressStep++;
                    return;
                }
                break;
            case 1:
                progressValue += 5;
                if (progressValue == 20) {
                    progressStep++;
                    return;
                }
                break;
            case 2:
                progressValue += 5;
                if (progressValue == 30) {
                    progressStep++;
                    return;
                }
                break;
            case 3:
                progressValue += 5;
                if (progressValue == 40) {
                    progressStep++;
                    return;
                }
                break;
            case 4:
                progressValue += 5;
                if (progressValue == 50) {
                    progressStep++;
                    return;
                }
                break;
            case 5:
                progressValue += 5;
                if (progressValue == 60) {
                    progressStep++;
                    return;
                }
                break;
            case 6:
                progressValue += 5;
                if (progressValue == 70) {
                    progressStep++;
                    return;
                }
                break;
            case 7:
                progressValue += 5;
                if (progressValue == 80) {
                    progressStep++;
                    return;
                }
                break;
            case 8:
                progressValue += 5;
                if (progressValue == 90) {
                    progressStep++;
                    return;
                }
                break;
            case 9:
                progressValue += 5;
                if (progressValue == 100) {
                    progressStep++;
                    return;
                }
                break;
            case 10:
                progressValue++;
                break;
            default:
                break;
        }
    }
    public final void paintCounter(Graphics graphics, int i1) { drawLoading(graphics, i1); }

    public final void resetLoading() {
        progressStep = 0;
        progressValue = 0;
    }
    public final void show() { resetLoading(); }

    public final void drawButton(Graphics graphics, int i1, int i2, int i3, boolean highlighted, int i4, int i5) {
        // Style i5 picks the button frame: 42 + 2*i5 + i4, or 42 + i4 for style 2. Worked: style
        // 1, i4 1 gives 45. Highlight frames are 125 + i5.
        if (i5 == 2) {
            resources.select(i4 + 42);
        } else {
            resources.select(42 + (i5 << 1) + i4);
        }
        int height = resources.image.getHeight();
        graphics.drawImage(resources.image, i1, i2, 33);
        if (highlighted) {
            resources.select(i5 + 125);
            graphics.drawImage(resources.image, i1, i2 - height + (i5 == 2 ? 4 : 0), 33);
        }
        if (i5 != 1) {
            resources.select(13);
        }
        int i7;
        if (i4 == 0) {
            i7 = 3;
        } else {
            i7 = 6;
        }
        if (i5 == 1) {
            graphics.drawImage(resources.image, i1 - buttonW / 2, i2 - buttonH - i7, 20);
            return;
        }
        // Glyph i3 is cut from the 7 x 10 cells of image 13.
        Draw.drawRegion(resources.image, i1 - buttonW / 2, i2 - buttonH - i7, buttonW * i3, 0, buttonW, buttonH);
    }
    public final void drawKeyHint(Graphics graphics, int i1, int i2, int i3, boolean highlighted, int i4, int i5) {
        drawButton(graphics, i1, i2, i3, highlighted, i4, i5);
    }

    /**
     * Box centred on x 120, i2 wide and i3 high, top at i1. Interior tiles are ceil(size / tile) -
     * 2 on each axis.
     */
    public final void drawPanelFrame(Graphics graphics, int i1, int i2, int i3) {
        loadFrameImages();
        int width = imageMiddle.getWidth();
        int height = imageMiddle.getHeight();
        // Worked: height 120 with 16 px tiles gives 8 - 2 = 6 rows, 96 px, centred 12 px below the
        // top.
        int i4 = i3 / height + (i3 % height > 0 ? 1 : 0) - 2;
        int i5 = i2 / width + (i2 % width > 0 ? 1 : 0) - 2;
        // Worked: width 190 with 16 px tiles gives 10 columns, starting at (240 - 160) / 2 = 40.
        int i6 = 240 - i5 * width >> 1;
        int i7 = i1 + (i3 - i4 * height >> 1);
        graphics.setColor(16775064);
        if (i4 > 0) {
            graphics.fillRect(i6, i7, i5 * width, i4 * height);
            for (int i8 = 0; i8 < i4; i8++) {
                // 240 - i2 >> 1 is (240 - i2) / 2, the box's left edge; for width 190 that is 25.
                Draw.drawTransformed(imageRight, 240 - i2 >> 1, i7 + i8 * height, 20, 2);
                graphics.drawImage(imageRight, i2 + 240 >> 1, i7 + i8 * height, 24);
            }
            for (int i8 = 0; i8 < i5; i8++) {
                graphics.drawImage(imageTop, i6 + i8 * width, i1, 20);
                Draw.drawTransformed(imageTop, i6 + i8 * width, i1 + i3, 36, 1);
            }
            Draw.drawTransformed(imageMiddle, 240 - i2 >> 1, i1, 20, 0);
            Draw.drawTransformed(imageMiddle, i2 + 240 >> 1, i1, 24, 2);
            Draw.drawTransformed(imageMiddle, 240 - i2 >> 1, i1 + i3, 36, 1);
            Draw.drawTransformed(imageMiddle, i2 + 240 >> 1, i1 + i3, 40, 3);
            return;
        }
        // Halves are ceil(i3 / 2). Worked: height 35 gives 18 px at top and bottom, overlapping by
        // one row.
        if (i3 < 38) {
            // Too short for edges: top and bottom halves of the corner and edge tiles only.
            for (int i8 = 0; i8 < i5; i8++) {
                Draw.drawRegion(imageTop, i6 + i8 * width, i1, 0, 0, width, (i3 >> 1) + (i3 % 2 > 0 ? 1 : 0));
                GameScene.drawRegionTransformed(imageTop, i6 + i8 * width, i1 + i3, 0, height - ((i3 >> 1) + (i3 % 2 > 0 ? 1 : 0)), width,
                        (i3 >> 1) + (i3 % 2 > 0 ? 1 : 0), 36, 1);
            }
            GameScene.drawRegionTransformed(imageMiddle, 240 - i2 >> 1, i1, 0, 0, width, (i3 >> 1) + (i3 % 2 > 0 ? 1 : 0), 20, 0);
            GameScene.drawRegionTransformed(imageMiddle, i2 + 240 >> 1, i1, 0, 0, width, (i3 >> 1) + (i3 % 2 > 0 ? 1 : 0), 24, 2);
            GameScene.drawRegionTransformed(imageMiddle, 240 - i2 >> 1, i1 + i3, 0, height - ((i3 >> 1) + (i3 % 2 > 0 ? 1 : 0)), width,
                    (i3 >> 1) + (i3 % 2 > 0 ? 1 : 0), 36, 1);
            GameScene.drawRegionTransformed(imageMiddle, i2 + 240 >> 1, i1 + i3, 0, height - ((i3 >> 1) + (i3 % 2 > 0 ? 1 : 0)), width,
                    (i3 >> 1) + (i3 % 2 > 0 ? 1 : 0), 40, 3);
            return;
        }
        for (int i8 = 0; i8 < i5; i8++) {
            graphics.drawImage(imageTop, i6 + i8 * width, i1, 20);
            Draw.drawTransformed(imageTop, i6 + i8 * width, i1 + i3, 36, 1);
        }
        Draw.drawTransformed(imageMiddle, 240 - i2 >> 1, i1, 20, 0);
        Draw.drawTransformed(imageMiddle, i2 + 240 >> 1, i1, 24, 2);
        Draw.drawTransformed(imageMiddle, 240 - i2 >> 1, i1 + i3, 36, 1);
        Draw.drawTransformed(imageMiddle, i2 + 240 >> 1, i1 + i3, 40, 3);
    }
    public final void drawPanel(Graphics graphics, int i1, int i2, int i3) { drawPanelFrame(graphics, i1, i2, i3); }

    public static void drawToggle(Graphics graphics, int i1, int i2, int i3, boolean selected) {
        resources.select(153);
        resources.image.getWidth();
        int height = resources.image.getHeight();
        graphics.drawImage(resources.image, i1, i2 + (height >> 1), 3);
        if (selected) {
            resources.select(154);
            graphics.drawImage(resources.image, i1, i2 + (height >> 1), 3);
        }
        switch (i3) {
            case 1:
                resources.select(155);
                break;
            case 2:
                resources.select(156);
                break;
            default:
                break;
        }
        graphics.drawImage(resources.image, i1, i2 + (height >> 1), 3);
    }
    public static void drawSoftKey(Graphics graphics, int i1, int i2, int i3, boolean selected) { drawToggle(graphics, i1, i2, i3, selected); }

    public static void drawBottomBar(Graphics graphics, int i1, int i2, int i3, int i4) {
        resources.selectTinted(52, (byte) -1, 70);
        graphics.drawImage(resources.image, 120, 286, 3);
        resources.select(49);
        int i5 = 240 / resources.image.getWidth();
        for (int i6 = 0; i6 < i5; i6++) {
            graphics.drawImage(resources.image, 0 + i6 * resources.image.getWidth(), 252, 20);
        }
        resources.select(48);
        Draw.drawMirrored(resources.image, 0, 252, 20);
        graphics.drawImage(resources.image, 240, 252, 24);
        resources.select(51);
        graphics.drawImage(resources.image, 20, 252, 6);
        resources.select(50);
        graphics.drawImage(resources.image, 235, 252, 10);
    }
    public static void drawBar(Graphics graphics, int i1, int i2, int i3, int i4) { drawBottomBar(graphics, i1, i2, i3, i4); }

    /** The text line of the scene's open dialog, in the bar drawBottomBar puts at y 252. */
    public final void drawMessageBar(Graphics graphics) {
        host.scene.canvas.drawFooter(10, 252);
    }

    public final void drawNextArrow(Graphics graphics) {
        resources.select(47);
        // drawNextArrow and drawMoreArrow advance the same bobPhase, so drawing both in one frame
        // doubles the bob rate.
        graphics.drawImage(resources.image, 233 - (bobPhase == 3 ? 2 : 0), 314, 40);
        bobPhase++;
        bobPhase %= 4;
    }
    public final void paintSide(Graphics graphics) { drawNextArrow(graphics); }

    public final void drawMoreArrow(Graphics graphics) {
        resources.select(45);
        graphics.drawImage(resources.image, 233 - (bobPhase == 3 ? 2 : 0), 314, 40);
        bobPhase++;
        bobPhase %= 4;
    }

    public static void drawHint(Graphics graphics, int i1, int i2, int i3) {
        if (GameScene.frameCount == 107) {
            resources.select(16);
        } else {
            resources.select(46);
        }
        graphics.drawImage(resources.image, 120, i2, 3);
    }

    public final void drawMainMenu(Graphics graphics) {
        drawPanelFrame(graphics, 0, 240, 320);
        resources.select(130);
        graphics.drawImage(resources.image, 120, 160, 3);
        // The items are laid out from the top of the centred background, 27 px in, with a pitch of
        // height + 17.
        int i1 = 320 - resources.image.getHeight() >> 1;
        for (int i2 = 0; i2 < 4; i2++) {
            if (i2 == menuSelected) {
                resources.select(129);
            } else {
                resources.select(134);
            }
            int width = resources.image.getWidth();
            int height = resources.image.getHeight();
            graphics.drawImage(resources.image, 120, i1 + 27 + (height + 17) * i2, 17);
            if (i2 == menuSelected) {
                // The selection arrows move 2 px outward on one frame in four.
                int i3 = 7 + (menuBob == 3 ? 2 : 0);
                resources.select(11);
                graphics.drawImage(resources.image, (240 - width >> 1) - i3, i1 + 27 + (height + 17) * i2 + (height >> 1), 10);
                Draw.drawTransformed(resources.image, (width + 240 >> 1) + i3 + 2, i1 + 27 + (height + 17) * i2 + (height >> 1), 6, 2);
                resources.select(132);
            } else {
                resources.select(133);
            }
            int width1 = resources.image.getWidth();
            int i3 = resources.image.getHeight() / 4;
            Draw.drawRegion(resources.image, 240 - width1 >> 1, i1 + 27 + (height + 17) * i2 + (height - i3 >> 1), 0, i2 * i3, width1,
                    i3);
        }
        resources.select(131);
        graphics.drawImage(resources.image, 120, i1 + 23, 33);
        drawSoftKeyLabel(graphics, 0, 0, true);
        drawSoftKeyLabel(graphics, 1, 0, false);
        menuBob++;
        menuBob %= 4;
    }
    public final void drawScreen(Graphics graphics) { drawMainMenu(graphics); }

    /**
     * Codes 200..203 pick an entry directly: the first press on an entry selects it and a second
     * press on it activates it. Worked: 202 with entry 0 selected selects 2, and 202 again
     * activates 2.
     */
    public final void handleMainMenuKey() {
        int i1 = -1;
        switch (Draw.keyCode) {
            case -7:
                host.scene.requestState(1);
                host.scene.applyPendingState();
                break;
            case -6:
            case -5:
            case 53:
                i1 = menuSelected;
                break;
            case -2:
            case 56:
                menuSelected = Draw.next(menuSelected, 4, true);
                break;
            case -1:
            case 50:
                menuSelected = Draw.previous(menuSelected, 4, true);
                break;
            case 200:
            case 201:
            case 202:
            case 203: {
                int i2;
                if ((i2 = Draw.keyCode - 200) != menuSelected) {
                    menuSelected = i2;
                    break;
                }
                i1 = i2;
                break;
            }
            default:
                break;
        }
        switch (i1) {
            case 0:
                host.scene.showDialog(host.scene.getMessage(112), 112);
                return;
            case 1:
                if (!host.scene.isFlagSet((byte) 3)) {
                    host.scene.showDialog(host.scene.getMessage(113), 113);
                    return;
                }
                host.scene.showDialog(host.scene.getMessage(105), 105);
                return;
            case 2:
                if (!host.scene.isFlagSet((byte) 4)) {
                    host.scene.showDialog(host.scene.getMessage(115), 115);
                    return;
                }
                host.scene.showDialog(host.scene.getMessage(105), 105);
                return;
            case 3:
                host.scene.showDialog(host.scene.getMessage(116), 116);
                break;
            default:
                break;
        }
    }
    public final void handleOptionKeys() { handleMainMenuKey(); }

    // Grayscale copy keeping alpha; opaque white pixels become 0x00FFFF.
    public static final Image toGray(Image image) {
        if (image == null) {
            System.out.println("grayAlfImage");
            return null;
        }
        int width = image.getWidth();
        int height = image.getHeight();
        int[] is = new int[width * height];
        image.getRGB(is, 0, width, 0, 0, width, height);
        for (int i6 = 0; i6 < is.length; i6++) {
            // The whole ARGB word is compared with 0x00FFFFFF, so only white with alpha byte 0
            // matches. An 0xFFFFFFFF pixel is grayed like any other.
            if (is[i6] == 16777215) {
                is[i6] = 65535;
            } else {
                int i7 = is[i6] >>> 24;
                // Weights 77, 151 and 28 sum to 256, and +128 rounds before >> 8. Worked: pure red
                // gives (255*77 + 128) >> 8 = 77.
                int i8 = ((is[i6] >> 16) & 255) * 77 + ((is[i6] >> 8) & 255) * 151 + (is[i6] & 255) * 28 + 128 >> 8;
                is[i6] = (i7 << 24) | (i8 << 16) | (i8 << 8) | i8;
            }
        }
        // A new image is created on every call, with alpha processing on.
        return Image.createRGBImage(is, width, height, true);
    }
}
