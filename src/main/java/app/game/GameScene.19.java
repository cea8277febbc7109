package app.game;

import game.engine.entity.Actor;
import game.engine.entity.Background;
import game.engine.entity.Boss;
import game.engine.entity.Effect;
import game.engine.entity.Enemy;
import game.engine.entity.Guardian;
import game.engine.entity.Hero;
import game.engine.entity.ImageBank;
import game.engine.entity.LevelData;
import game.map.layer.Camera;
import app.text.Draw;
import app.text.ScrollText;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScene {
    public static boolean active2;

    public int count = 0;
    public int mapWidth2;

    public boolean dirty;
    private int elapsed2;
    public int flags;
    public static int frameCount;
    public int actionId;
    private int panelHeight;
    private int indent;
    private int scrollOffset;

    public ScrollText canvas;
    private boolean countingDown;
    private boolean attackPending;
    private boolean closing;
    private int bonus;
    private int flagBits;
    private int[] hitCounts;
    private int combo;
    private int[] messageIds;
    private int messageAge;
    private boolean logActive;
    private boolean overlayOn;
    public boolean loaded;
    private GameScreen game;
    private int delay;
    private int frameLimit;
    private int blinkPhase;
    private int attackTimer;
    private int attempt;
    private boolean hasHighlights;
    private int[] highlightIds;
    private boolean[] highlightFlash;
    private int[] highlightTimers;
    private int hideDelay;
    private int highlightAge;
    private int lastCol = -1;
    private boolean active;
    private int menuState;
    private Enemy[] enemies;
    private Boss boss;
    private Guardian[] ambientSprites;
    private Background background;
    private Actor[] npcs;
    private Hero player;
    private Camera map;
    private LevelData battleLog;
    private int stage;
    private int angle = 270;
    private int score;
    private int timeLeft;
    private boolean bossActive;
    private int blinkTick;
    private int overlayX;
    private int overlayY;
    private boolean locked;
    private int choiceCount;
    private int attackLimit;
    private int effectId;
    private int pendingEvent;
    private int effectTick;
    private int effectX;
    private int effectY;
    public int difficulty;

    private static final int[][] slotPositions;

    static {
        // The row index matches the NPC index used in paintArrows, which reads only the x value.
        slotPositions = new int[][]{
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
        game.refresh();
    }

    // Text 처리
    public final void setText(String text, int slotId) {
        // Stops the music for slots 101..103, 106, 110, 112, 113, 115 and 116.
        if ((slotId > 100 && slotId < 104) || slotId == 106 || (slotId > 109 && slotId < 117 && slotId != 111 && slotId != 114)) {
            GameScreen.stopBgm();
        }

        active2 = true;
        mapWidth2 = 0;
        dirty = true;
        elapsed2 = 0;
        if (slotId == 101) {
            // Saves the previous frameCount before line 145 overwrites it; moving this below that
            // line would store 101 instead.
            actionId = frameCount;
            game.payOrder();
        }

        frameCount = slotId;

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
                addText("1202011");
                canvas.reflow(220, 68, '|');
                canvas.setVisibleLines(2);
                canvas.setCharDelay(1);
                break;
            // The text is rebuilt as first part, name, second part, joined by the '=' separator.
            // The name comes from indent, so duration() must be called before this slot is shown.
            case 111:
            {
                String[] s = ScrollText.splitPipes(text, '|');
                canvas.setText(s[0] + "=" + Effect.nameOf(indent) +
                        "=" + s[1]);
                canvas.reflow(220, 94, '|');
                panelHeight = 50 + Draw.lineHeight * canvas.lineCount;

                if (panelHeight - 10 + 26 > 160) {
                    panelHeight = 160 - 16;
                }
            }
        }
    }

    public static boolean isMenuScreen() {
        // The same 101..116 range that setText handles counts as a menu screen.
        if ((frameCount < 101) || (frameCount > 116)) {
            return false;
        }
        return true;
    }

    private void back() {
        setVisible(true);
        setText(getSlotName(114), 114);
    }

    public final void duration(int x) {
        indent = x;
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

        player.ready = true;
        player.setDirection(0);

        active = false;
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

    private void updateUnits() {
        if (ambientSprites != null) {
            for (int i = 0; i < ambientSprites.length; i++) {
                if (ambientSprites[i] != null) {
                    ambientSprites[i].setPosition(0, 0);
                }
            }
        }
    }

    public final void paintTop(Graphics g) {
        game.menu.paint(g);
        int x = 30;
        int y = 80;

        canvas.animateIn(x, y);
        game.menu.paintItems(g, 11, false);
    }

    public final void paintBottom(Graphics g) {
        background.update();

        Ui.drawPanel(g, 0, 252, 240, 68);
        canvas.drawFooter(10, 252);
        Ui.drawDivider(g, 120, 252, 3);
        game.menu.paintSide(g);
    }

    private void paintHud(Graphics g, int cx, int cy) {
        ImageBank.sprite(94).setFrame(35);
        g.drawImage(ImageBank.sprite(94).image, 0, 15, 20);
        ImageBank.sprite(94).setFrame(53);
        g.drawImage(ImageBank.sprite(94).image, 5, 23, 20);
        ImageBank.sprite(94).setFrame(49);
        g.drawImage(ImageBank.sprite(94).image, 50, 28, 20);
        Ui.digit.setFrame(150);
        g.drawImage(Ui.digit.image, 50, 37, 20);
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
            if (choiceCount - player.hp() > 10) {
                player.addHp(10);
            } else {
                player.addHp(choiceCount - player.hp());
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
        int temp = (70 * (player.maxHp() - choiceCount)) / player.maxHp();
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
                g.drawImage(Ui.grayscale(ImageBank.sprite(94).image), 41 + i * 30, 289, 20);
            } else if (i == 0 && player.isCharged(0) &&
                    !hasSpecialItem
                            ()) {
                g.drawImage(Ui.grayscale(ImageBank.sprite(94).image), 41 + i * 30, 289, 20);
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
                if (enemies[highlightIds[i]].hasStatus(5)) {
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
                int color2 = 0x00FFFFFF;
                int color1 = 0x00FF0000;
                StringBuffer sb = new StringBuffer();
                // The count shown is capped at the cost, so it reads "need / need" once enough
                // items are held.
                String s = sb.append(have > need ? need : have).append(" / ").append(need).toString();

                ScrollText.drawOutlined(s, color2, color1,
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
            targetX = slotPositions[i][0];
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
}
