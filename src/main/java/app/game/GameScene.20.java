package app.game;

import engine.core.entity.LevelData;
import engine.core.entity.ImageBank;
import engine.core.entity.Hero;
import engine.core.entity.Enemy;
import engine.core.entity.Boss;
import engine.core.state.Flags;
import app.text.Draw;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScene {
    public boolean dirty = false;
    public boolean loaded = false;

    public static int frameCount = 0;

    public int count = 0;
    private int state;
    private int stage;
    private int colIndex;
    private int choice;
    private boolean closing;
    private int delayTimer;
    private int blinkTick;
    private boolean moveRight;
    private int scrollOffset;
    private int panelHeight;
    private int[] xPositions;
    private int speed = 1;
    private int frames;
    private boolean active3;
    private byte mode;
    private boolean bossEngaged;
    private int lastRow = -1;
    private int lastCol = -1;
    private int scoreAdd;
    private boolean dimmed;
    private int elapsed2;
    private boolean busy;
    private int bannerTick;
    private int fontSize;
    private int hideDelay;
    private boolean drawOverlay;
    private boolean holding;
    private boolean finished2;
    private long lastTimeMillis;
    private long leftoverMillis;
    private boolean counterOn;
    private int counter2;
    private boolean animating;
    private int attackCount;
    private String text;
    private Hero player;
    private GameScreen game;
    private Enemy[] enemies;
    private Boss boss;
    private boolean bossActive;
    private LevelData battleLog;

    private boolean[] unlocked;

    private int bonusA;
    private int mapWidth;
    private int levelValue;
    private int bonusB;
    private int bonusC;
    public byte[] saveData;
    private int animTick;
    private int frame;
    private boolean[] visited;
    private boolean canAct = true;
    private int[] hitCounts;
    private int[] scores;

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
            Painter.sheet.select(65);
            if (((animTick - 11) / 2) % 2 == 0) {
                Draw.drawTransformed(Painter.sheet.image, 155, yPos + 10, 3, 3);
                g.drawImage(Painter.sheet.image, 85, yPos - 10, 3);
            } else {
                Draw.drawTransformed(Painter.sheet.image, 150, yPos + 5, 3, 3);
                g.drawImage(Painter.sheet.image, 90, yPos - 5, 3);
            }
        }

        // Основной спрайт
        Painter.sheet.select(64);
        g.drawImage(Painter.sheet.image, 120, yPos, 3);

        animTick++;

        if (animTick < 31) return;

        // The prompt shows for 6 of every 10 ticks.
        if ((animTick - 31) % 10 < 6) {
            Painter.drawPrompt(g, 120, 213, 3);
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
            finished2 = true;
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
        counter2 = 0;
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

        int offset0 = (phase == 3) ? 1 : 0;

        // Directions 1 to 6 anchor at horizontal centre and bottom (33), so the badge sits above
        // the point. Directions 7 to 9 anchor at the top (17) and sit below it.
        switch (direction) {
            case 1:
                Draw.drawTransformed(banner, x - shadowOffset, y - offset0, 33, 2);
                drawImageClipped(g, digits, x - 3 - shadowOffset, y - 9 - offset0, digitWidth * (direction - 1), 0, digitWidth, digitHeight, 33);
                break;
            case 2:
                g.drawImage(banner, x, y - offset0, 33);
                drawImageClipped(g, digits, x, y - 10 - offset0, digitWidth * (direction - 1), 0, digitWidth, digitHeight, 33);
                break;
            case 3:
                g.drawImage(banner, x + shadowOffset, y - offset0, 33);
                drawImageClipped(g, digits, x + 2 + shadowOffset, y - 9 - offset0, digitWidth * (direction - 1), 0, digitWidth, digitHeight, 33);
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
                Draw.drawTransformed(banner, x - shadowOffset, y + offset0, 17, 3);
                drawImageClipped(g, digits, x - 3 - shadowOffset, y + 8 + offset0, digitWidth * (direction - 1), 0, digitWidth, digitHeight, 17);
                break;
            case 8:
                Draw.drawTransformed(banner, x, y + offset0, 17, 3);
                drawImageClipped(g, digits, x, y + 13 + offset0, digitWidth * (direction - 1), 0, digitWidth, digitHeight, 17);
                break;
            case 9:
                Draw.drawTransformed(banner, x + shadowOffset, y + offset0, 17, 1);
                drawImageClipped(g, digits, x + 2 + shadowOffset, y + 9 + offset0, digitWidth * (direction - 1), 0, digitWidth, digitHeight, 17);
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
     * player, so one must be assigned before saveSlot or setVisible is called. battleLog is reused
     * and set to -1.
     */
    public final void reset2() {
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
        bonusB = 0;
        bonusC = 0;
        bonusA = 0;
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
     * reset2 and a player assignment must come first.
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
            Draw.writeRecord(player.getExperience(), 8017, slot + 0);
        }

        for (i = 0; i < 3; ++i) {
            Draw.writeRecord(player.getEquipment()[i], 8065, i * 3 + slot);
        }

        for (i = 0; i < 1; ++i) {
            Draw.writeRecord(player.getHealth(), 8209, slot + 0);
        }

        for (i = 0; i < 1; ++i) {
            Draw.writeRecord(player.getMaxHealth(), 8260, slot + 0);
        }

        for (i = 0; i < 1; ++i) {
            Draw.writeRecord(player.getMana(), 8452, slot + 0);
        }

        for (i = 0; i < 1; ++i) {
            Draw.writeRecord(player.getMaxMana(), 8644, slot + 0);
        }

        for (i = 0; i < 1; ++i) {
            Draw.writeRecord(player.getAttack(), 8836, slot + 0);
        }

        for (i = 0; i < 1; ++i) {
            Draw.writeRecord(player.getDefense(), 9028, slot + 0);
        }

        for (i = 0; i < 1; ++i) {
            Draw.writeRecord(player.getGold(), 9220, slot + 0);
        }

        for (i = 0; i < 1; ++i) {
            Draw.writeRecord(player.getPosX(), 9412, slot + 0);
        }

        for (i = 0; i < 1; ++i) {
            Draw.writeRecord(player.getPosY(), 9604, slot + 0);
        }

        for (i = 0; i < 1; ++i) {
            Draw.writeRecord(player.getRoom(), 9796, slot + 0);
        }

        for (i = 0; i < 64; ++i) {
            Draw.writeRecord(player.getInventory()[i], 9985, i * 3 + slot);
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
            Draw.writeRecord(bonusB, 27700, slot + 0);
        }

        for (i = 0; i < 1; ++i) {
            Draw.writeRecord(bonusC, 27892, slot + 0);
        }

        for (i = 0; i < 1; ++i) {
            Draw.writeRecord(bonusA, 28084, slot + 0);
        }

        Draw.flushRecords();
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
    public final void pressHold() {
        switch (state) {
            case 1:
                if (bossActive && stage == 5) {
                    this.startHold();
                }
                break;
        }

    }

    public final void setAutoPlay(boolean value) {
        active3 = value;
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
    public final void setVisible(boolean on) {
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
            GameScreen.clearCamera();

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
