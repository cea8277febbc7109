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

public final class MenuScene {
    private static int invalidIndex = -1;
    /**
     * Shared by every instance and by the static drawers, and loaded from "gmenu" by loadResources
     * for scene ids 10..19. Each select call swaps resources.image, so draw code picks a frame
     * immediately before using it, and code after a helper call cannot assume the frame it
     * selected earlier is still current.
     */
    public static ImageSet resources;
    private GameScreen host;
    /**
     * Holds whichever text entry loadText read last. That is either a help or about page reflowed
     * by showText, or entry 51 loaded by openPauseMenu, whose lines the element tab and
     * drawUpgrade both index as element * 4 plus a column or level.
     */
    private ScrollText textRenderer;
    /**
     * Line table read from entry 1 of the big image by loadResources for scene ids 20..29. The
     * draw code looks up fixed line numbers, such as 13 for quest rows that have no data, 28 and
     * 29 for the shop dialog labels, and 30 to 39 for the upgrade panel.
     */
    public ScrollText strings;
    /**
     * Three slots, of which this code writes and draws only slot 0: the effect created when an
     * item is used from the pause menu's item tab, placed at the last cursor centre.
     */
    private Missile[] spriteSlots;
    public Sprite cardSprite;
    /**
     * Scroll offsets of the tiled backdrop. drawBackground advances both by 2 px per call and
     * resets them together when bgOffsetX reaches the tile width.
     */
    private int bgOffsetX = 0;
    private int bgOffsetY = 0;
    /**
     * Frame divider for the backdrop; drawBackground resets it as soon as it reaches 1, so in
     * effect the scroll moves on every call.
     */
    private int bgFrameTick = 0;
    /**
     * Y of the menu list during the cover intro. drawIntro parks it at 350, below the 320 px
     * screen, until the card animation reaches its last frames.
     */
    private int textY = 0;
    /**
     * Row of the cover menu list. drawIntro highlights it and selectNpcRenderer picks the
     * companion figure from it; nothing in this class writes it.
     */
    public int selectedOption = 0;
    /**
     * Idle card loop in updateCardIdle: state 0 blinks between two frames for 10 ticks, state 1
     * holds frame 26 for 2 ticks, and then it returns to state 0.
     */
    private int introState = 0;
    private int introTick = 0;
    /**
     * Cover intro in drawIntro: state 0 plays the card frames at half speed and fires the two
     * state requests, and state 1 holds the final frame with the list underneath.
     */
    private int sequenceState = 0;
    private int sequenceTick = 0;
    /**
     * Help page shown by drawHelp, 0..lastMenuIndex. Page n is text entry 3 + n and header row n
     * of image 12.
     */
    public int menuIndex = 0;
    /**
     * One header cell of image 12, where the help, volume and about panels cut their titles from
     * rows 17 px apart.
     */
    private static int frameWidth = 71;
    private static int frameHeight = 17;
    /**
     * Wrap width and page height passed to reflowDefault; drawText is also centred on x 120 by
     * subtracting half of panelWidth.
     */
    private static int panelWidth = 143;
    private static int pageHeight = 128;
    /**
     * Highest help page index, so the pages run 0..8 and the text entries 3..11.
     */
    private static int lastMenuIndex = 8;
    /**
     * Row of the system tab (focus 5) in the pause menu, 0..slotCount - 1.
     */
    private int subIndex = 0;
    /**
     * Cursor cell inside a 2 x 5 page, 0..pageSize - 1. The item tab and the skill tab share it,
     * and resetFocusState clears it when either of them gains focus.
     */
    private int cursorInPage = 0;
    /**
     * Left edge of the last panel drawn. drawPanel sets it to centerX - width / 2, and the pause
     * tabs lay out their contents from it.
     */
    private int originX = 0;
    /**
     * Frame tiles filled by loadFrameImages before drawPanel or drawPanelFrame use them.
     */
    private Image imageLeft;
    private Image imageMiddle;
    private Image imageBottomRight;
    private Image imageRight;
    private Image imageTop;
    private Image imageBottom;
    private Image imageTabActive;
    private Image imageTabStrip;
    /**
     * Width of the tab strip drawn at y 48; the tabs are spaced (172 + 11) / 6 = 30 px apart.
     */
    private int tabStripWidth = 172;
    private static int tabCount = 6;
    private static int tabWidth = 22;
    private static int tabHeight = 22;
    private static int menuCount = 6;
    /**
     * Pause menu tab 0..5. drawPauseMenu draws, in this order, the hero stats, the items, the
     * element grid, the quest record, the skills and the system list.
     */
    public int focusIndex = 0;
    /**
     * True while the pause menu's tab strip has the input, and false while keys move a cursor
     * inside the focused tab. Cursors, row highlights and descriptions are hidden while it is
     * true.
     */
    private boolean inputLocked = true;
    /**
     * Vertical shift of each list label, rebuilt on every drawMenuList call; only the selected row
     * can get a non-zero value.
     */
    private int[] waveOffsets;
    /**
     * Ripple height in pixels. Its sign flips every second animated frame, so the label strips
     * swap direction.
     */
    private int waveAmplitude;
    private int waveTick;
    /**
     * Alternates 0 and 1 to animate the list highlight ornaments, which rise 3 px in phase 1 and
     * use the second frame of their pair.
     */
    private int blinkPhase;
    /**
     * Width and height of one label strip in drawMenuList. itemHeight also sets the row pitch (20
     * + 7 = 27 px) in screen state 6.
     */
    private int itemWidth;
    private int itemHeight;
    /**
     * Number of rows in the system list, so subIndex runs 0..6 and the state 6 list draws seven
     * labels.
     */
    private int slotCount;
    /**
     * Outside screen state 6 the list draws rows firstVisibleRow to firstVisibleRow + 5, shows an
     * up arrow when this is above 0 and a down arrow while it is below 3.
     */
    public int firstVisibleRow;
    private static int questRowCount = 4;
    /**
     * Horizontal shift and tick count of the one-line marquee in drawScrollingText. resetScroll
     * zeros both whenever the text under a cursor changes.
     */
    private int scrollOffset;
    private int scrollTick;
    private LevelData currentRecord;
    /**
     * The hero whose items, skills, stats, element levels and currencies the tabs, the shop, the
     * upgrade panel and the save details read and change.
     */
    private Hero inventory;
    /**
     * Character figure drawn in the status portrait, in the save details and beside the cover
     * list. It is rebuilt whenever the hero or the cover row changes.
     */
    private Renderer itemRenderer;
    /**
     * Tick and phase flag of drawTitleSplash. While flashing is set, a white fade plays for 6
     * calls, after which flashTick restarts and the logo slides.
     */
    public int flashTick;
    public boolean flashing;
    /**
     * A page holds pageSize cells laid out columns to a row, so 10 cells give two rows of five;
     * the cursor arithmetic in every grid depends on both values.
     */
    private int pageSize;
    private int columns;
    /**
     * Four-step counter advanced by drawCursor. Value 3 selects the second cursor frame and also
     * pushes the shop dialog arrows 2 px outwards.
     */
    private int spinFrame;
    private int lastPage;
    private int spareIndex;
    /**
     * Item pages: levelCount is the page count (5, so 50 item cells) and levelIndex the page shown
     * in the item tab.
     */
    private int levelCount;
    private int levelIndex;
    /**
     * Skill pages: two pages of ten, with skillPage the one shown in the skill tab.
     */
    private int skillPageCount;
    private int skillPage;
    /**
     * Shop cursor cell within the current shop page; selectedSlot turns it into an index over all
     * pages.
     */
    public int shopCursor;
    /**
     * Shop page and page count, both set by openShop for the chosen mode.
     */
    private int pageIndex;
    private int pageLimit;
    /**
     * Shop kind set by openShop. Modes 1 and 3 let the hero buy from itemIds, mode 2 lets the hero
     * sell carried items for item 46, mode 4 lists skills, and mode 5 builds the upgrade
     * candidates.
     */
    public int shopMode;
    /**
     * Set by openShop and cleared by key -7 in handleShopKey and handleUpgradeKey; nothing in this
     * class reads it.
     */
    public boolean subMenuActive;
    /**
     * True while the quantity dialog is open. handleShopKey then routes keys to the quantity, and
     * drawShop draws the dialog over the grid.
     */
    private boolean confirming;
    /**
     * Units in the quantity dialog, kept from 1 up to a limit taken from what the hero can afford
     * or owns, capped at 99.
     */
    private int quantity;
    /**
     * Item ids offered in shop modes 1 and 3, and null in other modes.
     */
    private int[] itemIds;
    /**
     * Element grid: five columns to a row, of which column 0 holds the element's base icon. selCol
     * therefore runs 0..3 over the four upgrade columns, and selRow runs 0..2 over the elements.
     */
    private int slotsPerRow;
    private int selRow;
    private int selCol;
    /**
     * Cell size of the name strips in image 10, stacked one per element grid cell.
     */
    private static int barWidth = 71;
    private static int barFrameH = 11;
    /**
     * Centre of the last cursor drawn. The item tab creates the use effect there.
     */
    private int cursorX;
    private int cursorY;
    /**
     * Volume levels on the scale, matching bgIndex 0..3.
     */
    private static int sparkCount = 4;
    private int blinkCounter;
    /**
     * Hop offsets of the volume markers. The current level's value flips sign every fourth call,
     * and the others rest at 2.
     */
    private int[] hopOffsets;
    /**
     * Height the help panel scroll unrolls to. Unrolling stops once slideOffset reaches
     * panelTargetHeight - 100.
     */
    private static int panelTargetHeight = 290;
    /**
     * How far the scroll has unrolled upwards, and whether unrolling has finished; drawSlidePanel
     * advances them and resetSlidePanel restores them.
     */
    private int slideOffset;
    private boolean slideDone;
    private int panelMenuIndex;
    /**
     * Horizontal swing of the help page arrows, ±2 px, flipped every second call by swingTick.
     */
    private int swingX;
    private int swingTick;
    /**
     * Step of drawSlidePanel's animation, 0..13; step 13 is the resting state.
     */
    private int slideState;
    private int panelY;
    /**
     * 0 draws the closed flap pieces, 1 the open ones together with the unrolled scroll.
     */
    private int flagType;
    /**
     * Offset of the falling image 8 from the panel's bottom centre; it is drawn until the scroll
     * finishes unrolling.
     */
    private int bubbleX;
    private int bubbleY;
    /**
     * Volume level 0..3; Draw.volume is 30 times it.
     */
    private int bgIndex;
    /**
     * Draw.volume as it was when saveVolume ran, restored when the volume screen is cancelled with
     * key -7.
     */
    private int savedFrameCount;
    /**
     * How far the two bottom badges have slid in from the screen edges.
     */
    private int badgeOffset;
    /**
     * Wait screen bob: the offset moves by bobDir every second call and reverses past ±3, while
     * bobFrame alternates the animated image.
     */
    private int bobOffset;
    private int bobDir;
    private int bobTick;
    private int bobFrame;
    /**
     * Width in pixels of the HP, MP and EXP bars; the empty share is blacked out column by column
     * from the right end.
     */
    private static int barMaxA = 63;
    private static int barMaxB = 63;
    private static int barMaxC = 63;
    /**
     * Bar height and vertical padding used to place the blackout lines.
     */
    private static int barHeight = 4;
    private static int barPadY = 3;
    /**
     * Save slots shown by drawSaveScreen; tabIndex cycles over them.
     */
    private static int rowCount = 3;
    /**
     * Save popup state: open flag, growth step, target height, growing or shrinking, the choice (0
     * saves), and mode 1 for a message or 2 for the overwrite question.
     */
    private boolean popupOpen;
    private int popupAnim;
    private int popupTargetH;
    private boolean popupAppearing;
    private int popupChoice;
    private int popupMode;
    /**
     * Save slot 0..2 under the cursor on the save screen, also the index into host.scene.saveData.
     */
    public int tabIndex;
    /**
     * Text box tiles, fetched at the start of drawTextBox and cleared at its end.
     */
    private Image frameFill;
    private Image frameTopLeft;
    private Image frameBottomLeft;
    private Image frameRightEdge;
    private Image frameTopEdge;
    private Image frameBottomEdge;
    private Image frameTopRight;
    private Image frameBottomRight;
    /**
     * Height of the bottom bar the two badges sit on.
     */
    private static int bottomBarH = 30;
    /**
     * Index into upgradeSlots of the element shown by drawUpgrade and raised by handleUpgradeKey.
     */
    private int validIndex;
    /**
     * Elements whose level is neither 0 nor 4, built by openShop mode 5; it stays null when none
     * qualify.
     */
    private int[] upgradeSlots;
    /**
     * Chooses what the upgrade panel blinks: 1 the owned count, 2 the cost, 3 the confirm soft-key
     * label (label 7).
     */
    public int panelMode;
    // Hint state that the scene's dialogs 32 and 51 read and reset.
    public int hintCount;
    public boolean hintShown;
    /**
     * Blink clock 0..5 for panelMode; the marked item is shown highlighted while it is below 3.
     */
    private int blinkTick;
    /**
     * Shared 4-step counter for the list scroll arrows and the upgrade arrows, which shift 2 px at
     * step 3.
     */
    private int arrowTick;
    /**
     * Width of a style-0 digit, also used as the gap for placing page counters and prices.
     */
    public static int slotSpacing = 8;
    /**
     * Digit cell sizes of number styles 1, 2 and 3; style 0 uses slotSpacing by iconH0.
     */
    private static int iconH0 = 8;
    private static int iconW1 = 8;
    private static int iconH1 = 8;
    private static int iconW2 = 5;
    private static int iconH2 = 8;
    private static int iconW3 = 15;
    private static int iconH3 = 18;
    /**
     * Loading bar: progressValue is the percentage and progressStep counts the tens reached.
     */
    public int progressStep;
    public int progressValue;
    /**
     * Cell size of one glyph in image 13 for drawButton.
     */
    private int buttonW;
    private int buttonH;
    private int bobPhase;
    /**
     * Main menu entry 0..3 and its 4-step arrow bob counter.
     */
    private int menuSelected;
    private int menuBob;

    public MenuScene(GameScreen host) {
        String[] itemNames = {"\u6c7d\u6c34", "\u9e21\u8089\u4e32", "\u52a8\u611f\u6c49\u5821", "\u51b0\u6dc7\u6dcb",
                "\u91d1\u4e4b\u679c\u5b9e", "\u6728\u4e4b\u679c\u5b9e", "\u6c34\u4e4b\u679c\u5b9e",
                "\u706b\u4e4b\u679c\u5b9e", "\u571f\u4e4b\u679c\u5b9e", "\u7ecf\u9a8c\u679c\u5b9e",
                "\u91d1\u94a5\u5319", "\u7ea2\u6c34\u6676", "\u72ac\u7259", "\u82b1\u74e3", "\u9aa8\u8d28\u5438\u7ba1",
                "\u602a\u9e1f\u86cb", "\u9cc4\u9c7c\u7684\u773c\u6cea", "\u56f4\u5dfe", "\u996d\u56e2", "\u58a8\u955c",
                "\u6028\u5ff5\u77f3", "\u5154\u5b50\u5c3e\u5df4", "\u4e4c\u9e26\u7fbd\u6bdb",
                "\u9ec4\u91d1\u4fbf\u4fbf", "\u5047\u53d1", "\u98ce\u8863", "\u8611\u83c7", "\u7a7a\u74f6\u5b50"};
        String[] moreItemNames = {"\u5976\u74f6", "\u5564\u9152", "\u5c0f\u718a\u997c\u5e72", "\u6212\u6307",
                "\u5154\u5a03\u5a03", "\u5199\u771f\u96c6", "\u5f55\u5f71\u673a", "\u5408\u5bb6\u6b22CD",
                "\u6253\u6298\u5355", "\u9ad8\u7ea7\u6c90\u6d74\u6db2", "\u840cP\u5a03\u5a03", "\u9aa8\u5934",
                "\u5bff\u53f8", "\u773c\u955c", "\u65e0\u5c3e\u718a", "\u6b66\u58eb\u5200"};
        // Layout values: 25 x 20 label strips, a 2 x 5 grid (pageSize 10, columns 5), five item
        // pages and two skill pages.
        waveAmplitude = 2;
        waveTick = 0;
        blinkPhase = 0;
        itemWidth = 25;
        itemHeight = 20;
        slotCount = 7;
        pageSize = 10;
        columns = 5;
        spinFrame = 0;
        lastPage = 0;
        spareIndex = 0;
        levelCount = 5;
        levelIndex = 0;
        skillPageCount = 2;
        skillPage = 0;
        slotsPerRow = 5;
        selRow = 0;
        selCol = 0;
        blinkCounter = 0;
        hopOffsets = new int[]{2, 2, 2, 2};
        slideOffset = 0;
        slideDone = false;
        panelMenuIndex = 0;
        swingX = 2;
        swingTick = 0;
        slideState = 0;
        panelY = 0;
        flagType = 0;
        // Starting point of the falling image 8 relative to the panel's bottom centre;
        // resetSlidePanel restores the same values.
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
        // Both text holders start empty; loadResources and loadText fill them.
        textRenderer = new ScrollText();
        strings = new ScrollText();
        spriteSlots = new Missile[3];
    }

    /**
     * The tens digit of sceneId picks a resource group: 0..9 load banks and the cover card sprite,
     * 10..19 the shared menu image set, and 20..29 the text, effect data and string lines. Other
     * ids load nothing, and an IOException from a loader reaches the caller.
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
                // All three come from entries of GameScreen.bigImage, and strings must be loaded
                // before any draw method looks up a line.
                Draw.load(GameScreen.bigImage.getEntry(153));
                Effect.load(GameScreen.bigImage.getEntry(13));
                strings.loadStream(GameScreen.bigImage.getEntry(1));
                break;
            default:
                break;
        }
    }
    public final void loadScene(int sceneId) throws IOException { loadResources(sceneId); }

    /**
     * Reads text entry textId into textRenderer. A failure is printed and swallowed, so the caller
     * is not told.
     */
    private void loadText(int textId) {
        try {
            textRenderer.loadStream(GameScreen.bigImage.getEntry(textId));
            return;
        } catch (Exception exception) {
            Exception ignored = exception;
            exception.printStackTrace();
            return;
        }
    }

    /**
     * The help screen (state 3) starts on entry 3, the first help page, and the about screen
     * (state 12) loads entry 2; state 6 and the rest load nothing here.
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

    public final void drawBackground(Graphics graphics) {
        resources.select(7);
        // The tile is image 7. One column and row beyond the screen, plus one more in each loop,
        // keep the screen covered while the tiles drift. Worked: a 32 px tile gives tileCols 8 and
        // nine drawn columns, 288 px.
        int width = resources.select(7).getWidth();
        int height = resources.select(7).getHeight();
        int tileCols = 240 / width + 1;
        int tileRows = 320 / height + 1;
        for (int col = 0; col < tileCols + 1; col++) {
            for (int row = 0; row < tileRows + 1; row++) {
                // x moves left by bgOffsetX and y moves down by bgOffsetY. Starting one row above
                // the screen keeps the top edge covered.
                graphics.drawImage(resources.image, width * col - bgOffsetX, height * row - height + bgOffsetY, 20);
            }
        }
        bgFrameTick++;
        // bgFrameTick equals 1 on every call, so the offsets advance 2 px per call. They reset
        // together when bgOffsetX equals the tile width, one whole tile of travel, so the jump
        // does not show.
        if (bgFrameTick == 1) {
            bgFrameTick = 0;
            bgOffsetX += 2;
            bgOffsetY += 2;
            if (bgOffsetX == width) {
                bgOffsetX = 0;
                bgOffsetY = 0;
            }
        }
    }

    public static void drawFooter(Graphics graphics) {
        // Only screen states 0, 1 and 2 show footer image 4, anchored bottom-centre (33) on the
        // screen's bottom edge.
        if (GameScreen.screenState == 1 || GameScreen.screenState == 0 || GameScreen.screenState == 2) {
            resources.select(4);
            graphics.drawImage(resources.image, 120, 320, 33);
        }
    }

    public final void drawCover(Graphics graphics) {
        drawBackground(graphics);
        drawIntro(graphics);
    }

    public final void updateCardIdle() {
        // Worked: in state 0, ticks 1 and 2 show frame 18, ticks 3 and 4 show frame 27, and so on;
        // at tick 10 state 1 holds frame 26 for two ticks before the blinking starts again.
        switch (introState) {
            case 0:
                introTick++;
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
        // The card is placed so that its pivot lands at 120, 165, the same point drawIntro uses.
        cardSprite.draw(120 - cardSprite.getPivotX(), 165 - cardSprite.getPivotY(), 0, false);
    }

    public final void drawIntro(Graphics graphics) {
        // 350 is below the 320 px screen, so the list drawn in state 0 stays hidden until textY is
        // moved under the card.
        textY = 350;
        switch (sequenceState) {
            case 0:
                sequenceTick++;
                // sequenceTick / 2 steps through card frames 0..25, one frame per two calls; later
                // ticks keep frame 25.
                if (sequenceTick / 2 <= 25) {
                    cardSprite.setFrame(0 + sequenceTick / 2);
                }
                switch (sequenceTick / 2) {
                    case 18:
                        // At half-tick 18 (sequenceTick 36) the extra increment makes the next
                        // call land on 19, so requestState(0) fires once rather than on both calls
                        // of that half-tick.
                        sequenceTick++;
                        GameScreen.requestState(0);
                        break;
                    case 20:
                    case 21:
                    case 22:
                    case 23:
                    case 24:
                    case 25:
                        // The list sits under the card: the card top 165 - pivotY, plus the card's
                        // height, plus half a label (10 px), plus 5 px.
                        textY = 165 - cardSprite.getPivotY() + cardSprite.getHeight() + (itemHeight >> 1) + 5;
                        break;
                    case 26:
                        textY = 165 - cardSprite.getPivotY() + cardSprite.getHeight() + (itemHeight >> 1) + 5;
                        // At half-tick 26 the cover asks for state 2 and moves on to state 1.
                        GameScreen.requestState(2);
                        sequenceState++;
                        break;
                    default:
                        break;
                }
                drawMenuList(graphics, 120, textY, selectedOption, false);
                cardSprite.draw(120 - cardSprite.getPivotX(), 165 - cardSprite.getPivotY(), 0, false);
                return;
            case 1:
                // State 1 holds card frame 25 with the list under it on each call.
                cardSprite.setFrame(25);
                cardSprite.draw(120 - cardSprite.getPivotX(), 165 - cardSprite.getPivotY(), 0, false);
                textY = 165 - cardSprite.getPivotY() + cardSprite.getHeight() + (itemHeight >> 1) + 5;
                drawMenuList(graphics, 120, textY, selectedOption, false);
                break;
            default:
                break;
        }
    }

    private void drawText(int x, int y) {
        // Draws the reflowed text with its top-left corner at x, y (anchor 20).
        textRenderer.draw(x, y, 20, true, false);
    }

    public final void drawHelp(Graphics graphics) {
        // Key -7 returns to the saved previous state. Keys -4 and 54 step to the next page and -3
        // and 52 to the previous one, wrapping over 0..8. Each step loads and reflows text entry 3
        // + menuIndex.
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
        // Drawing follows the input, so a page change shows on this same call.
        drawBackground(graphics);
        drawSlidePanel(graphics, true);
        drawSoftKey(graphics, 1, false);
    }

    public final void drawAbout(Graphics graphics) {
        // Only key -7 is handled, returning to the previous state. The text shown is whatever
        // initScreenText loaded for state 12.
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

    private void showText(int textId) {
        // Loads entry textId, colours it and reflows it to 143 x 128, the text area inside the
        // help panel.
        loadText(textId);
        textRenderer.setPrimaryColor(12992277);
        textRenderer.reflowDefault(panelWidth, pageHeight);
    }

    public final void handlePauseMenuKey() {
        // Two layers of input: while inputLocked is set the keys move along the tab strip,
        // otherwise they drive the focused tab. break handled ends a tab's handling without
        // reaching the inputLocked = true after the system tab's switch.
        if (inputLocked) {
            switch (Draw.keyCode) {
                case -7:
                    // Key -7 on the tab strip leaves the pause menu: the scene is asked for state
                    // 1 and the change is applied at once.
                    host.scene.requestState(1);
                    host.scene.applyPendingState();
                    break;
                case -6:
                case -5:
                case -2:
                case 53:
                case 56:
                    // Confirm or the down keys enter the tab, except in tabs 0 and 3, which only
                    // show data and keep the strip focused.
                    resetScroll();
                    if (focusIndex != 0 && focusIndex != 3) {
                        inputLocked = false;
                        return;
                    }
                    break;
                case -4:
                case 54:
                    // Right and left cycle the six tabs with wrap-around; resetFocusState then
                    // prepares the new tab.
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
                    // Up keeps focus on the strip.
                    inputLocked = true;
                    return;
                default:
                    break;
            }
            return;
        }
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
                        // The item under the cursor is the index page * 10 + cell across all item
                        // pages.
                        int itemId = inventory.getItemId(levelIndex * pageSize + cursorInPage, true);
                        int usedId = itemId;
                        // Only ids 17..26 take effect here; any other id leaves the key with no
                        // result.
                        if ((itemId >= 17 && itemId <= 26 ? 1 : 0) != 0) {
                            switch (usedId) {
                                case 17:
                                    // Heals are a share of the maximum HP with integer division.
                                    // Worked: a maximum of 230 gives 57 for the quarter heal and
                                    // 115 for the half heal.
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
                            // One unit is removed for each id in the range, and the use effect
                            // replaces whatever was in slot 0. It is placed at the centre of the
                            // cursor drawn on the previous call.
                            inventory.addItem(usedId, -1);
                            int x = cursorX;
                            int y = cursorY;
                            if (spriteSlots != null) {
                                spriteSlots[0] = null;
                                spriteSlots[0] = new Missile(61, x, y);
                            }
                            break handled;
                        }
                        break;
                    }
                    case -4:
                    case 54:
                        // Right moves one cell and rolls onto the next page; on the last page it
                        // stops at cell 9. Worked: page 1, cell 9 goes to page 2, cell 0.
                        cursorInPage++;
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
                        // Left is the mirror of right and stops at page 0, cell 0.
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
                        // Down adds a row of five. Worked: cell 7 becomes 12, which is the next
                        // page, cell 2; on the last page the move is undone.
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
                        // Up subtracts a row. From the top row of page 0 the move is undone and
                        // focus returns to the tab strip. Worked: page 2, cell 3 becomes page 1,
                        // cell 8.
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
                    // Confirm does nothing in the element tab.
                    case 53:
                        break handled;
                    case -4:
                    case 54:
                        // The four upgrade columns wrap with % 4. Worked: column 3 goes to 0.
                        selCol++;
                        selCol %= slotsPerRow - 1;
                        resetScroll();
                        break handled;
                    case -3:
                    case 52:
                        selCol--;
                        // (selCol + 4) % 4 after the decrement keeps the result non-negative.
                        // Worked: column 0 becomes -1, then 3.
                        selCol = (selCol + slotsPerRow - 1) % (slotsPerRow - 1);
                        resetScroll();
                        break handled;
                    case -2:
                    case 56:
                        selRow++;
                        // Down wraps over the three element rows.
                        selRow %= 3;
                        resetScroll();
                        break handled;
                    case -1:
                    case 50:
                        selRow--;
                        // Up from row 0 stays there and gives focus back to the strip.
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
                        // The skill tab pages exactly like the item tab, over skillPageCount pages
                        // instead of levelCount.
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
                        // Confirm runs the system row. 0 sets scene state 6; 1 starts event 43
                        // when the scene is idle and 53 otherwise; 2 starts event 42; 3 opens the
                        // volume screen (state 11); 4 resets the help panel, then opens help
                        // (state 3); 5 starts event 49; 6 stops the music and puts the overlay in
                        // mode 1.
                        switch (subIndex) {
                            case 0:
                                host.scene.setState((byte) 6);
                                break;
                            case 1:
                                if (host.scene.isIdle()) {
                                    host.startEvent(43, true);
                                    break;
                                }
                                host.startEvent(53, true);
                                break;
                            case 2:
                                host.startEvent(42, true);
                                break;
                            case 3:
                                GameScreen.requestState(11);
                                break;
                            case 4:
                                resetSlidePanel();
                                GameScreen.requestState(3);
                                break;
                            case 5:
                                host.startEvent(49, true);
                                break;
                            case 6:
                                GameScreen.stopBgm();
                                GameScreen.overlay.setMode(1);
                                break;
                            default:
                                break;
                        }
                        GameScreen.resetKeys();
                        return;
                    case -4:
                    case 54:
                        return;
                    case -3:
                    case 52:
                        return;
                    case -2:
                    case 56:
                        // Down wraps from row 6 to row 0 and stays in the tab.
                        subIndex++;
                        if (subIndex > slotCount - 1) {
                            subIndex = 0;
                            return;
                        }
                        break handled;
                    case -1:
                    case 50:
                        // Up from row 0 falls through to the lock below and hands focus back to
                        // the strip, as key -7 does.
                        subIndex--;
                        if (subIndex < 0) {
                            subIndex = 0;
                            break;
                        }
                        break handled;
                    default:
                        break handled;
                }
                inputLocked = true;
                break;
            default:
                break;
        }
    }

    private void resetFocusState() {
        // Every tab change relocks input, so the new tab starts with the strip focused and its
        // cursor reset.
        inputLocked = true;
        switch (focusIndex) {
            case 0:
                // Tab 0 re-reads the hero from the scene and rebuilds the portrait renderer, so
                // the status tab shows the current data.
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

    public final void saveVolume() {
        // Volume steps are 30 apart, so a volume of 60 gives level 2; the raw volume is kept for
        // cancel.
        bgIndex = Draw.volume / 30;
        savedFrameCount = Draw.volume;
    }

    private void loadFrameImages() {
        // select both returns the frame and makes it resources.image, so after these calls
        // resources.image holds frame 62, not a frame tile.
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
     * Draws a panel of the given top, width and height; x is fixed at 120. The last argument is unused.
     */
    private void drawCenteredPanel(Graphics graphics, int top, int width, int height, int unused) {
        drawPanel(graphics, 120, top, width, height);
    }

    /**
     * Tiles a frame with its left edge at x centerX - width/2. It has width / tile - 1 columns and height /
     * edge-height rows. Worked: 202 wide with 16 px tiles gives 11 columns. Images are re-fetched
     * on every call.
     */
    public final void drawPanel(Graphics graphics, int centerX, int top, int width, int height) {
        loadFrameImages();
        // Interior columns leave out one tile's width for the side edges; rows count whole edge
        // tiles.
        int tileCols = width / imageLeft.getWidth() - 1;
        int tileRows = height / imageRight.getHeight();
        // Kept in the field so that drawPauseMenu can lay out tab contents from the panel's left
        // edge.
        originX = centerX - width / 2;
        // Frame 25 is also imageLeft, so resources.image is the fill tile for the loop below.
        resources.select(25);
        for (int col = 0; col < tileCols; col++) {
            for (int row = 0; row < tileRows; row++) {
                graphics.drawImage(resources.image, imageMiddle.getWidth() + originX + col * imageLeft.getWidth(), top + row * imageLeft.getHeight(), 20);
                graphics.drawImage(imageTop, imageMiddle.getWidth() + originX + col * imageLeft.getWidth(), top, 20);
                graphics.drawImage(imageRight, originX + width, top + imageRight.getHeight() * row, 24);
                Draw.drawMirrored(imageRight, originX, top + row * imageRight.getHeight(), 20);
                graphics.drawImage(imageBottom, imageMiddle.getWidth() + originX + col * imageLeft.getWidth(), top + height, 36);
            }
        }
        // Corners: imageMiddle at top-left and mirrored at top-right, imageBottomRight at
        // bottom-right (anchor 40) and mirrored at bottom-left (anchor 36).
        graphics.drawImage(imageMiddle, originX, top, 20);
        Draw.drawMirrored(imageMiddle, width + originX, top, 24);
        graphics.drawImage(imageBottomRight, originX + width, top + height, 40);
        Draw.drawMirrored(imageBottomRight, originX, top + height, 36);
    }

    /**
     * The pause menu dims the screen, draws the frame and the six-tab strip, and draws the
     * contents of the active tab.
     */
    public final void drawPauseMenu(Graphics graphics, int panelTop, int panelBreadth, int panelHeight, int activeTab) {
        // A dim layer of alpha 30 over the whole screen goes first, so the game stays faintly
        // visible behind the menu.
        fillOverlay(0, 0, 240, 320, 0, 30);
        // 19 is 120 - 202 / 2, the left edge of the 202 px panel centred on 120; drawPanel sets
        // the same value again.
        originX = 19;
        // Image 157 sits on the panel, with its bottom edge at the panel top, y 83.
        resources.select(157);
        graphics.drawImage(resources.image, 120, 83, 33);
        // The panel is centred on x 120 and 202 wide, and panelHeight is its height.
        drawCenteredPanel(graphics, 83, 202, panelHeight, activeTab);
        switch (activeTab) {
            case 0: {
                // Status tab: portrait, three stat bars with numbers, level, four combat stats and
                // two currency counts.
                int top = 83;
                int left = originX;
                resources.select(122);
                graphics.drawImage(resources.image, left + 23 + 5, top + 10, 20);
                int width = resources.image.getWidth();
                int height = resources.image.getHeight();
                // The clip keeps the hero inside the portrait frame, 2 px in from each side, and
                // is reset to the full screen right after.
                graphics.setClip(left + 23 + 7, top + 10, width - 4, height);
                // Character types 1 and 2 are shifted 2 and 4 px left to centre them in the frame.
                int heroShiftX = inventory.getCharacterType() == 1 ? -2 : inventory.getCharacterType() == 2 ? -4 : 0;
                itemRenderer.draw(left + 23 + 5 + (width >> 1) + heroShiftX, top + 10 + height - 5);
                graphics.setClip(0, 0, 240, 320);
                int barImageWidth = resources.select(74).getWidth();
                int labelWidth = resources.select(73).getWidth();
                // Row stat uses label 73, 149 or 58 and bar 74, 150 or 59 for HP, MP and EXP, with
                // rows 23 px apart.
                for (int stat = 0; stat < 3; stat++) {
                    switch (stat) {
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
                    int labelX = left + 23 + width + 17;
                    int rowY = top + 10 + stat * 23 + 5;
                    graphics.drawImage(resources.image, labelX, rowY, 20);
                    int current = 0;
                    int maximum = 0;
                    switch (stat) {
                        case 0:
                            resources.select(74);
                            current = inventory.getHp();
                            maximum = inventory.getMaxHp();
                            break;
                        case 1:
                            current = inventory.getMp();
                            maximum = inventory.getMaxMp();
                            resources.select(150);
                            break;
                        case 2:
                            current = inventory.getExp();
                            maximum = inventory.getMaxExp();
                            resources.select(59);
                            break;
                        default:
                            break;
                    }
                    // The full bar is drawn first, and the missing share is then covered in black.
                    graphics.drawImage(resources.image, labelX + 5 + labelWidth, rowY + 5, 20);
                    switch (stat) {
                        case 0: {
                            // Columns to black out are barMaxA * missing / max. Worked: 150 of 200
                            // HP gives 63 * 50 / 200 = 15 columns, drawn from the right end
                            // inwards.
                            int emptyColumns = barMaxA * (inventory.getMaxHp() - inventory.getHp()) / inventory.getMaxHp();
                            for (int column = 0; column < emptyColumns; column++) {
                                graphics.setColor(0);
                                // Each blackout line runs from topX down to bottomX, 5 px left of
                                // it, which slants the bar's end; past column 58 the lines are
                                // vertical.
                                int topX = labelX + 5 + labelWidth + barPadY + barMaxA - column;
                                int bottomX = labelX + labelWidth + barPadY + barMaxA - column;
                                if (column > barMaxA - 5) {
                                    bottomX = topX;
                                }
                                graphics.drawLine(topX, rowY + barPadY + 4, bottomX, rowY + barPadY + barHeight + 4);
                            }
                            break;
                        }
                        case 1: {
                            int emptyColumns = barMaxB * (inventory.getMaxMp() - inventory.getMp()) / inventory.getMaxMp();
                            for (int column = 0; column < emptyColumns; column++) {
                                graphics.setColor(0);
                                int topX = labelX + 5 + labelWidth + barPadY + barMaxB - column;
                                int bottomX = labelX + labelWidth + barPadY + barMaxB - column;
                                if (column > barMaxB - 5) {
                                    bottomX = topX;
                                }
                                graphics.drawLine(topX, rowY + barPadY + 4, bottomX, rowY + barPadY + barHeight + 4);
                            }
                            break;
                        }
                        case 2: {
                            int emptyColumns = barMaxC * (inventory.getMaxExp() - inventory.getExp()) / inventory.getMaxExp();
                            for (int column = 0; column < emptyColumns; column++) {
                                graphics.setColor(0);
                                int topX = labelX + 5 + labelWidth + barPadY + barMaxC - column;
                                int bottomX = labelX + labelWidth + barPadY + barMaxC - column;
                                if (column > barMaxC - 5) {
                                    bottomX = topX;
                                }
                                graphics.drawLine(topX, rowY + barPadY + 4, bottomX, rowY + barPadY + barHeight + 4);
                            }
                            break;
                        }
                        default:
                            break;
                    }
                    // The maximum ends with its last digit at x, the glyph cut at x 88 of the
                    // digit strip sits one cell per digit further left, and the current value
                    // comes before it. Because + binds before <<, (length + 1 << 3) is (length +
                    // 1) * 8. Worked: a maximum of 200 puts the glyph 24 px left and the current
                    // value's last digit 32 px left.
                    int length = String.valueOf(maximum).length();
                    drawNumberClipped(graphics, maximum, labelX + 5 + labelWidth + barImageWidth - 8, rowY - 3, 0);
                    GameScreen.drawClipped(graphics, resources.image, labelX + 5 + labelWidth + barImageWidth - 8 - (length << 3), rowY - 3, 88, 0, 8, 8, 20);
                    drawNumberClipped(graphics, current, labelX + 5 + labelWidth + barImageWidth - 8 - (length + 1 << 3), rowY - 3, 0);
                }
                // Level label 95 sits under the portrait, and the level is drawn in style 2 digits
                // centred on the label's height.
                resources.select(95);
                int levelLabelHeight = resources.select(95).getHeight();
                graphics.drawImage(resources.image, left + 23 - 5 + resources.image.getWidth() / 2, top + 10 + height + 5, 17);
                drawNumberClipped(graphics, inventory.getLevel(), left + 23 + 32, top + 10 + height + 5 + levelLabelHeight / 2 - iconH2 / 2, 2);
                // The stats box sits 21 px below the level label, and the stat grid and the
                // currency rows are placed inside it.
                drawTextBox(graphics, left + 27, top + 10 + height + resources.select(95).getHeight() + 10 + 21, 151, 70);
                int iconWidth = resources.select(120).getWidth();
                // Image 120 stacks four stat icons, so each is a quarter of its height; the icon
                // width also serves as the grid's row step.
                int iconHeight = resources.select(120).getHeight() / 4;
                int gridStep = iconWidth;
                for (int stat = 0; stat < 4; stat++) {
                    // 2x2 grid of stats: column = stat % 2, row = stat / 2. Because * binds before
                    // <<, column 1 sits 2w + 2w/3 right. Worked: w 20 gives 53.
                    int statX = left + 27 + (stat % 2 * gridStep << 1) + (stat % 2 * gridStep << 1) / 3 + 10;
                    int statY = top + 10 + height + levelLabelHeight + 10 + 21 + stat / 2 * gridStep + 10;
                    resources.select(120);
                    Draw.drawRegion(resources.image, statX, statY, 0, iconHeight * stat, iconWidth, iconHeight);
                    int value = 0;
                    switch (stat) {
                        case 0:
                            value = inventory.getAttack();
                            break;
                        case 1:
                            value = inventory.getDefense();
                            break;
                        case 2:
                            value = inventory.getSpeed();
                            break;
                        case 3:
                            value = inventory.getLuck();
                            break;
                        default:
                            break;
                    }
                    // Each value ends 25 px right of its icon, drawn right to left in style 1
                    // digits.
                    drawNumberClipped(graphics, value, statX + iconWidth + 25, statY + 2, 1);
                }
                // Two currency rows at the top of the box: item 45 with icon 106 and item 46 with
                // icon 66. Each count has the glyph at x 80 of the digit strip 10 px before it,
                // which relies on drawNumber having just selected that strip.
                resources.select(31);
                int width4 = resources.image.getWidth();
                int height2 = resources.image.getHeight();
                resources.select(106);
                graphics.drawImage(resources.image, left + 30 + width4 / 2,
                        top + 10 + height + resources.select(95).getHeight() + 10 + 22 - height2 / 2 - 2, 3);
                drawNumber(graphics, inventory.countOf(45), left + 30 + width4 / 2 + 20,
                        top + 10 + height + resources.select(95).getHeight() + 10 + 22 - resources.select(31).getHeight() + 5, 0, false);
                Draw.drawRegion(resources.image, left + 30 + width4 / 2 + 10,
                        top + 10 + height + resources.select(95).getHeight() + 10 + 22 - resources.select(31).getHeight() + 5, 80, 0, 8, 8);
                resources.select(66);
                int goldIconWidth = resources.select(66).getWidth();
                graphics.drawImage(resources.image, left + 30 + width4 + 5 + 40,
                        top + 10 + height + resources.select(95).getHeight() + 10 + 22 - resources.select(31).getHeight(), 20);
                drawNumber(graphics, inventory.countOf(46), left + 30 + width4 + 5 + 40 + goldIconWidth + 15,
                        top + 10 + height + resources.select(95).getHeight() + 10 + 22 - resources.select(31).getHeight() + 5, 0, false);
                Draw.drawRegion(resources.image, left + 30 + width4 + 5 + 40 + goldIconWidth + 5,
                        top + 10 + height + resources.select(95).getHeight() + 10 + 22 - resources.select(31).getHeight() + 5, 80, 0, 8, 8);
                break;
            }
            case 1:
                // Item tab: page levelIndex with the cursor at cursorInPage.
                drawItemGrid(graphics, originX, 83, levelIndex, cursorInPage, activeTab);
                break;
            case 2: {
                int col = selCol;
                int row = selRow;
                int top = 83;
                int left = originX;
                int width;
                // pitch is the cell width plus 3 px; the element grid uses it both across and
                // down.
                int pitch = (width = resources.select(67).getWidth()) + 3;
                resources.select(60);
                int highlightWidth = resources.select(60).getWidth();
                int highlightHeight = resources.select(60).getHeight();
                // Row highlight 60 and four corner pieces from image 14 mark the selected element
                // row, only while the tab has focus.
                if (!inputLocked) {
                    graphics.drawImage(resources.image, 120, top + 5 + row * pitch, 17);
                    resources.select(14);
                    graphics.drawImage(resources.image, 120 - highlightWidth / 2 - 3, top + 5 + row * pitch - 3, 20);
                    Draw.drawMirrored(resources.image, 120 + highlightWidth / 2 + 3, top + 5 + row * pitch - 3, 24);
                    Draw.drawFlipped(resources.image, 120 - highlightWidth / 2 - 3, top + 5 + row * pitch + 3 + highlightHeight, 36);
                    Draw.drawTransformed(resources.image, 120 + highlightWidth / 2 + 3, top + 5 + row * pitch + 3 + highlightHeight, 40, 3);
                }
                for (int element = 0; element < 3; element++) {
                    // Level of this element: upgrade column c is lit when c <= level, and the base
                    // icon when the level is above 0.
                    byte elementLevel = inventory.getElementLevels()[element];
                    for (int column = 0; column < slotsPerRow; column++) {
                        resources.select(67);
                        int cellX = left + 13 + pitch * column + resources.image.getWidth() / 2;
                        int cellY = top + 5 + pitch * element + resources.image.getHeight() / 2;
                        if (column > 0) {
                            graphics.drawImage(resources.image, cellX, cellY, 3);
                            // Upgrade icons are frame 36 + element * 4 + (column - 1) of bank 94.
                            // Worked: element 2, column 3 is frame 46.
                            ImageBank.get(94).select(36 + (element << 2) + (column - 1));
                            if (column <= elementLevel) {
                                // The first upgrade of element 0 also needs hasSpecialItem;
                                // without it, its icon stays grey.
                                if (element == 0 && column == 1 && !host.scene.hasSpecialItem()) {
                                    graphics.drawImage(toGray(ImageBank.get(94).image), cellX, cellY, 3);
                                } else {
                                    graphics.drawImage(ImageBank.get(94).image, cellX, cellY, 3);
                                }
                            } else {
                                graphics.drawImage(toGray(ImageBank.get(94).image), cellX, cellY, 3);
                            }
                        } else {
                            // Base icons come from bank element + 1: frame 33 for element 0 and
                            // frame 26 for elements 1 and 2.
                            switch (element) {
                                case 0:
                                    ImageBank.get(element + 1).select(33);
                                    break;
                                case 1:
                                    ImageBank.get(element + 1).select(26);
                                    break;
                                case 2:
                                    ImageBank.get(element + 1).select(26);
                                    break;
                                default:
                                    break;
                            }
                            if (elementLevel > 0) {
                                graphics.drawImage(ImageBank.get(element + 1).image, cellX, cellY, 3);
                            } else {
                                graphics.drawImage(toGray(ImageBank.get(element + 1).image), cellX, cellY, 3);
                            }
                        }
                    }
                }
                resources.select(67);
                // selCol counts upgrade columns only, so the cursor goes one cell right of it, at
                // col + 1.
                int selectedX = left + 13 + pitch * (col + 1) + resources.image.getWidth() / 2;
                int selectedY = top + 5 + pitch * row + resources.image.getHeight() / 2;
                if (!inputLocked) {
                    drawCursor(graphics, selectedX, selectedY, 3);
                }
                // Name plate 116 and a 169 x 50 text box follow below the grid.
                drawTextBox(graphics, left + 16, top + width * 3 + 15 + resources.select(116).getHeight(), 169, 50);
                resources.select(116);
                graphics.drawImage(resources.image, 120, top + width * 3 + 15, 17);
                if (!inputLocked) {
                    resources.select(10);
                    Draw.drawRegion(resources.image, 120 - barWidth / 2, top + width * 3 + 15 + 4, 0, barFrameH * (row * (slotsPerRow - 1) + col), barWidth,
                            barFrameH);
                    drawScrollingText(graphics, ScrollText.splitOn(textRenderer.getLine(row * (slotsPerRow - 1) + col), "-")[1], left + 16 + 3,
                            top + width * 3 + 15 + resources.select(116).getHeight() + 5, 163);
                }
                break;
            }
            case 3: {
                int top = 83;
                int left = originX;
                // Quest tab: four rows 29 px apart, each with a label from image 53 (four stacked)
                // at x 40 and a box made of frame 116 and its flipped copy at x 140.
                int labelHeight = resources.select(53).getHeight() / 4;
                int width = resources.select(53).getWidth();
                for (int row = 0; row < questRowCount; row++) {
                    int labelY = top + row * 29 + 5 + 13 - labelHeight / 2;
                    resources.select(53);
                    Draw.drawRegion(resources.image, 40, labelY, 0, labelHeight * row, width, labelHeight);
                    int rowY = top + row * 29 + 10 + resources.select(115).getHeight() / 2;
                    int frameY = rowY;
                    resources.select(116);
                    graphics.drawImage(resources.image, 140, frameY + 3, 33);
                    Draw.drawFlipped(resources.image, 140, frameY - 3, 17);
                    switch (row) {
                        case 0: {
                            String text = strings.getLine(13);
                            if (currentRecord != null && currentRecord.getId() >= 0) {
                                text = currentRecord.getName();
                            }
                            graphics.setColor(872284);
                            graphics.drawString(text, 140, rowY - 8, 17);
                            break;
                        }
                        case 1:
                            if (currentRecord != null && currentRecord.getId() >= 0) {
                                int length;
                                if ((length = currentRecord.getRewards().length) == 1) {
                                    if (currentRecord.getRewards()[0].getId() == 0) {
                                        graphics.drawString(strings.getLine(13), 140, rowY - 8, 17);
                                        break;
                                    }
                                    Image icon;
                                    // A reward without an icon draws nothing.
                                    if ((icon = Effect.getIcon(currentRecord.getRewards()[0].getId(), -1, 100)) != null) {
                                        graphics.drawImage(icon, 138, rowY, 10);
                                        graphics.drawString(new StringBuffer().append("X").append(currentRecord.getRewardCounts()[0])
                                                .toString(), 140, rowY - 8, 20);
                                    }
                                    break;
                                }
                                int entry = 0;
                                while (true) {
                                    if (entry >= length) {
                                        break;
                                    }
                                    if (currentRecord.getRewards()[entry].getId() == 0) {
                                        graphics.drawString(strings.getLine(13), 140, rowY - 8, 17);
                                        break;
                                    }
                                    Image icon;
                                    if ((icon = Effect.getIcon(currentRecord.getRewards()[entry].getId(), -1, 100)) != null) {
                                        graphics.drawImage(icon, 108 + entry * 50, rowY, 10);
                                        graphics.drawString(new StringBuffer().append("X").append(currentRecord.getRewardCounts()[entry])
                                                .toString(), 110 + entry * 50, rowY - 8, 20);
                                    }
                                    entry++;
                                }
                                break;
                            }
                            graphics.drawString(strings.getLine(13), 140, rowY - 8, 17);
                            break;
                        case 2:
                            if (currentRecord != null && currentRecord.getId() >= 0) {
                                int length;
                                // Requirements use the same layout as rewards, with their own
                                // counts.
                                if ((length = currentRecord.getRequirements().length) == 1) {
                                    if (currentRecord.getRequirements()[0].getId() == 0) {
                                        graphics.drawString(strings.getLine(13), 140, rowY - 8, 17);
                                        break;
                                    }
                                    Image icon;
                                    if ((icon = Effect.getIcon(currentRecord.getRequirements()[0].getId(), -1, 100)) != null) {
                                        graphics.drawImage(icon, 138, rowY, 10);
                                        graphics.drawString(new StringBuffer().append("X").append(currentRecord.getRequirementCounts()[0])
                                                .toString(), 140, rowY - 8, 20);
                                    }
                                    break;
                                }
                                int entry = 0;
                                while (true) {
                                    if (entry >= length) {
                                        break;
                                    }
                                    if (currentRecord.getRequirements()[entry].getId() == 0) {
                                        graphics.drawString(strings.getLine(13), 140, rowY - 8, 17);
                                        break;
                                    }
                                    Image icon;
                                    if ((icon = Effect.getIcon(currentRecord.getRequirements()[entry].getId(), -1, 100)) != null) {
                                        graphics.drawImage(icon, 108 + entry * 50, rowY, 10);
                                        graphics.drawString(new StringBuffer().append("X").append(currentRecord.getRequirementCounts()[entry])
                                                .toString(), 110 + entry * 50, rowY - 8, 20);
                                    }
                                    entry++;
                                }
                                break;
                            }
                            graphics.drawString(strings.getLine(13), 140, rowY - 8, 17);
                            break;
                        case 3:
                            if (currentRecord != null && currentRecord.getId() >= 0) {
                                graphics.setColor(16711731);
                                String text = "";
                                switch (currentRecord.getState()) {
                                    case 0:
                                        text = host.menu.strings.getLine(101);
                                        break;
                                    case 1:
                                        text = host.menu.strings.getLine(102);
                                        break;
                                    case 2:
                                    case 3:
                                        text = host.menu.strings.getLine(103);
                                        break;
                                    default:
                                        break;
                                }
                                graphics.drawString(text, 140, rowY - 8, 17);
                                break;
                            }
                            graphics.drawString(strings.getLine(13), 140, rowY - 8, 17);
                            break;
                        default:
                            break;
                    }
                }
                int boxX = left + 16;
                // The description box sits under the four rows.
                int boxY = top + 116 + resources.select(116).getHeight() - 5;
                drawTextBox(graphics, boxX, boxY, 169, 50);
                if (currentRecord != null && currentRecord.getId() >= 0 && currentRecord.getDescription() != null) {
                    // The width 240 - 2 * (boxX + 5) leaves equal margins on both sides. Worked:
                    // left 19 makes boxX 35, so the text starts at 40 and is 160 wide.
                    drawScrollingText(graphics, currentRecord.getDescription(), boxX + 5, boxY + 5, 240 - (boxX + 5 << 1));
                }
                break;
            }
            case 4:
                // Skill tab: page skillPage, sharing cursorInPage with the item tab.
                drawItemGrid(graphics, originX, 83, skillPage, cursorInPage, activeTab);
                break;
            case 5:
                // System tab: the seven-row list at y 108 with the ripple animated.
                drawMenuList(graphics, 120, 108, subIndex, true);
                break;
            default:
                break;
        }
        resources.select(1);
        int width = resources.image.getWidth();
        int titleHeight = resources.image.getHeight() / 13;
        // The title sits on the panel's bottom edge: panelHeight is the panel height and 83 its top. Image
        // 1 holds 13 stacked titles, and the tab index picks one.
        Draw.drawRegion(resources.image, 120 - width / 2, panelHeight + 83 - titleHeight - 1, 0, titleHeight * activeTab, width, titleHeight);
        // Tabs step by (172 + 22 / 2) / 6 = 30 px from x 34. Worked: tab 3 starts at 120 - 86 + 90
        // = 124.
        int tabSpacing = (tabStripWidth + tabWidth / 2) / tabCount;
        for (int tab = 0; tab < tabCount; tab++) {
            // Each tab is cut from its own 22 px cell of the strip; the active tab is drawn again
            // with the same cell of imageTabActive.
            Draw.drawRegion(imageTabStrip, 120 - tabStripWidth / 2 + tabSpacing * tab, 48, tabWidth * tab, 0, tabWidth, tabHeight);
            if (activeTab == tab) {
                Draw.drawRegion(imageTabActive, 120 - tabStripWidth / 2 + tabSpacing * tab, 48, tabWidth * tab, 0, tabWidth, tabHeight);
            }
        }
        // Left soft-key label 0 and right soft-key label 1.
        drawSoftKeyLabel(graphics, 0, 0, true);
        drawSoftKeyLabel(graphics, 1, 0, false);
    }

    /**
     * Draws the option list around row selectedRow: the highlight, the rippling labels and, in state 2, a
     * character beside the selected row. Outside state 6 it shows 6 of 9 rows from
     * firstVisibleRow.
     */
    private void drawMenuList(Graphics graphics, int centerX, int listY, int selectedRow, boolean animate) {
        // Row pitch is itemHeight + 7 (27) in screen state 6 and 29 elsewhere.
        int rowPitch = itemHeight + 7;
        if (GameScreen.screenState != 6) {
            rowPitch = 29;
        }
        if (GameScreen.screenState != 6) {
            resources.select(20);
            // Scroll arrows: image 20 turned (transform 1) above the list when rows are hidden
            // above, and unturned below the sixth row while firstVisibleRow is under 3. Both shift
            // 2 px on every fourth call.
            if (firstVisibleRow > 0) {
                Draw.drawTransformed(resources.image, 120, listY - 15 - (itemHeight >> 1) - 2 + (arrowTick % 4 == 3 ? -2 : 0), 33, 1);
            }
            int row = firstVisibleRow;
            if (row < 3) {
                Graphics screen = Draw.graphics;
                Image arrow = resources.image;
                screen.drawImage(arrow, 120, listY + 15 + rowPitch * 5 + (itemHeight >> 1) + 2 + (arrowTick % 4 == 3 ? 2 : 0), 17);
            }
            arrowTick++;
            arrowTick %= 4;
        }
        // Allocated on each call: seven rows in state 6 and nine otherwise, enough for the last
        // row the loop can reach.
        waveOffsets = new int[GameScreen.screenState == 6 ? slotCount : 9];
        // The highlight bar is image 2 with a palette per row. With an empty scene, rows 0 and 1
        // swap palettes 4 and 3 compared with the other case, matching the swapped labels below;
        // outside state 6, row 2 uses palette 15 and later rows use row + 2.
        if (GameScreen.screenState != 6 && host.scene.isEmpty()) {
            if (selectedRow == 0) {
                resources.selectPalette(2, (byte) 4);
            } else if (selectedRow == 1) {
                resources.selectPalette(2, (byte) 3);
            } else if (selectedRow == 2) {
                resources.selectPalette(2, (byte) 15);
            } else {
                resources.selectPalette(2, (byte) (selectedRow + 3 - 1));
            }
        } else if (selectedRow < 2) {
            resources.selectPalette(2, (byte) (selectedRow + 3));
        } else if (selectedRow == 2) {
            if (GameScreen.screenState == 6) {
                resources.selectPalette(2, (byte) (selectedRow + 3));
            } else {
                resources.selectPalette(2, (byte) 15);
            }
        } else if (GameScreen.screenState == 6) {
            resources.selectPalette(2, (byte) (selectedRow + 3));
        } else {
            resources.selectPalette(2, (byte) (selectedRow + 3 - 1));
        }
        int width = resources.image.getWidth();
        int baseY = listY - firstVisibleRow * rowPitch;
        // The highlight shows unless the state 6 tab strip has focus.
        if (GameScreen.screenState != 6 || !inputLocked) {
            graphics.drawImage(resources.image, 120, baseY + rowPitch * selectedRow, 3);
            // Ornaments beside the highlight come in pairs of frames: the pair's first frame plus
            // blinkPhase. The pair depends on the row and, outside state 6, on whether the scene
            // is empty.
            if (GameScreen.screenState == 6) {
                switch (selectedRow) {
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
                switch (selectedRow) {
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
            // The ornament goes left of the bar (anchor 10) and mirrored right of it (anchor 6),
            // and rises 3 px in blink phase 1.
            graphics.drawImage(resources.image, 120 - width / 2, baseY + rowPitch * selectedRow - blinkPhase * 3, 10);
            Draw.drawMirrored(resources.image, 120 + width / 2, baseY + rowPitch * selectedRow - blinkPhase * 3, 6);
        }
        // State 6 draws all seven rows; otherwise six rows from firstVisibleRow.
        for (int row = GameScreen.screenState == 6 ? 0 : firstVisibleRow; row < (GameScreen.screenState == 6 ? slotCount : 6 + firstVisibleRow); row++) {
            if (!animate) {
                waveAmplitude = 0;
            }
            waveOffsets[row] = 0;
            // Only the selected row ripples, and not while the state 6 tab strip has focus.
            if ((GameScreen.screenState != 6 || !inputLocked) && selectedRow == row) {
                waveOffsets[row] = waveAmplitude;
            }
            int labelIndex = row;
            int startY = baseY;
            int labelX = 120;
            int pitch = itemHeight + 7;
            if (GameScreen.screenState != 6) {
                pitch = 29;
            }
            // Label images: state 6 uses 107 + row, with row 6 mapped to 104. Otherwise rows 0..2
            // use 96..98, rows 3..5 use 103..105 and rows 6..8 use 99..101; an empty scene swaps
            // rows 0 and 1 and tints row 1.
            if (GameScreen.screenState == 6) {
                resources.select(107 + (labelIndex == 6 ? -3 : labelIndex));
            } else if (host.scene.isEmpty()) {
                if (labelIndex == 0) {
                    resources.select(97);
                } else if (labelIndex == 1) {
                    resources.selectTinted(96, (byte) 13, 100);
                } else if (labelIndex == 2) {
                    resources.select(labelIndex + 96);
                } else if (labelIndex < 6) {
                    resources.select(labelIndex + 96 + 4);
                } else {
                    resources.select(labelIndex + 96 - 3);
                }
            } else if (labelIndex < 3) {
                resources.select(labelIndex + 96);
            } else if (labelIndex < 6) {
                resources.select(labelIndex + 96 + 4);
            } else {
                resources.select(labelIndex + 96 - 3);
            }
            // The label is drawn in four vertical strips that shift up and down alternately.
            graphics.setClip(labelX - resources.image.getWidth() / 2, startY - itemHeight / 2 + waveOffsets[labelIndex] + pitch * labelIndex, itemWidth, itemHeight);
            graphics.drawImage(resources.image, labelX, startY + waveOffsets[labelIndex] + pitch * labelIndex, 3);
            graphics.setClip(0, 0, 240, 320);
            graphics.setClip(labelX - itemWidth, startY - waveOffsets[labelIndex] + pitch * labelIndex - itemHeight / 2, itemWidth, itemHeight);
            graphics.drawImage(resources.image, labelX, startY - waveOffsets[labelIndex] + pitch * labelIndex, 3);
            graphics.setClip(0, 0, 240, 320);
            graphics.setClip(labelX, startY + waveOffsets[labelIndex] + pitch * labelIndex - itemHeight / 2, itemWidth, itemHeight);
            graphics.drawImage(resources.image, labelX, startY + waveOffsets[labelIndex] + pitch * labelIndex, 3);
            graphics.setClip(0, 0, 240, 320);
            graphics.setClip(labelX + itemWidth, startY - waveOffsets[labelIndex] + pitch * labelIndex - itemHeight / 2, itemWidth, itemHeight);
            graphics.drawImage(resources.image, labelX, startY - waveOffsets[labelIndex] + pitch * labelIndex, 3);
            graphics.setClip(0, 0, 240, 320);
        }
        // In state 2 the companion figure stands 40 px beyond the highlight, on the right for even
        // rows and the left for odd rows.
        if (GameScreen.screenState == 2) {
            switch (selectedRow) {
                case 0:
                    itemRenderer.drawFacing(120 + width / 2 + 40, baseY + rowPitch * selectedRow + 10, 2);
                    break;
                case 1:
                    itemRenderer.drawFacing(120 - width / 2 - 40, baseY + rowPitch * selectedRow + 13, 2);
                    break;
                case 2:
                    itemRenderer.drawFacing(120 + width / 2 + 40, baseY + rowPitch * selectedRow + 14, 2);
                    break;
                case 3:
                    itemRenderer.drawFacing(120 - width / 2 - 40, baseY + rowPitch * selectedRow + 15, 0);
                    break;
                case 4:
                case 6:
                case 8:
                    itemRenderer.drawFacing(120 + width / 2 + 40, baseY + rowPitch * selectedRow + 15, 2);
                    break;
                case 5:
                case 7:
                    itemRenderer.drawFacing(120 - width / 2 - 40, baseY + rowPitch * selectedRow + 20, 0);
                    break;
                default:
                    break;
            }
        }
        // blinkPhase flips on every call. On animated calls where waveTick reaches 2 it flips
        // again, so every second animated call reverses the amplitude and holds the blink one
        // extra call.
        if (blinkPhase == 0) {
            blinkPhase = 1;
        } else {
            blinkPhase = 0;
        }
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

    private void drawScrollingText(Graphics graphics, String text, int x, int y, int width) {
        // The text goes on one line clipped to the box and fontHeight, shifted by scrollOffset.
        // Segments alternate between the base and accent colours, starting with the base.
        int accentColor = 15358982;
        int baseColor = 872284;
        int boxWidth = width;
        int boxY = y;
        int boxX = x;
        // Segments separated by '|' alternate between the two colours.
        String[] segments = ScrollText.splitPipes(text, '|');
        int totalWidth = 0;
        for (int i = 0; i < segments.length; i++) {
            totalWidth += Draw.font.stringWidth(segments[i]);
        }
        graphics.setClip(boxX, boxY, boxWidth, Draw.fontHeight);
        int textOffset = 0;
        for (int i = 0; i < segments.length; i++) {
            graphics.setColor(i % 2 == 0 ? baseColor : accentColor);
            graphics.drawString(segments[i], boxX + scrollOffset + textOffset, boxY, 20);
            textOffset += Draw.font.stringWidth(segments[i]);
        }
        graphics.setClip(0, 0, 240, 320);
        // Only text wider than the box scrolls. After 10 ticks it moves 5 px left per call, comes
        // back in from the right edge once fully gone, and stops with a new pause when it returns
        // to 0..5. Worked: a 200 px text in a 163 px box scrolls to -205, jumps to 163 and steps
        // down to 3, where it is reset to 0.
        if (totalWidth > boxWidth) {
            if (scrollTick > 10) {
                if (scrollOffset >= 0 && scrollOffset - 5 <= 0 && scrollTick > 11) {
                    scrollOffset = 0;
                    scrollTick = 0;
                    return;
                }
                scrollOffset -= 5;
                if (scrollOffset < 0 - totalWidth) {
                    scrollOffset = boxWidth;
                }
            }
            scrollTick++;
        }
    }

    /**
     * Called whenever a cursor moves or a tab or shop opens, so each description starts
     * unscrolled.
     */
    private void resetScroll() {
        scrollOffset = 0;
        scrollTick = 0;
    }

    public final void openPauseMenu() {
        // Prepares the pause menu: focus on the status tab's strip, element text 51 in
        // textRenderer, the hero and quest record from the scene, and a portrait renderer built
        // for the hero.
        inputLocked = true;
        focusIndex = 0;
        loadText(51);
        inventory = host.scene.getBoard();
        currentRecord = host.scene.getRecords();
        itemRenderer = RenderFactory.createHero(1, inventory.getCharacterType());
        itemRenderer.setSprite(inventory.getSprite());
    }

    public final void setHero(Hero inventory) {
        // Sets the hero that the tabs, shop, upgrade and save screens read, and rebuilds the
        // portrait renderer from its character type and sprite.
        this.inventory = inventory;
        itemRenderer = RenderFactory.createHero(1, inventory.getCharacterType());
        itemRenderer.setSprite(inventory.getSprite());
    }

    public final void selectNpcRenderer() {
        // Picks the companion figure drawn beside the cover list. Rows 6, 7 and 8 reuse the
        // figures of rows 0, 1 and 2, and every figure takes the "npc" sprite.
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

    public final void fadeScreen(Graphics graphics, int color, int alpha) {
        fillOverlay(0, 0, 240, 320, color, alpha);
    }

    // Draws a translucent rectangle; alpha outside 1..255 draws nothing.
    public static void fillOverlay(int x, int y, int width, int height, int color, int alpha) {
        if (alpha < 1 || alpha > 255) {
            return;
        }
        Overlay.fill(x, y, 240, height, color, alpha);
    }

    public final void drawTitleSplash(Graphics graphics) {
        // One step per call: an optional white flash, then logo image 3 slides in from the right,
        // shakes, rests and slides out, after which state 1 is requested.
        drawBackground(graphics);
        if (flashing) {
            // Flash alpha falls from 100 to 50 over six calls; then flashing ends and the tick
            // restarts for the slide.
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
        int halfWidth = (width = resources.image.getWidth()) >> 1;
        // slideSteps calls at 35 px each carry the logo from just off the right edge to the
        // centre. Worked: a 170 px logo gives (170 + 240) / 2 / 35 = 5 steps, starting at x 325.
        int slideSteps = (width + 240 >> 1) / 35;
        if (flashTick < slideSteps) {
            graphics.drawImage(resources.image, halfWidth + 240 - flashTick * 35, 160, 3);
        } else if (flashTick == slideSteps) {
            graphics.drawImage(resources.image, 110, 160, 3);
        } else if (flashTick == slideSteps + 1 + 10) {
            graphics.drawImage(resources.image, 130, 160, 3);
        } else if (flashTick > slideSteps + 1 + 10) {
            graphics.drawImage(resources.image, 125 - (flashTick - (slideSteps + 1 + 10)) * 35, 160, 3);
        } else {
            graphics.drawImage(resources.image, 120, 160, 3);
        }
        // A white fade of alpha 40, 30, 20 and 10 over the first four calls; the fifth call's
        // alpha of 0 is skipped by fillOverlay.
        if (!flashing && flashTick < 5) {
            fadeScreen(graphics, 16777215, (4 - flashTick) * 10);
        }
        flashTick++;
        // With 5 steps the splash ends once the tick passes 22, after six slide-out calls.
        if (flashTick > (slideSteps << 1) + 2 + 10) {
            GameScreen.requestState(1);
        }
    }

    /**
     * Draws a 2x5 page of cells, for items when tab is 1 and skills otherwise, plus page counter,
     * description, price or completion, and the name. page is the page and cursorCell the cursor cell.
     */
    private void drawItemGrid(Graphics graphics, int left, int top, int page, int cursorCell, int tab) {
        int width;
        int pitch = (width = resources.select(67).getWidth()) + 3;
        // Cell centres are left + 13 + pitch * column + half a cell, with pitch the cell width
        // plus 3 px; rows use the same pitch.
        for (int cell = 0; cell < pageSize; cell++) {
            resources.select(67);
            int centerX = left + 13 + pitch * (cell % columns) + resources.image.getWidth() / 2;
            int centerY = top + 5 + pitch * (cell / columns) + resources.image.getHeight() / 2;
            int rightX = left + 13 + pitch * (cell % columns) + resources.image.getWidth();
            int bottomY = top + 5 + pitch * (cell / columns) + resources.image.getHeight();
            graphics.drawImage(resources.image, centerX, centerY, 3);
            Image icon = null;
            // Item cells query the hero for each index; skill cells past the end of the skill list
            // stay empty.
            if (tab == 1) {
                icon = Effect.getIcon(inventory.getItemId(page * pageSize + cell, true), -1, 100);
            } else if (page * pageSize + cell < inventory.getSkills().length) {
                icon = Effect.getIcon(inventory.getSkills()[page * pageSize + cell], -1, 100);
            }
            if (icon != null) {
                graphics.drawImage(icon, centerX, centerY, 3);
                // Stack counts show only for items that Effect does not mark single, right-aligned
                // 10 px inside the cell's bottom-right corner.
                if (tab == 1 && !Effect.isSingle(inventory.getItemId(page * pageSize + cell, true))) {
                    drawNumber(graphics, inventory.getItemCount(page * pageSize + cell, true), rightX - 8 - 2, bottomY - 8 - 2, 0, true);
                }
            }
        }
        resources.select(67);
        int selectedX = left + 13 + pitch * (cursorCell % columns) + resources.image.getWidth() / 2;
        int selectedY = top + 5 + pitch * (cursorCell / columns) + resources.image.getHeight() / 2;
        // The cursor, and with it the stored cursor centre, is drawn only while the tab has focus.
        if (!inputLocked) {
            drawCursor(graphics, selectedX, selectedY, 3);
        }
        // Page counter at the grid's bottom right, as page and total.
        int counterRight = 240 - left - 16;
        int counterY = top + 5 + (pitch << 1);
        if (tab == 1) {
            drawNumber(graphics, levelCount, counterRight - slotSpacing, counterY, 0, true);
        } else {
            drawNumber(graphics, skillPageCount, counterRight - slotSpacing, counterY, 0, true);
        }
        drawNumber(graphics, page + 1, counterRight - slotSpacing * 3, counterY, 0, true);
        // resources.image is the digit strip selected by the drawNumber calls above, and the glyph
        // is cell 11 at x 88. Worked with left 19: counterRight is 205, the total ends at 197, the glyph is at
        // 189 and the page number ends at 181.
        Draw.drawRegion(resources.image, counterRight - (slotSpacing << 1), counterY, 11 * slotSpacing, 0, slotSpacing, iconH0);
        int boxX = left + 16;
        // The text box starts below two rows of cells, leaving room for the name bar above it.
        int boxY = top + (width << 1) + 15 + Draw.fontHeight + 5 + 3;
        drawTextBox(graphics, boxX, boxY, 169, 70);
        // The item description is the default; for skills it is replaced only when the cursor is
        // within the skill list.
        String description = Effect.getDescription(inventory.getItemId(page * pageSize + cursorCell, true), 1);
        if (tab == 1) {
            description = Effect.getDescription(inventory.getItemId(page * pageSize + cursorCell, true), 1);
        } else if (page * pageSize + cursorCell < inventory.getSkills().length) {
            description = Effect.getDescription(inventory.getSkills()[page * pageSize + cursorCell], 1);
        }
        if (!inputLocked) {
            drawScrollingText(graphics, description, boxX + 3, boxY + 3, 163);
        }
        if (tab == 1) {
            // Items with a price show it at the box's bottom right, with the glyph at x 80 and
            // icon 66; the glyph relies on drawNumber having selected the digit strip.
            if (!inputLocked && Effect.getPrice(inventory.getItemId(page * pageSize + cursorCell, true)) > 0) {
                drawNumber(graphics, Effect.getPrice(inventory.getItemId(page * pageSize + cursorCell, true)), boxX + 169 - 3 - slotSpacing * 3, boxY + 70 - 5 - iconH0, 0, false);
                Draw.drawRegion(resources.image, boxX + 169 - 5 - (slotSpacing << 2), boxY + 70 - 5 - iconH0, 80, 0, 8, 8);
                resources.select(66);
                graphics.drawImage(resources.image, boxX + 169 - 7 - (slotSpacing << 2), boxY + 70 - 5, 40);
            }
        } else {
            graphics.setColor(872284);
            graphics.drawString(new StringBuffer().append(host.menu.strings.getLine(95)).append(inventory.getCompletion()).append("%").toString(),
                    120, boxY + 3 + (Draw.font.getHeight() << 1), 17);
        }
        // Name bar over the box; it holds the name under the cursor while the tab has focus.
        drawNameBar(graphics, 120, boxY - Draw.fontHeight - 5, 100, Draw.fontHeight + 5);
        if (!inputLocked) {
            if (tab == 1) {
                graphics.drawString(Effect.getName(inventory.getItemId(page * pageSize + cursorCell, true)), 120, boxY - Draw.fontHeight - 1, 17);
            } else if (page * pageSize + cursorCell < inventory.getSkills().length) {
                graphics.drawString(Effect.getName(inventory.getSkills()[page * pageSize + cursorCell]), 120, boxY - Draw.fontHeight - 1, 17);
            }
        }
        // The effect created by using an item is drawn over the grid.
        if (spriteSlots != null && spriteSlots[0] != null) {
            spriteSlots[0].draw(0, 0);
        }
    }

    /**
     * Draws a bar 100 px wide at fixed x 70..169, with bevelled top corners; top is the top and height
     * the height.
     */
    private static void drawNameBar(Graphics graphics, int centerX, int top, int width, int height) {
        // The body is one colour, with two shortened lines forming the bevelled top; lighter and
        // darker lines then trace the inner edges.
        graphics.setColor(5951454);
        graphics.fillRect(70, top + 2, 100, height - 2);
        graphics.drawLine(71, top + 1, 168, top + 1);
        graphics.drawLine(72, top, 167, top);
        graphics.setColor(12445693);
        graphics.drawLine(71, top + 3, 71, top + height - 1);
        graphics.drawLine(168, top + 3, 168, top + height - 1);
        graphics.drawLine(71, top + 2, 72, top + 2);
        graphics.drawLine(167, top + 2, 168, top + 2);
        graphics.drawLine(72, top + 1, 167, top + 1);
        graphics.setColor(1611181);
        graphics.drawLine(72, top + 4, 72, top + height - 1);
        graphics.drawLine(72, top + 3, 73, top + 3);
        graphics.drawLine(167, top + 3, 167, top + 3);
        graphics.drawLine(73, top + 2, 166, top + 2);
    }

    public final void drawShop(Graphics graphics, int i1, int i2, int i3) {
        // Shop screen: dimmed game, a 202 x 207 panel, a 2 x 5 grid at x 32, y 88 with 4 px gaps,
        // page counter, name bar, description box, owned currency, price and, while confirming,
        // the quantity dialog.
        fadeScreen(graphics, 0, 30);
        resources.select(157);
        graphics.drawImage(resources.image, 120, 83, 33);
        drawCenteredPanel(graphics, 83, 202, 207, 0);
        resources.select(67);
        int width = resources.image.getWidth();
        int height = resources.image.getHeight();
        int cellPitch = width + 4;
        for (int cell = 0; cell < pageSize; cell++) {
            int centerX = 32 + cellPitch * (cell % columns) + (width >> 1);
            int centerY = 88 + cellPitch * (cell / columns) + (height >> 1);
            int cellRight = 32 + cellPitch * (cell % columns) + width;
            int cellBottom = 88 + cellPitch * (cell / columns) + height;
            resources.select(67);
            graphics.drawImage(resources.image, centerX, centerY, 3);
            // Modes 1 and 3 show the fixed list, mode 2 the hero's carried items with their
            // counts, and mode 4 the skills; a cell is filled only when an icon exists for it.
            switch (shopMode) {
                case 1:
                case 3: {
                    Image icon;
                    if (cell < itemIds.length && (icon = Effect.getIcon(itemIds[cell], -1, 100)) != null) {
                        graphics.drawImage(icon, centerX, centerY, 3);
                    }
                    break;
                }
                case 2: {
                    Image icon;
                    if ((icon = Effect.getIcon(inventory.getItemId(pageIndex * pageSize + cell, false), -1, 100)) != null) {
                        graphics.drawImage(icon, centerX, centerY, 3);
                        drawNumber(graphics, inventory.getItemCount(pageIndex * pageSize + cell, false), cellRight - 8 - 2, cellBottom - 8 - 2, 0, true);
                    }
                    break;
                }
                case 4: {
                    Image icon;
                    if ((icon = Effect.getIcon(inventory.getSkillAt(pageIndex * pageSize + cell), -1, 100)) != null) {
                        graphics.drawImage(icon, centerX, centerY, 3);
                    }
                    break;
                }
                default:
                    break;
            }
        }
        // Counter right edge: 32 plus five pitches, less 3 px.
        int counterRight = 32 + cellPitch * 5 - 3;
        int counterY = 88 + (cellPitch << 1) + 2;
        drawNumber(graphics, pageLimit, counterRight - slotSpacing, counterY, 0, true);
        drawNumber(graphics, pageIndex + 1, counterRight - slotSpacing * 3, counterY, 0, true);
        Draw.drawRegion(resources.image, counterRight - (slotSpacing << 1), counterY, 11 * slotSpacing, 0, slotSpacing, iconH0);
        // The shop cursor is drawn in every mode, unlike in the pause tabs, and this also stores
        // its centre in cursorX and cursorY.
        drawCursor(graphics, 32 + cellPitch * (shopCursor % columns) + (width >> 1), 88 + cellPitch * (shopCursor / columns) + (height >> 1), 3);
        int nameBarY = 83 + (height << 1) + 10 + 10;
        int nameBarHeight = Draw.fontHeight + 5;
        drawNameBar(graphics, 120, nameBarY, 100, Draw.fontHeight + 5);
        graphics.setColor(872284);
        int descTop = nameBarY + nameBarHeight;
        drawTextBox(graphics, 32, descTop, 175, 52);
        int itemId = 0;
        // Owned currency at the bottom left: item 46 in modes 1 and 2, item 45 in mode 3. Prices
        // in modes 1 and 3 use Effect.getCost and the item's currency; mode 2 uses getPrice, paid
        // in item 46.
        switch (shopMode) {
            case 1:
            case 3:
                drawNumber(graphics, inventory.countOf(shopMode == 1 ? 46 : 45), 49 + slotSpacing, descTop + 52 - 5 + 25 - iconH0, 0, false);
                Draw.drawRegion(resources.image, 47, descTop + 52 - 5 + 25 - iconH0, 80, 0, 8, 8);
                graphics.drawImage(Effect.getIcon(shopMode == 1 ? 46 : 45, -1, 100), 45, descTop + 52 - 5 + 25, 40);
                // Name, description and price appear only when the cursor is on a listed entry.
                if (shopCursor < itemIds.length) {
                    itemId = itemIds[shopCursor];
                    graphics.drawString(Effect.getName(itemId), 120, nameBarY + (nameBarHeight - Draw.fontHeight >> 1) + 2, 17);
                    drawScrollingText(graphics, Effect.getDescription(itemId, 1), 35, descTop + 3, 169);
                    if (Effect.getCost(itemId) > 0) {
                        drawNumber(graphics, Effect.getCost(itemId), 202 - slotSpacing * 3, descTop + 52 - 5 - iconH0, 0, false);
                        Draw.drawRegion(resources.image, 200 - (slotSpacing << 2), descTop + 52 - 5 - iconH0, 80, 0, 8, 8);
                        graphics.drawImage(Effect.getIcon(Effect.getCurrency(itemId), -1, 100), 198 - (slotSpacing << 2),
                                descTop + 52 - 5, 40);
                    }
                }
                break;
            case 2:
                drawNumber(graphics, inventory.countOf(46), 49 + slotSpacing, descTop + 52 - 5 + 25 - iconH0, 0, false);
                Draw.drawRegion(resources.image, 47, descTop + 52 - 5 + 25 - iconH0, 80, 0, 8, 8);
                graphics.drawImage(Effect.getIcon(46, -1, 100), 45, descTop + 52 - 5 + 25, 40);
                if (pageIndex * pageSize + shopCursor < inventory.getItemTotal(false)) {
                    itemId = inventory.getItemId(pageIndex * pageSize + shopCursor, false);
                    graphics.drawString(Effect.getName(itemId), 120, nameBarY + (nameBarHeight - Draw.fontHeight >> 1) + 2, 17);
                    drawScrollingText(graphics, Effect.getDescription(itemId, 1), 35, descTop + 3, 169);
                    if (Effect.getPrice(itemId) > 0) {
                        drawNumber(graphics, Effect.getPrice(itemId), 204 - slotSpacing * 3, descTop + 52 - 5 - iconH0, 0, false);
                        Draw.drawRegion(resources.image, 202 - (slotSpacing << 2), descTop + 52 - 5 - iconH0, 80, 0, 8, 8);
                        graphics.drawImage(Effect.getIcon(46, -1, 100), 200 - (slotSpacing << 2), descTop + 52 - 5, 40);
                    }
                }
                break;
            case 4:
                if (pageIndex * pageSize + shopCursor < inventory.getSkillCount()) {
                    itemId = inventory.getSkillAt(pageIndex * pageSize + shopCursor);
                    graphics.drawString(Effect.getName(itemId), 120, nameBarY + (nameBarHeight - Draw.fontHeight >> 1) + 2, 17);
                    drawScrollingText(graphics, Effect.getDescription(itemId, 1), 35, descTop + 3, 169);
                }
                break;
            default:
                break;
        }
        // Each mode has its own title frame (9, 10, 12 and 11 for modes 1..4) and left soft-key
        // label (8, 9, 8 and 10).
        int titleFrame = 0;
        switch (shopMode) {
            case 1:
                titleFrame = 9;
                drawSoftKey(graphics, 8, true);
                break;
            case 2:
                drawSoftKey(graphics, 9, true);
                titleFrame = 10;
                break;
            case 3:
                drawSoftKey(graphics, 8, true);
                titleFrame = 12;
                break;
            case 4:
                drawSoftKey(graphics, 10, true);
                titleFrame = 11;
                break;
            default:
                break;
        }
        drawSoftKey(graphics, 1, false);
        resources.select(1);
        int titleWidth = resources.image.getWidth();
        int titleHeight = resources.image.getHeight() / 13;
        Draw.drawRegion(resources.image, 120 - titleWidth / 2, 290 - titleHeight - 1, 0, titleHeight * titleFrame, titleWidth, titleHeight);
        // Quantity dialog for the item chosen above, drawn over the shop.
        if (confirming) {
            int selectedId = itemId;
            int dialogTop = 103;
            int contentTop = dialogTop + 10;
            int arrowInset = 50;
            // spinFrame was just advanced by drawCursor; at 3 the quantity arrows move 2 px
            // outwards.
            if (spinFrame == 3) {
                arrowInset -= 2;
            }
            drawPanelFrame(graphics, dialogTop, 190, 120);
            resources.select(67);
            int iconFrameWidth = resources.image.getWidth();
            int iconFrameHeight = resources.image.getHeight();
            int iconX = 35 + (iconFrameWidth >> 1);
            int iconY = contentTop + (iconFrameHeight >> 1);
            graphics.drawImage(resources.image, iconX, iconY, 3);
            Image icon;
            if ((icon = Effect.getIcon(selectedId, -1, 100)) != null) {
                graphics.drawImage(icon, iconX, iconY, 3);
            }
            int labelX = iconFrameWidth + 35 + 5;
            int labelY = contentTop + (iconFrameHeight - Draw.fontHeight >> 1);
            int stringWidth = Draw.font.stringWidth(strings.getLine(28));
            graphics.setColor(872284);
            graphics.drawString(strings.getLine(28), labelX, labelY, 20);
            int priceX = labelX + stringWidth + 5;
            int priceY = contentTop + (iconFrameHeight >> 1);
            Image currencyIcon = null;
            switch (shopMode) {
                case 1:
                case 3:
                    currencyIcon = Effect.getIcon(Effect.getCurrency(selectedId), -1, 100);
                    drawNumber(graphics, Effect.getCost(selectedId), priceX + 20 + 4 + slotSpacing, priceY - (iconH0 >> 1), 0, false);
                    Draw.drawRegion(resources.image, priceX + 20 + 2, priceY - (iconH0 >> 1), 80, 0, 8, 8);
                    break;
                case 2:
                    currencyIcon = Effect.getIcon(46, -1, 100);
                    drawNumber(graphics, Effect.getPrice(selectedId), priceX + 20 + 4 + slotSpacing, priceY - (iconH0 >> 1), 0, false);
                    Draw.drawRegion(resources.image, priceX + 20 + 2, priceY - (iconH0 >> 1), 80, 0, 8, 8);
                    break;
                default:
                    break;
            }
            if (currencyIcon != null) {
                graphics.drawImage(currencyIcon, priceX + 10, priceY, 3);
            }
            int quantityY = contentTop + iconFrameHeight + 10;
            resources.select(18);
            graphics.drawImage(resources.image, arrowInset + 25, quantityY + (iconH3 >> 1), 10);
            resources.select(19);
            graphics.drawImage(resources.image, 215 - arrowInset, quantityY + (iconH3 >> 1), 6);
            // The quantity is centred in style 3 digits, 15 px each. Worked: 12 is 30 px wide and
            // starts at x 105.
            int quantityWidth = String.valueOf(quantity).length() * iconW3;
            drawNumber(graphics, quantity, 120 - (quantityWidth >> 1), quantityY, 3, false);
            int totalLabelY = quantityY + iconH3 + 15;
            graphics.drawString(strings.getLine(29), 50, totalLabelY, 20);
            int totalX = stringWidth + 50 + 5;
            int totalY = totalLabelY + (Draw.fontHeight >> 1);
            Image totalIcon = null;
            switch (shopMode) {
                case 1:
                case 3:
                    totalIcon = Effect.getIcon(Effect.getCurrency(selectedId), -1, 100);
                    drawNumber(graphics, Effect.getCost(selectedId) * quantity, totalX + 20 + 4 + slotSpacing, totalY - (iconH0 >> 1), 0, false);
                    Draw.drawRegion(resources.image, totalX + 20 + 2, totalY - (iconH0 >> 1), 80, 0, 8, 8);
                    break;
                case 2:
                    totalIcon = Effect.getIcon(46, -1, 100);
                    drawNumber(graphics, Effect.getPrice(selectedId) * quantity, totalX + 20 + 4 + slotSpacing, totalY - (iconH0 >> 1), 0, false);
                    Draw.drawRegion(resources.image, totalX + 20 + 2, totalY - (iconH0 >> 1), 80, 0, 8, 8);
                    break;
                default:
                    break;
            }
            if (totalIcon != null) {
                graphics.drawImage(totalIcon, totalX + 10, totalY, 3);
            }
        }
    }

    public final void openShop(int mode) {
        // Resets the shop to page 0, cell 0, with the dialog closed and the text unscrolled, then
        // sets up the chosen mode.
        this.shopMode = mode;
        subMenuActive = true;
        confirming = false;
        itemIds = null;
        shopCursor = 0;
        pageIndex = 0;
        resetScroll();
        switch (shopMode) {
            case 1:
                // Mode 1 offers ids 17, 18 and 19 on one page and mode 3 ids 21..26; mode 2 pages
                // through the hero's items over levelCount pages and mode 4 over the skill pages.
                pageLimit = 1;
                itemIds = new int[3];
                for (int i = 0; i < itemIds.length; i++) {
                    itemIds[i] = i + 17;
                }
                return;
            case 2:
                pageLimit = levelCount;
                return;
            case 3:
                pageLimit = 1;
                itemIds = new int[6];
                for (int i = 0; i < itemIds.length; i++) {
                    itemIds[i] = i + 21;
                }
                return;
            case 4:
                pageLimit = skillPageCount;
                return;
            case 5: {
                // Mode 5 counts the elements that can still be raised, then fills upgradeSlots in
                // element order. Worked: levels 2, 0 and 3 give {0, 2}. If none qualify,
                // upgradeSlots stays null and validIndex is left as it was.
                upgradeSlots = null;
                int count = 0;
                for (int element = 0; element < 3; element++) {
                    if (inventory.getElementLevels()[element] != 0 && inventory.getElementLevels()[element] != 4) {
                        count++;
                    }
                }
                if (count > 0) {
                    upgradeSlots = new int[count];
                    int slot = 0;
                    for (int element = 0; element < 3; element++) {
                        if (inventory.getElementLevels()[element] != 0 && inventory.getElementLevels()[element] != 4) {
                            upgradeSlots[slot] = element;
                            slot++;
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

    public final void handleShopKey() {
        if (confirming) {
            int key;
            // Once a key has been held more than 5 ticks, its held code repeats, so holding a key
            // keeps changing the quantity.
            switch (key = Draw.holdTicks > 5 ? Draw.heldKey : Draw.keyCode) {
                case -7:
                    confirming = false;
                    break;
                case -6:
                case -5:
                case 53:
                    GameScreen.resetKeys();
                    // Buying adds quantity items and removes cost * quantity of the item's
                    // currency (worked: cost 30, quantity 3 takes 90). Selling removes quantity
                    // items and adds price * quantity of item 46.
                    if (quantity > 0) {
                        switch (shopMode) {
                            case 1:
                            case 3: {
                                int itemId = itemIds[shopCursor];
                                int cost = Effect.getCost(itemId);
                                int currency = Effect.getCurrency(itemId);
                                inventory.addItem(itemId, quantity);
                                inventory.addItem(currency, -cost * quantity);
                                break;
                            }
                            case 2: {
                                int itemId = inventory.getItemId(pageIndex * pageSize + shopCursor, false);
                                int price = Effect.getPrice(itemId);
                                inventory.addItem(itemId, -quantity);
                                inventory.addItem(46, price * quantity);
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
                    // The quantity is capped at what the hero can afford (owned / cost) or owns,
                    // and at 99; skills allow one. Worked: 250 owned at cost 30 caps it at 8.
                    quantity++;
                    switch (shopMode) {
                        case 1:
                        case 3: {
                            int currency = Effect.getCurrency(itemIds[shopCursor]);
                            int owned;
                            int limit;
                            if ((limit = (owned = inventory.countOf(currency)) / Effect.getCost(itemIds[shopCursor])) > 99) {
                                limit = 99;
                            }
                            if (quantity > limit) {
                                quantity = limit;
                                return;
                            }
                            break;
                        }
                        case 2: {
                            int limit;
                            if ((limit = inventory.getItemCount(pageIndex * pageSize + shopCursor, false)) > 99) {
                                limit = 99;
                            }
                            if (quantity > limit) {
                                quantity = limit;
                                return;
                            }
                            break;
                        }
                        case 4:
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
                    // The quantity does not drop below 1.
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
            // Key -7 closes the shop.
            case -7:
                subMenuActive = false;
                break;
            case -6:
            case -5:
            case 53:
                GameScreen.resetKeys();
                if (shopMode == 1) {
                    if (shopCursor >= itemIds.length) {
                        break;
                    }
                    int currency = Effect.getCurrency(itemIds[shopCursor]);
                    int owned;
                    int affordable;
                    // The dialog opens only if at least one unit is affordable. Otherwise a
                    // flagged scene shows message 111 naming the missing currency, and any other
                    // scene gets startEvent(48).
                    if ((affordable = (owned = inventory.countOf(currency)) / Effect.getCost(itemIds[shopCursor])) < 1) {
                        if (host.scene.isFlagSet((byte) 0)) {
                            host.scene.setMissingItem(46);
                            host.scene.showDialog(host.scene.getMessage(111), 111);
                            return;
                        }
                        host.startEvent(48, true);
                        return;
                    }
                } else if (shopMode == 2) {
                    // Selling from an empty cell does nothing.
                    if (pageIndex * pageSize + shopCursor >= inventory.getItemTotal(false)) {
                        return;
                    }
                } else if (shopMode == 3) {
                    if (shopCursor >= itemIds.length) {
                        break;
                    }
                    // Mode 3 checks affordability the same way but names item 45 in the message.
                    int currency = Effect.getCurrency(itemIds[shopCursor]);
                    int owned;
                    int affordable;
                    if ((affordable = (owned = inventory.countOf(currency)) / Effect.getCost(itemIds[shopCursor])) < 1) {
                        if (host.scene.isFlagSet((byte) 0)) {
                            host.scene.setMissingItem(45);
                            host.scene.showDialog(host.scene.getMessage(111), 111);
                            return;
                        }
                        host.startEvent(48, true);
                        return;
                    }
                } else if (shopMode == 4) {
                    // A listed skill hands off to startEvent(46) and no quantity dialog opens. An
                    // empty cell does nothing.
                    if (pageIndex * pageSize + shopCursor < inventory.getSkillCount()) {
                        host.startEvent(46, true);
                        return;
                    }
                    break;
                }
                // Any mode that reaches here opens the dialog with one unit.
                confirming = true;
                quantity = 1;
                return;
            case -4:
            case 54:
                // The cursor pages like the pause grids, but up from page 0 only undoes the move.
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

    private void drawCursor(Graphics graphics, int x, int y, int i1) {
        // Stores the centre for the item-use effect, then draws frame 68 + spinFrame / 3, which
        // gives frames 68, 68, 68 and 69 over four calls.
        this.cursorX = x;
        this.cursorY = y;
        resources.select(68 + spinFrame / 3);
        graphics.drawImage(resources.image, x, y, 3);
        spinFrame++;
        spinFrame %= 4;
    }

    public final void drawVolumeSettings(Graphics graphics) {
        // Key -7 restores the volume saved by saveVolume and restarts the music at it; confirm
        // keeps the new level; left and right cycle levels 0..3 (volume 0, 30, 60, 90). After each
        // change the level music restarts when the previous state was 6, and "cover" otherwise.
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

    private void drawSlidePanel(Graphics graphics, boolean animate) {
        switch (slideState) {
            case 0:
                // Steps 0..4 drop the panel 50 px per call until it passes 320, bounce it by 5 px
                // and settle it at y 320. Worked: from 0 it reaches 350 after seven calls.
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
                // Steps 5..7 move the falling image and open the flaps (flagType 1).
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
                // Step 8 unrolls the scroll 30 px per call while it is under 190, ending at 210;
                // steps 9..12 bounce it by 5 px and mark it done.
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
                // Step 13 is the resting state: the bottom badges slide in 20 px per call until
                // they reach image 5's width plus 5.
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
        int baseY = panelY;
        int height = resources.select(57).getHeight();
        switch (flagType) {
            case 0: {
                // Closed flaps: image 56 and its mirror meet at x 120 above baseY.
                resources.select(56);
                graphics.drawImage(resources.image, 120, baseY - height, 20);
                Draw.drawMirrored(resources.image, 120, baseY - height, 24);
                break;
            }
            case 1: {
                resources.select(56);
                Draw.drawFlipped(resources.image, 120, baseY - height, 36);
                Draw.drawTransformed(resources.image, 120, baseY - height, 40, 3);
                resources.select(55);
                graphics.drawImage(resources.image, 120, baseY - height, 20);
                Draw.drawMirrored(resources.image, 120, baseY - height, 24);
                // The scroll's top rises with slideOffset: cap 82 first, then as many tiles of
                // image 83 as fit in 290 less the cap.
                int panelTop = baseY - height - slideOffset;
                int centerX = 120;
                resources.select(82);
                graphics.drawImage(resources.image, centerX, panelTop, 17);
                int capHeight = resources.image.getHeight();
                resources.select(83);
                int tileHeight = resources.image.getHeight();
                for (int tile = 0; tile < (panelTargetHeight - capHeight) / tileHeight; tile++) {
                    graphics.drawImage(resources.image, centerX - 5 - 1, panelTop + capHeight + tileHeight * tile, 17);
                }
                // The scroll's contents depend on the screen state: help text and page arrows for
                // 3, the volume scale for 11, the about text for 12. Each has a header cut from
                // image 12.
                switch (GameScreen.screenState) {
                    case 3: {
                        panelMenuIndex = menuIndex;
                        drawText(120 - panelWidth / 2, panelTop + panelTargetHeight / 3 - 20);
                        resources.select(12);
                        Draw.drawRegion(resources.image, 120 - frameWidth / 2 - 5, panelTop + 30, 0, frameHeight * panelMenuIndex, frameWidth, frameHeight);
                        int leftEdge = 120 - frameWidth / 2 - 5 - 15;
                        int arrowSpan = frameWidth + 30;
                        int arrowY = panelTop + 30;
                        int arrowX = leftEdge;
                        resources.select(11);
                        graphics.drawImage(resources.image, arrowX + arrowSpan + swingX, arrowY, 20);
                        Draw.drawMirrored(resources.image, arrowX - swingX, arrowY, 24);
                        resources.select(24);
                        graphics.drawImage(resources.image, arrowX + arrowSpan + swingX + 4, arrowY + 8, 6);
                        resources.select(23);
                        graphics.drawImage(resources.image, arrowX - swingX - 4, arrowY + 8, 10);
                        // The page arrows reverse their ±2 px swing every second call.
                        swingTick++;
                        if (swingTick / 2 == 1) {
                            swingX = -swingX;
                            swingTick = 0;
                        }
                        break;
                    }
                    case 11: {
                        panelMenuIndex = 10;
                        int scaleY = panelTop + panelTargetHeight / 3 + 20;
                        int volumeLevel = bgIndex;
                        resources.select(9);
                        int width = resources.select(9).getWidth();
                        int scaleHeight = resources.select(9).getHeight();
                        graphics.drawImage(resources.image, 120, scaleY, 17);
                        // Four volume steps are spread over the width of scale image 9 plus image
                        // 148. The current level shows the hopping marker 71 and its lit icon;
                        // other levels show icon 141 + level.
                        int stepWidth = (width + resources.select(148).getWidth()) / sparkCount;
                        for (int level = 0; level < sparkCount; level++) {
                            if (volumeLevel == level) {
                                resources.select(71);
                                graphics.drawImage(resources.image, 120 - width / 2 + stepWidth * bgIndex,
                                        scaleY + scaleHeight / 2 - 10 - volumeLevel * 10 + hopOffsets[level], 33);
                                if (volumeLevel > 0) {
                                    resources.select(volumeLevel + 146 - 1);
                                } else {
                                    resources.select(141);
                                }
                            } else {
                                resources.select(level + 141);
                            }
                            graphics.drawImage(resources.image, 120 - width / 2 + stepWidth * level, scaleY + scaleHeight / 2, 3);
                            if (level > 0) {
                                resources.select(117 + (level - 1));
                                graphics.drawImage(resources.image, 120 - width / 2 + stepWidth * level,
                                        scaleY + scaleHeight / 2 + 5 - hopOffsets[level], 33);
                            }
                        }
                        // Every fourth call the current level's hop reverses, while the other
                        // levels settle at 2.
                        if (blinkCounter == 1) {
                            for (int level = 0; level < sparkCount; level++) {
                                if (level == volumeLevel) {
                                    hopOffsets[volumeLevel] = -hopOffsets[volumeLevel];
                                } else {
                                    hopOffsets[level] = 2;
                                }
                            }
                        }
                        blinkCounter++;
                        blinkCounter %= 4;
                        resources.select(12);
                        Draw.drawRegion(resources.image, 120 - frameWidth / 2 - 5, panelTop + 30, 0, frameHeight * panelMenuIndex, frameWidth, frameHeight);
                        break;
                    }
                    case 12: {
                        panelMenuIndex = 11;
                        drawText(120 - panelWidth / 2, panelTop + panelTargetHeight / 3 - 20);
                        resources.select(12);
                        Draw.drawRegion(resources.image, 120 - frameWidth / 2 - 5, panelTop + 30, 0, frameHeight * panelMenuIndex, frameWidth, frameHeight);
                        break;
                    }
                    default:
                        break;
                }
                // Once unrolled, image 72 caps the scroll top.
                if (slideDone) {
                    resources.select(72);
                    graphics.drawImage(resources.image, 120, panelTop, 17);
                }
                break;
            }
            default:
                break;
        }
        resources.select(57);
        graphics.drawImage(resources.image, 120, baseY, 36);
        Draw.drawMirrored(resources.image, 120, baseY, 40);
        // The falling image 8 is drawn until the scroll has fully unrolled.
        if (!slideDone) {
            resources.select(8);
            graphics.drawImage(resources.image, 120 + bubbleX, baseY + bubbleY, 33);
        }
        resources.select(5);
        // Badge 5 slides in from the left, anchored by its bottom-right corner, and badge 6 from
        // the right; both rest on the bottom bar.
        graphics.drawImage(resources.image, 0 + badgeOffset, 320 - bottomBarH - 2, 40);
        resources.select(6);
        graphics.drawImage(resources.image, 240 - badgeOffset, 320 - bottomBarH - 2, 36);
    }

    public final void resetSlidePanel() {
        // Restores the panel to step 0, so the next help, volume or about screen plays the slide
        // from the start.
        slideState = 0;
        panelY = 0;
        flagType = 0;
        slideOffset = 0;
        bubbleX = 60;
        bubbleY = 10;
        badgeOffset = 0;
        slideDone = false;
    }

    public final void drawWaitScreen(Graphics graphics) {
        drawBackground(graphics);
        // Every second call the scene bobs 1 px, reversing past +3 and -3 so it swings between -4
        // and 4, and the animated image alternates between 139 and 140.
        bobTick++;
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
        // Soft-key labels 2 and 3.
        drawSoftKey(graphics, 2, true);
        drawSoftKey(graphics, 3, false);
    }

    /**
     * Three slots, with the selected one highlighted. mode 0 picks title frame 7 and soft key 4, any
     * other value frame 6 and key 6. The right box shows the slot's details.
     */
    public final void drawSaveScreen(Graphics graphics, int i1, int i2, int mode) {
        drawBackground(graphics);
        resources.select(124);
        int height = resources.image.getHeight();
        graphics.drawImage(resources.image, 123, 20, 17);
        resources.select(123);
        int width = resources.image.getWidth();
        int titleImageHeight = resources.image.getHeight();
        // Image 123 holds two titles, and mode picks the upper half (0) or the lower half (1).
        Draw.drawRegion(resources.image, 120 - width / 2, 20 + height / 2 + 3 - titleImageHeight / 4, 0, titleImageHeight / 2 * mode, width, titleImageHeight / 2);
        int panelTop = height + 20 + 11;
        drawCenteredPanel(graphics, panelTop, 202, 207, 0);
        int contentTop = height + 20 + 5;
        resources.select(41);
        int slotWidth = resources.image.getWidth();
        int slotHeight;
        // Slots are spaced two slot heights apart; the slot under the cursor uses image 40.
        int rowStep = (slotHeight = resources.image.getHeight()) << 1;
        int boxX = slotWidth + 25 - 2;
        int boxY = contentTop + 20 - 5;
        for (int row = 0; row < rowCount; row++) {
            if (tabIndex == row) {
                resources.select(40);
            } else {
                resources.select(41);
            }
            graphics.drawImage(resources.image, 25, contentTop + 20 + rowStep * row, 20);
            resources.select(121);
            int labelWidth = resources.image.getWidth();
            int labelHeight = resources.image.getHeight() / 3;
            // Slot labels are thirds of image 121, centred in each slot.
            Draw.drawRegion(resources.image, 25 + (slotWidth - labelWidth >> 1), contentTop + 20 + rowStep * row + (slotHeight - labelHeight >> 1), 0, labelHeight * row,
                    labelWidth, labelHeight);
        }
        drawTextBox(graphics, boxX, boxY, 150, 170);
        resources.select(1);
        int titleWidth = resources.image.getWidth();
        int titleHeight = resources.image.getHeight() / 13;
        if (mode == 0) {
            Draw.drawRegion(resources.image, 120 - titleWidth / 2, panelTop + 207 - titleHeight - 1, 0, titleHeight * 7, titleWidth, titleHeight);
            drawSoftKey(graphics, 4, true);
        } else {
            Draw.drawRegion(resources.image, 120 - titleWidth / 2, panelTop + 207 - titleHeight - 1, 0, titleHeight * 6, titleWidth, titleHeight);
            drawSoftKey(graphics, 6, true);
        }
        drawSoftKey(graphics, 1, false);
        // An empty slot (saveData 0) shows a fixed line and skips the details.
        if (host.scene.saveData[tabIndex] == 0) {
            graphics.setColor(872284);
            graphics.drawString("\u65e0\u5b58\u6863", boxX + 75, boxY + 85, 33);
            return;
        }
        // Element icons 11..13 of bank 94 run down the box's right side, grey for level 0.
        for (int element = 0; element < 3; element++) {
            resources.select(67);
            int cellWidth = resources.image.getWidth();
            int cellHeight;
            int cellStep = (cellHeight = resources.image.getHeight()) + 3;
            graphics.drawImage(resources.image, boxX + 150 - 15, boxY + 10 + cellStep * element, 24);
            ImageBank.get(94).select(element + 11);
            if (inventory.getElementLevels()[element] > 0) {
                graphics.drawImage(ImageBank.get(94).image, boxX + 150 - 15 - (cellWidth >> 1), boxY + 10 + cellStep * element + (cellHeight >> 1), 3);
            } else {
                graphics.drawImage(toGray(ImageBank.get(94).image), boxX + 150 - 15 - (cellWidth >> 1), boxY + 10 + cellStep * element + (cellHeight >> 1),
                        3);
            }
        }
        resources.select(122);
        int portraitWidth = resources.select(122).getWidth();
        int portraitHeight = resources.select(122).getHeight();
        graphics.drawImage(resources.image, boxX + 20, boxY + 10, 20);
        // The portrait is clipped 2 px inside its frame, as in the status tab.
        graphics.setClip(boxX + 22, boxY + 10, portraitWidth - 4, portraitHeight);
        int characterOffset = inventory.getCharacterType() == 1 ? -2 : inventory.getCharacterType() == 2 ? -4 : 0;
        itemRenderer.draw(boxX + 20 + (portraitWidth >> 1) + characterOffset, boxY + 10 + portraitHeight - 5);
        graphics.setClip(0, 0, 240, 320);
        resources.select(95);
        resources.image.getWidth();
        int levelIconHeight = resources.image.getHeight();
        graphics.drawImage(resources.image, boxX + 15, boxY + 10 + portraitHeight + 5, 20);
        drawNumberClipped(graphics, inventory.getLevel(), boxX + 15 + 37, boxY + 10 + portraitHeight + 5 + levelIconHeight / 2 - iconH2 / 2, 2);
        resources.select(106);
        graphics.drawImage(resources.image, boxX + 15 + 2, boxY + 10 + portraitHeight + 5 + 5 + levelIconHeight, 20);
        // Counts of items 45 and 46 with their icons, each with the glyph at x 80 of the digit
        // strip before it.
        drawNumber(graphics, inventory.countOf(45), boxX + 15 + 10 + 5 + 15, boxY + 10 + portraitHeight + 5 + 10 + levelIconHeight + 3, 0, false);
        Draw.drawRegion(resources.image, boxX + 15 + 10 + 5 + 5, boxY + 10 + portraitHeight + 5 + 10 + levelIconHeight + 3, 80, 0, 8, 8);
        resources.select(66);
        graphics.drawImage(resources.image, boxX + 15, boxY + 10 + portraitHeight + 5 + 25 + levelIconHeight, 20);
        drawNumber(graphics, inventory.countOf(46), boxX + 15 + 10 + 5 + 15, boxY + 10 + portraitHeight + 5 + 30 + levelIconHeight + 3, 0, false);
        Draw.drawRegion(resources.image, boxX + 15 + 10 + 5 + 5, boxY + 10 + portraitHeight + 5 + 30 + levelIconHeight + 3, 80, 0, 8, 8);
        graphics.setColor(872284);
        graphics.drawString(new StringBuffer().append(strings.getLine(94)).append(inventory.getCompletion()).append("%").toString(), boxX + 20,
                boxY + 10 + portraitHeight + 5 + 30 + levelIconHeight + 15, 20);
        graphics.drawString(new StringBuffer().append("\u7528\u65f6").append(host.scene.getScore()).append("\u5c0f\u65f6")
                .append(host.scene.getLevel()).append("\u5206").toString(), boxX + 20,
                boxY + 10 + portraitHeight + 5 + 30 + levelIconHeight + 15 + Draw.fontHeight + 2, 20);
    }

    public final void drawSavePopup(Graphics graphics) {
        if (!popupOpen) {
            return;
        }
        // A closing popup that has shrunk past zero closes. If it was the overwrite question with
        // choice 0, the slot is saved and reloaded, and a message popup opens in its place.
        if (!popupAppearing && popupAnim < 0) {
            popupOpen = false;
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
        int popupHeight;
        // The height grows 15 px per step from 20 and is capped at the target. Worked: fontHeight
        // 16 gives target 36, with heights 20, 35 and then 36.
        if ((popupHeight = 20 + popupAnim * 15) > popupTargetH) {
            popupHeight = popupTargetH;
        }
        // The frame stays vertically centred on y 100 + target / 2 while it grows.
        host.menu.drawPanelFrame(graphics, 100 + (popupTargetH - popupHeight >> 1), 240, popupHeight);
        // The choice arrows appear only once the question has fully opened.
        if (popupMode == 2 && popupHeight == popupTargetH) {
            host.scene.drawArrows(graphics, 50, popupHeight + 100 - 10, true, true, popupChoice);
        }
        graphics.setClip(10, 100 + (popupTargetH - popupHeight >> 1) + 10, 220, popupHeight - 20);
        graphics.setColor(13456384);
        String message = "";
        switch (popupMode) {
            case 1:
                message = host.menu.strings.getLine(82);
                break;
            case 2:
                message = host.menu.strings.getLine(83);
                break;
            default:
                break;
        }
        graphics.drawString(message, 120, 110, 17);
        graphics.setClip(0, 0, 240, 320);
        // popupAnim grows while appearing and shrinks after a key closes the popup.
        if (popupAppearing) {
            popupAnim++;
            return;
        }
        popupAnim--;
    }

    /**
     * Save/load input. mode 0 loads an occupied slot; any other value saves. While the popup is
     * open, keys go to it instead.
     */
    public final void handleSaveKey(int mode) {
        if (popupOpen) {
            // Keys are ignored until the popup is fully open.
            if (20 + popupAnim * 15 < popupTargetH) {
                return;
            }
            switch (Draw.keyCode) {
                case -7:
                    // Key -7 dismisses only the message popup; the question is closed with
                    // confirm.
                    if (popupMode == 1) {
                        popupAppearing = false;
                        popupAnim = popupTargetH / 15;
                    }
                    break;
                case -6:
                case -5:
                case 53:
                    popupAppearing = false;
                    // Closing starts from target / 15, so the shrink begins at about full height.
                    popupAnim = popupTargetH / 15;
                    return;
                case -4:
                case 54:
                    if (popupMode == 2) {
                        // Left and right toggle the question's choice between 0 and 1.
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
                // Key -7 leaves the save screen and refreshes the cover companion figure.
                host.cancelBusy();
                host.setSubState(0);
                selectNpcRenderer();
                break;
            case -6:
            case -5:
            case 53:
                // Mode 0 loads, and only an occupied slot starts the load: it switches to state 6
                // if needed and sets scene state 5.
                if (mode == 0) {
                    if (host.scene.saveData[tabIndex] != 0) {
                        if (GameScreen.screenState != 6) {
                            GameScreen.requestState(6);
                        }
                        host.scene.setState((byte) 5);
                        host.cancelBusy();
                        host.setSubState(0);
                        return;
                    }
                    break;
                }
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
                // Up and down cycle the three slots and load each slot's record for the details
                // box.
                tabIndex++;
                tabIndex %= 3;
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

    // Draws a framed box from corner, edge and fill tiles.
    private void drawTextBox(Graphics graphics, int x, int y, int boxWidth, int boxHeight) {
        frameFill = resources.select(32);
        frameTopLeft = resources.select(36);
        frameBottomLeft = resources.select(39);
        frameRightEdge = resources.select(35);
        frameTopEdge = resources.select(33);
        frameBottomEdge = resources.select(34);
        frameTopRight = resources.select(38);
        frameBottomRight = resources.select(37);
        // Fill columns leave out one tile's width for the corners; rows count whole edge tiles.
        // Worked: a 169 px box with 16 px tiles has 9 columns.
        int tileColumns = boxWidth / frameFill.getWidth() - 1;
        int tileRows = boxHeight / frameRightEdge.getHeight();
        int left = x;
        resources.select(32);
        for (int column = 0; column < tileColumns; column++) {
            for (int row = 0; row < tileRows; row++) {
                graphics.drawImage(resources.image, frameTopLeft.getWidth() + left + column * frameFill.getWidth(), y + row * frameFill.getHeight(), 20);
                graphics.drawImage(frameTopEdge, frameTopLeft.getWidth() + left + column * frameFill.getWidth(), y, 20);
                graphics.drawImage(frameRightEdge, left + boxWidth, y + frameRightEdge.getHeight() * row, 24);
                // The left edge is the top edge tile turned with transform 4.
                Draw.drawTransformed(frameTopEdge, left, y + row * frameRightEdge.getHeight(), 20, 4);
                graphics.drawImage(frameBottomEdge, frameTopLeft.getWidth() + left + column * frameFill.getWidth(), y + boxHeight, 36);
            }
        }
        graphics.drawImage(frameTopLeft, left, y, 20);
        graphics.drawImage(frameTopRight, left + boxWidth, y, 24);
        graphics.drawImage(frameBottomRight, left + boxWidth, y + boxHeight, 40);
        graphics.drawImage(frameBottomLeft, left, y + boxHeight, 36);
        // The tile references are dropped after drawing, and the next call fetches them again.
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

    public final void drawSoftKey(Graphics graphics, int labelIndex, boolean left) {
        // Draws label labelIndex of image 138 on a button at the bottom-left or bottom-right
        // corner.
        drawSoftKeyLabel(graphics, labelIndex, 0, left);
    }

    /**
     * Label labelIndex is one of 13 stacked frames of image 138, centred in the button. Worked:
     * button 60, label 40 gives x 10 on the left and 190 on the right.
     */
    private void drawSoftKeyLabel(Graphics graphics, int labelIndex, int i2, boolean left) {
        // In panel mode 3, label 7's button blinks with palette 11 for three of every six ticks.
        if (panelMode == 3 && blinkTick % 6 < 3 && labelIndex == 7) {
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
        int labelWidth = resources.image.getWidth();
        int labelHeight = resources.image.getHeight() / 13;
        if (left) {
            Draw.drawRegion(resources.image, 0 + (width - labelWidth >> 1), 320 - (height + labelHeight >> 1), 0, labelHeight * labelIndex, labelWidth, labelHeight);
            return;
        }
        Draw.drawRegion(resources.image, 240 - (width + labelWidth >> 1), 320 - (height + labelHeight >> 1), 0, labelHeight * labelIndex, labelWidth, labelHeight);
    }

    public final void drawUpgrade(Graphics graphics, int i1) {
        // Upgrade panel for the element at upgradeSlots[validIndex]; upgradeSlots must already
        // have been built by openShop mode 5.
        fadeScreen(graphics, 0, 30);
        drawCenteredPanel(graphics, 10, 202, 280, 0);
        resources.select(67);
        resources.image.getWidth();
        int height = resources.image.getHeight();
        graphics.drawImage(resources.image, 120, 15, 17);
        // The element icon is frame 11 + element of bank 94.
        ImageBank.get(94).select(11 + upgradeSlots[validIndex]);
        graphics.drawImage(ImageBank.get(94).image, 120, 15 + (height >> 1), 3);
        // Side arrows appear only when there is more than one candidate.
        if (upgradeSlots.length > 1) {
            int arrowY = 17;
            int arrowShift = arrowTick % 4 == 3 ? 2 : 0;
            resources.select(17);
            graphics.drawImage(resources.image, 70 - arrowShift, arrowY, 24);
            Draw.drawMirrored(resources.image, arrowShift + 170, arrowY, 20);
            arrowTick++;
            arrowTick %= 4;
        }
        graphics.setColor(872284);
        int lineHeight = Draw.fontHeight + 3;
        int textTop = height + 15 + 2;
        int currentColumnX = 120 - (Draw.font.stringWidth(strings.getLine(30)) >> 1);
        int labelX = 50 + (Draw.font.stringWidth(strings.getLine(32)) >> 1);
        int nextColumnX = 210 - (Draw.font.stringWidth(strings.getLine(31)) >> 1);
        graphics.drawString(strings.getLine(30), currentColumnX, textTop, 17);
        if (inventory.getElementLevels()[upgradeSlots[validIndex]] < 4) {
            graphics.drawString(strings.getLine(31), nextColumnX, textTop, 17);
        }
        // Stats for the current and the next level; at level 4 the next column and the arrows are
        // left out.
        int[] stats = Hero.getElementStats(upgradeSlots[validIndex], inventory.getElementLevels()[upgradeSlots[validIndex]]);
        int[] nextStats = Hero.getElementStats(upgradeSlots[validIndex], inventory.getElementLevels()[upgradeSlots[validIndex]] + 1);
        for (int i = 0; i < 4; i++) {
            graphics.drawString(strings.getLine(i + 32), labelX, textTop + (i + 1) * lineHeight, 17);
            graphics.drawString(String.valueOf(stats[i]), currentColumnX, textTop + (i + 1) * lineHeight, 17);
            if (inventory.getElementLevels()[upgradeSlots[validIndex]] != 4) {
                graphics.drawString("\u2192", 140, textTop + (i + 1) * lineHeight, 17);
                graphics.drawString(String.valueOf(nextStats[i]), nextColumnX, textTop + (i + 1) * lineHeight, 17);
            }
        }
        int costY = textTop + lineHeight * 6 + 5 - 2;
        if (inventory.getElementLevels()[upgradeSlots[validIndex]] < 4) {
            graphics.drawString(strings.getLine(36), labelX - 10, costY, 17);
            System.out.println(new StringBuffer().append("tContent.getString(st.data.ID.TID_COST)=").append(strings.getLine(36))
                    .toString());
        }
        int costIconX = labelX - 10 + (Draw.font.stringWidth(strings.getLine(36)) >> 1) + 8;
        // The cost in item 28 doubles per level: 2 to the power level - 1, and 1 at level 0.
        // Worked: level 3 costs 4. handleUpgradeKey computes the same value, so both must change
        // together.
        int cost = 1;
        for (int i = 1; i < inventory.getElementLevels()[upgradeSlots[validIndex]]; i++) {
            cost <<= 1;
        }
        // panelMode 2 blinks the cost and panelMode 1 the owned count, tinted with palettes 9 and
        // 10 for three of every six ticks.
        if (panelMode == 2 && blinkTick % 6 < 3) {
            graphics.drawImage(Effect.getIcon(28, 9, 100), costIconX, costY + (Draw.fontHeight >> 1), 3);
            drawTintedNumber(cost, costIconX + 6 + 4 + slotSpacing, costY + (Draw.fontHeight - iconH0 >> 1), 0, false, 10, 100);
        } else if (inventory.getElementLevels()[upgradeSlots[validIndex]] < 4) {
            graphics.drawImage(Effect.getIcon(28, -1, 100), costIconX, costY + (Draw.fontHeight >> 1), 3);
            drawNumber(graphics, cost, costIconX + 6 + 4 + slotSpacing, costY + (Draw.fontHeight - iconH0 >> 1), 0, false);
        }
        if (inventory.getElementLevels()[upgradeSlots[validIndex]] < 4) {
            // The glyph at x 80 (10 * slotSpacing) of the digit strip goes beside each count.
            Draw.drawRegion(resources.image, costIconX + 6 + 2, costY + (Draw.fontHeight - iconH0 >> 1), 10 * slotSpacing, 0, slotSpacing, iconH0);
        }
        graphics.drawString(strings.getLine(37), 120, costY, 20);
        int ownedIconX = Draw.font.stringWidth(strings.getLine(37)) + 120 + 8;
        if (panelMode == 1 && blinkTick % 6 < 3) {
            graphics.drawImage(Effect.getIcon(28, 9, 100), ownedIconX, costY + (Draw.fontHeight >> 1), 3);
            drawTintedNumber(inventory.countOf(28), ownedIconX + 6 + 4 + slotSpacing, costY + (Draw.fontHeight - iconH0 >> 1), 0, false, 10, 100);
        } else {
            graphics.drawImage(Effect.getIcon(28, -1, 100), ownedIconX, costY + (Draw.fontHeight >> 1), 3);
            drawNumber(graphics, inventory.countOf(28), ownedIconX + 6 + 4 + slotSpacing, costY + (Draw.fontHeight - iconH0 >> 1), 0, false);
        }
        Draw.drawRegion(resources.image, ownedIconX + 6 + 2, costY + (Draw.fontHeight - iconH0 >> 1), 10 * slotSpacing, 0, slotSpacing, iconH0);
        if (inventory.getElementLevels()[upgradeSlots[validIndex]] < 4) {
            graphics.setColor(15358982);
            graphics.drawString(new StringBuffer().append(strings.getLine(39)).append(" ")
                    .append(ScrollText.splitOn(textRenderer.getLine((upgradeSlots[validIndex] << 2) + inventory.getElementLevels()[upgradeSlots[validIndex]]), "-")[0])
                    .toString(), 120, textTop + 5 * lineHeight, 17);
        }
        resources.select(1);
        int titleWidth = resources.image.getWidth();
        int titleHeight = resources.image.getHeight() / 13;
        // (titleHeight << 3) selects title frame 8 of 13.
        Draw.drawRegion(resources.image, 120 - titleWidth / 2, 290 - titleHeight - 1, 0, titleHeight << 3, titleWidth, titleHeight);
        if (inventory.getElementLevels()[upgradeSlots[validIndex]] < 4) {
            // Confirm label 7 shows only while the element can still be raised.
            drawSoftKey(graphics, 7, true);
        }
        drawSoftKey(graphics, 1, false);
        blinkTick++;
        blinkTick %= 6;
    }

    public final void handleUpgradeKey() {
        // Keys wait while the scene is busy.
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
                // At level 4 confirm only clears the keys.
                if (inventory.getElementLevels()[upgradeSlots[validIndex]] == 4) {
                    GameScreen.resetKeys();
                    return;
                }
                int cost = 1;
                for (int i = 1; i < inventory.getElementLevels()[upgradeSlots[validIndex]]; i++) {
                    cost <<= 1;
                }
                // With too little of item 28, a flagged scene shows message 111 naming it, and any
                // other scene starts event 45. Otherwise the level rises by one, the cost is paid
                // and event 44 starts.
                if (cost > inventory.countOf(28)) {
                    if (host.scene.isFlagSet((byte) 0)) {
                        host.scene.setMissingItem(28);
                        host.scene.showDialog(host.scene.getMessage(111), 111);
                    } else {
                        host.startEvent(45, true);
                    }
                } else {
                    inventory.raiseElementLevel(upgradeSlots[validIndex], 1);
                    inventory.addItem(28, -cost);
                    host.startEvent(44, true);
                }
                GameScreen.resetKeys();
                return;
            }
            case -4:
            case 54:
                // Right and left cycle the candidates with wrap-around.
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

    public final void setPanelMode(int mode) {
        // Restarting blinkTick at 0 makes the marked item appear highlighted on the next three
        // draws.
        panelMode = mode;
        blinkTick = 0;
    }

    /** The shop cell under the cursor, counted over all pages. */
    public final int selectedSlot() {
        return pageIndex * pageSize + shopCursor;
    }

    private void drawNumberClipped(Graphics graphics, int value, int x, int y, int style) {
        // Draws value right to left from x, last digit first, from the digit strip of the style: 0
        // is image 127 at 8 x 8, 1 image 128 at 8 x 8, 2 image 0 at 5 x 8, 3 image 126 at 15 x 18.
        // Zero draws one 0, and a negative value draws nothing. Worked: 305 in style 0 puts 5 at
        // x, 0 at x - 8 and 3 at x - 16.
        int digitWidth = 0;
        int digitHeight = 0;
        switch (style) {
            case 0:
                digitWidth = slotSpacing;
                digitHeight = iconH0;
                resources.select(127);
                break;
            case 1:
                digitWidth = iconW1;
                digitHeight = iconH1;
                resources.select(128);
                break;
            case 2:
                digitWidth = iconW2;
                digitHeight = iconH2;
                resources.select(0);
                break;
            case 3:
                digitWidth = iconW3;
                digitHeight = iconH3;
                resources.select(126);
                break;
            default:
                break;
        }
        if (value == 0) {
            GameScreen.drawClipped(graphics, resources.image, x, y, 0, 0, digitWidth, digitHeight, 20);
        } else {
            while (value > 0) {
                GameScreen.drawClipped(graphics, resources.image, x, y, value % 10 * digitWidth, 0, digitWidth, digitHeight, 20);
                value /= 10;
                x -= digitWidth;
            }
        }
        graphics.setClip(0, 0, 240, 320);
    }

    private void drawNumber(Graphics graphics, int value, int x, int y, int style, boolean rightAligned) {
        // Untinted form: palette -1.
        drawTintedNumber(value, x, y, style, rightAligned, -1, 100);
    }

    // With rightAligned the digits go leftwards from x, lowest digit first; otherwise left to right.
    private static void drawTintedNumber(int value, int x, int y, int style, boolean rightAligned, int palette, int i6) {
        int digitWidth = 0;
        int digitHeight = 0;
        switch (style) {
            case 0:
                digitWidth = slotSpacing;
                digitHeight = iconH0;
                resources.selectTinted(127, (byte) palette, 100);
                break;
            case 1:
                digitWidth = iconW1;
                digitHeight = iconH1;
                resources.selectTinted(128, (byte) palette, 100);
                break;
            case 2:
                digitWidth = iconW2;
                digitHeight = iconH2;
                resources.selectTinted(0, (byte) palette, 100);
                break;
            case 3:
                digitWidth = iconW3;
                digitHeight = iconH3;
                resources.selectTinted(126, (byte) palette, 100);
                break;
            default:
                break;
        }
        // Right-aligned drawing works like drawNumberClipped; otherwise each decimal digit is
        // drawn from x rightwards. Worked: 305 left-aligned in style 0 puts 3 at x, 0 at x + 8 and
        // 5 at x + 16.
        if (rightAligned) {
            if (value == 0) {
                Draw.drawRegion(resources.image, x, y, 0, 0, digitWidth, digitHeight);
                return;
            }
            while (value > 0) {
                Draw.drawRegion(resources.image, x, y, value % 10 * digitWidth, 0, digitWidth, digitHeight);
                value /= 10;
                x -= digitWidth;
            }
        } else {
            String digits;
            int length = (digits = String.valueOf(value)).length();
            for (int i = 0; i < length; i++) {
                Draw.drawRegion(resources.image, x + i * digitWidth, y, Integer.parseInt(digits.substring(i, i + 1)) * digitWidth, 0, digitWidth, digitHeight);
            }
        }
    }

    public final void drawLoading(Graphics graphics, int i1) {
        drawBackground(graphics);
        int width = resources.select(88).getWidth();
        int height = resources.select(88).getHeight();
        resources.select(86).getHeight();
        resources.select(88);
        // Bar image 88 is clipped to progressValue percent of its width, and frame 86 is drawn
        // over it; above 100 the clip is wider than the image.
        graphics.setClip(120 - width / 2, 190 - height / 2, width * progressValue / 100, height);
        graphics.drawImage(resources.image, 120, 190, 3);
        graphics.setClip(0, 0, 240, 320);
        resources.select(86);
        graphics.drawImage(resources.image, 120, 190, 3);
        resources.select(89);
        int iconWidth = resources.select(89).getWidth();
        graphics.drawImage(resources.image, 100, 220, 3);
        // Image 87 flashes on values divisible by 3.
        if (progressValue % 3 == 0) {
            resources.select(87);
            graphics.drawImage(resources.image, 105 + iconWidth / 2, 220, 6);
        }
        Sprite sprite = ResourceBank.get("npc");
        // Six figures from the "npc" sprite stand 27 px apart from x 35, with figure 0 facing the
        // other way from the rest; marker 158 shows above the one the progress is on.
        for (int index = 0; index < 6; index++) {
            switch (index) {
                case 0:
                    // progressValue / 5 == index + 2 marks character index: character 0 reacts at 10..14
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
            // Once the marker has passed character index, its transform argument swaps between 0 and
            // 2.
            if (progressValue / 5 < index + 2) {
                sprite.draw(35 + index * 27 - sprite.getPivotX(), 130 - sprite.getPivotY(), index == 0 ? 0 : 2, false);
            } else {
                sprite.draw(35 + index * 27 - sprite.getPivotX(), 130 - sprite.getPivotY(), index == 0 ? 2 : 0, false);
                if (progressValue / 5 == index + 2) {
                    resources.select(158);
                    graphics.drawImage(resources.image, 35 + index * 27, 130 - sprite.getPivotY() - 7, 33);
                }
            }
        }
        // From progressValue 45 a role figure stands at x 197. For values 40..59, bank 4 frames
        // 0..3 play at that spot, with marker 158 shown at 40..44.
        if (progressValue / 5 > 8) {
            (sprite = ResourceBank.get("role")).setFrame(90);
            sprite.draw(197 - sprite.getPivotX(), 130 - sprite.getPivotY(), 2, false);
        }
        if (progressValue / 5 > 7 && progressValue / 5 < 12) {
            ImageBank.get(4).select(0 + (progressValue / 5 - 8));
            graphics.drawImage(ImageBank.get(4).image, 197, 133, 33);
            if (progressValue / 5 == 8) {
                resources.select(158);
                graphics.drawImage(resources.image, 197, 130 - sprite.getPivotY() - 7, 33);
            }
        }
        // Each call adds 5 up to 100, moving to the next step at each multiple of 10, so 100 is
        // reached after 20 calls; step 10 then adds 1 per call until resetLoading restarts it.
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

    public final void resetLoading() {
        progressStep = 0;
        progressValue = 0;
    }

    public final void drawButton(Graphics graphics, int x, int y, int glyph, boolean highlighted, int frameOffset, int style) {
        // style picks the button frame: 42 + 2*style + frameOffset, or 42 + frameOffset for style 2. Worked: style
        // 1, frameOffset 1 gives 45. Highlight frames are 125 + style.
        if (style == 2) {
            resources.select(frameOffset + 42);
        } else {
            resources.select(42 + (style << 1) + frameOffset);
        }
        int height = resources.image.getHeight();
        graphics.drawImage(resources.image, x, y, 33);
        if (highlighted) {
            resources.select(style + 125);
            graphics.drawImage(resources.image, x, y - height + (style == 2 ? 4 : 0), 33);
        }
        if (style != 1) {
            resources.select(13);
        }
        int lift;
        // The glyph's top sits buttonH plus 3 px (frame offset 0) or plus 6 px above y.
        if (frameOffset == 0) {
            lift = 3;
        } else {
            lift = 6;
        }
        if (style == 1) {
            graphics.drawImage(resources.image, x - buttonW / 2, y - buttonH - lift, 20);
            return;
        }
        // The glyph is cut from the 7 x 10 cells of image 13.
        Draw.drawRegion(resources.image, x - buttonW / 2, y - buttonH - lift, buttonW * glyph, 0, buttonW, buttonH);
    }
    public final void drawKeyHint(Graphics graphics, int x, int y, int glyph, boolean highlighted, int frameOffset, int style) {
        drawButton(graphics, x, y, glyph, highlighted, frameOffset, style);
    }

    /**
     * Box centred on x 120, boxWidth wide and boxHeight high, top edge at y top. Interior tiles are ceil(size / tile) -
     * 2 on each axis.
     */
    public final void drawPanelFrame(Graphics graphics, int top, int boxWidth, int boxHeight) {
        loadFrameImages();
        int width = imageMiddle.getWidth();
        int height = imageMiddle.getHeight();
        // Tile counts round up and drop two for the corners. Worked: 190 x 120 with 16 px tiles
        // gives 10 columns and 6 rows, with the interior at x 40, 12 px below the top.
        int tileRows = boxHeight / height + (boxHeight % height > 0 ? 1 : 0) - 2;
        int tileColumns = boxWidth / width + (boxWidth % width > 0 ? 1 : 0) - 2;
        int innerLeft = 240 - tileColumns * width >> 1;
        int innerTop = top + (boxHeight - tileRows * height >> 1);
        // The interior is filled with one colour before the edges and corners go on.
        graphics.setColor(16775064);
        // Three layouts: a full frame when there are interior rows, split halves for boxes under
        // 38 px, and otherwise only the top and bottom edges with the corners.
        if (tileRows > 0) {
            graphics.fillRect(innerLeft, innerTop, tileColumns * width, tileRows * height);
            for (int row = 0; row < tileRows; row++) {
                // 240 - boxWidth >> 1 is (240 - boxWidth) / 2, the box's left edge; for width 190 that is 25.
                Draw.drawTransformed(imageRight, 240 - boxWidth >> 1, innerTop + row * height, 20, 2);
                graphics.drawImage(imageRight, boxWidth + 240 >> 1, innerTop + row * height, 24);
            }
            for (int column = 0; column < tileColumns; column++) {
                graphics.drawImage(imageTop, innerLeft + column * width, top, 20);
                Draw.drawTransformed(imageTop, innerLeft + column * width, top + boxHeight, 36, 1);
            }
            Draw.drawTransformed(imageMiddle, 240 - boxWidth >> 1, top, 20, 0);
            Draw.drawTransformed(imageMiddle, boxWidth + 240 >> 1, top, 24, 2);
            Draw.drawTransformed(imageMiddle, 240 - boxWidth >> 1, top + boxHeight, 36, 1);
            Draw.drawTransformed(imageMiddle, boxWidth + 240 >> 1, top + boxHeight, 40, 3);
            return;
        }
        // Halves are ceil(boxHeight / 2). Worked: height 35 gives 18 px at top and bottom, overlapping by
        // one row.
        if (boxHeight < 38) {
            // Too short for edges: top and bottom halves of the corner and edge tiles only.
            for (int column = 0; column < tileColumns; column++) {
                Draw.drawRegion(imageTop, innerLeft + column * width, top, 0, 0, width, (boxHeight >> 1) + (boxHeight % 2 > 0 ? 1 : 0));
                GameScene.drawRegionTransformed(imageTop, innerLeft + column * width, top + boxHeight, 0, height - ((boxHeight >> 1) + (boxHeight % 2 > 0 ? 1 : 0)), width,
                        (boxHeight >> 1) + (boxHeight % 2 > 0 ? 1 : 0), 36, 1);
            }
            GameScene.drawRegionTransformed(imageMiddle, 240 - boxWidth >> 1, top, 0, 0, width, (boxHeight >> 1) + (boxHeight % 2 > 0 ? 1 : 0), 20, 0);
            GameScene.drawRegionTransformed(imageMiddle, boxWidth + 240 >> 1, top, 0, 0, width, (boxHeight >> 1) + (boxHeight % 2 > 0 ? 1 : 0), 24, 2);
            GameScene.drawRegionTransformed(imageMiddle, 240 - boxWidth >> 1, top + boxHeight, 0, height - ((boxHeight >> 1) + (boxHeight % 2 > 0 ? 1 : 0)), width,
                    (boxHeight >> 1) + (boxHeight % 2 > 0 ? 1 : 0), 36, 1);
            GameScene.drawRegionTransformed(imageMiddle, boxWidth + 240 >> 1, top + boxHeight, 0, height - ((boxHeight >> 1) + (boxHeight % 2 > 0 ? 1 : 0)), width,
                    (boxHeight >> 1) + (boxHeight % 2 > 0 ? 1 : 0), 40, 3);
            return;
        }
        for (int column = 0; column < tileColumns; column++) {
            graphics.drawImage(imageTop, innerLeft + column * width, top, 20);
            Draw.drawTransformed(imageTop, innerLeft + column * width, top + boxHeight, 36, 1);
        }
        Draw.drawTransformed(imageMiddle, 240 - boxWidth >> 1, top, 20, 0);
        Draw.drawTransformed(imageMiddle, boxWidth + 240 >> 1, top, 24, 2);
        Draw.drawTransformed(imageMiddle, 240 - boxWidth >> 1, top + boxHeight, 36, 1);
        Draw.drawTransformed(imageMiddle, boxWidth + 240 >> 1, top + boxHeight, 40, 3);
    }

    public static void drawToggle(Graphics graphics, int x, int y, int mark, boolean selected) {
        // Toggle at x, y: base 153, overlay 154 when selected, and mark 155 or 156 for mark 1 or
        // 2, each centred half the base's height below y.
        resources.select(153);
        resources.image.getWidth();
        int height = resources.image.getHeight();
        graphics.drawImage(resources.image, x, y + (height >> 1), 3);
        if (selected) {
            resources.select(154);
            graphics.drawImage(resources.image, x, y + (height >> 1), 3);
        }
        switch (mark) {
            case 1:
                resources.select(155);
                break;
            case 2:
                resources.select(156);
                break;
            default:
                break;
        }
        graphics.drawImage(resources.image, x, y + (height >> 1), 3);
    }

    public static void drawBottomBar(Graphics graphics, int i1, int i2, int i3, int i4) {
        // Bottom message bar: tinted image 52 centred at 120, 286, a row of tile 49 at y 252 with
        // end caps 48, and images 51 and 50 near the left and right ends.
        resources.selectTinted(52, (byte) -1, 70);
        graphics.drawImage(resources.image, 120, 286, 3);
        resources.select(49);
        int tileCount = 240 / resources.image.getWidth();
        for (int i = 0; i < tileCount; i++) {
            graphics.drawImage(resources.image, 0 + i * resources.image.getWidth(), 252, 20);
        }
        resources.select(48);
        Draw.drawMirrored(resources.image, 0, 252, 20);
        graphics.drawImage(resources.image, 240, 252, 24);
        resources.select(51);
        graphics.drawImage(resources.image, 20, 252, 6);
        resources.select(50);
        graphics.drawImage(resources.image, 235, 252, 10);
    }

    /** The text line of the scene's open dialog, in the bar drawBottomBar puts at y 252. */
    public final void drawMessageBar(Graphics graphics) {
        host.scene.canvas.drawFooter(10, 252);
    }

    public final void drawNextArrow(Graphics graphics) {
        // drawNextArrow and drawMoreArrow share bobPhase, so the arrow shifts 2 px left on every
        // fourth call of either.
        resources.select(47);
        graphics.drawImage(resources.image, 233 - (bobPhase == 3 ? 2 : 0), 314, 40);
        bobPhase++;
        bobPhase %= 4;
    }

    public final void drawMoreArrow(Graphics graphics) {
        resources.select(45);
        graphics.drawImage(resources.image, 233 - (bobPhase == 3 ? 2 : 0), 314, 40);
        bobPhase++;
        bobPhase %= 4;
    }

    public static void drawHint(Graphics graphics, int i1, int y, int i3) {
        // Dialog 107 uses image 16, and any other dialog uses image 46.
        if (GameScene.dialogId == 107) {
            resources.select(16);
        } else {
            resources.select(46);
        }
        graphics.drawImage(resources.image, 120, y, 3);
    }

    public final void drawMainMenu(Graphics graphics) {
        // Main menu: full-screen frame, backdrop 130 centred, and four entries spaced their height
        // plus 17 below menuTop. The selected entry uses image 129 with bobbing arrows 11 on both
        // sides and labels from 132; the others use 134 and 133.
        drawPanelFrame(graphics, 0, 240, 320);
        resources.select(130);
        graphics.drawImage(resources.image, 120, 160, 3);
        // Because - binds before >>, menuTop is (320 - height) / 2, the top of the backdrop.
        int menuTop = 320 - resources.image.getHeight() >> 1;
        for (int item = 0; item < 4; item++) {
            if (item == menuSelected) {
                resources.select(129);
            } else {
                resources.select(134);
            }
            int width = resources.image.getWidth();
            int height = resources.image.getHeight();
            graphics.drawImage(resources.image, 120, menuTop + 27 + (height + 17) * item, 17);
            if (item == menuSelected) {
                int arrowGap = 7 + (menuBob == 3 ? 2 : 0);
                resources.select(11);
                graphics.drawImage(resources.image, (240 - width >> 1) - arrowGap, menuTop + 27 + (height + 17) * item + (height >> 1), 10);
                Draw.drawTransformed(resources.image, (width + 240 >> 1) + arrowGap + 2, menuTop + 27 + (height + 17) * item + (height >> 1), 6, 2);
                resources.select(132);
            } else {
                resources.select(133);
            }
            int labelWidth = resources.image.getWidth();
            int labelHeight = resources.image.getHeight() / 4;
            Draw.drawRegion(resources.image, 240 - labelWidth >> 1, menuTop + 27 + (height + 17) * item + (height - labelHeight >> 1), 0, item * labelHeight, labelWidth,
                    labelHeight);
        }
        resources.select(131);
        graphics.drawImage(resources.image, 120, menuTop + 23, 33);
        drawSoftKeyLabel(graphics, 0, 0, true);
        drawSoftKeyLabel(graphics, 1, 0, false);
        menuBob++;
        menuBob %= 4;
    }

    public final void handleMainMenuKey() {
        // Confirm activates the selected entry, and up and down move with wrap-around over the
        // four entries. Codes 200..203 pick entry 0..3 directly: a press on another entry only
        // selects it, while a press on the selected entry activates it.
        int chosenEntry = -1;
        switch (Draw.keyCode) {
            case -7:
                host.scene.requestState(1);
                host.scene.applyPendingState();
                break;
            case -6:
            case -5:
            case 53:
                chosenEntry = menuSelected;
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
                int pickedEntry;
                if ((pickedEntry = Draw.keyCode - 200) != menuSelected) {
                    menuSelected = pickedEntry;
                    break;
                }
                chosenEntry = pickedEntry;
                break;
            }
            default:
                break;
        }
        // Entry 0 shows dialog 112 and entry 3 dialog 116; entries 1 and 2 show 113 or 115 until
        // scene flag 3 or 4 is set, and 105 after that.
        switch (chosenEntry) {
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

    // Grayscale copy keeping alpha; opaque white pixels become 0x00FFFF.
    public static final Image toGray(Image image) {
        if (image == null) {
            System.out.println("grayAlfImage");
            return null;
        }
        int width = image.getWidth();
        int height = image.getHeight();
        int[] pixels = new int[width * height];
        // Reads all pixels as ARGB into one array, with a row stride of width.
        image.getRGB(pixels, 0, width, 0, 0, width, height);
        for (int i = 0; i < pixels.length; i++) {
            // A pixel equal to 0x00FFFFFF, white with zero alpha, becomes 0x0000FFFF; other pixels
            // keep their alpha.
            if (pixels[i] == 16777215) {
                pixels[i] = 65535;
            } else {
                int alpha = pixels[i] >>> 24;
                // The weights 77 + 151 + 28 sum to 256, so >> 8 scales back to 0..255 and + 128
                // rounds. Worked: pure red gives (255 * 77 + 128) >> 8 = 77.
                int gray = ((pixels[i] >> 16) & 255) * 77 + ((pixels[i] >> 8) & 255) * 151 + (pixels[i] & 255) * 28 + 128 >> 8;
                pixels[i] = (alpha << 24) | (gray << 16) | (gray << 8) | gray;
            }
        }
        // The result is a new image with alpha processing on.
        return Image.createRGBImage(pixels, width, height, true);
    }
}
