package app.game;

import game.engine.data.Flags;
import game.engine.entity.Actor;
import game.engine.entity.Boss;
import game.engine.entity.Effect;
import game.engine.entity.Enemy;
import game.engine.entity.Guardian;
import game.engine.entity.Hero;
import game.engine.entity.ImageBank;
import game.engine.entity.ResourceBank;
import game.map.layer.Camera;
import game.engine.map.sprite.Sprite;
import app.text.Draw;
import app.text.ScrollText;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 游戏主场景类 - 负责场景中地图、角色、Boss、NPC 与界面的绘制
 */
public final class GameScene {
    private int state;

    private int area = -1;

    private GameScreen screen;

    private byte playerMode;

    public static boolean active2;
    private boolean paused;
    public int mapWidth2;
    public boolean dirty;
    private int[] positions;
    public static int currentIndex;
    private int[] npcStates;  // 各 NPC 的提示状态
    private int[] scores;     // 各 NPC 提示的动画计数
    private boolean[] flags;
    private boolean finished;
    private int score;
    private int stage;  // 当前关卡
    private int col;    // 当前小关
    private int timerBase;
    private int timeLeft;
    private int timeLimit;
    private boolean chasing;
    private int chaseTicks;
    private int chaseTargetX;
    private int chaseTargetY;
    private boolean busy;  // 倒计时横幅
    private int bannerTick;  // 横幅计时器
    private int fontSize;  // 倒计时剩余秒数
    private boolean moveRight;
    private boolean drawOverlay;
    private boolean finished2;
    private long lastTimeMillis;
    private long lastTime;
    private long leftoverMillis;
    private boolean counterOn;
    private int counter2;
    public boolean finished3;
    public int flags2;
    public byte[] dataBuffer;
    private boolean logActive;
    private int[] messageIds;
    private int messageAge;
    private boolean bonusActive;
    private int bonusValue;
    private int bonusTimer;
    private int bonusX;
    private int bonusY;
    private boolean overlayOn;  // 屏幕震动
    private int attempt;
    private int overlayX;
    private int overlayY;
    private static final int[] stageClipOffsets = {16, 16, 22, 9, 7, 12};  // 各关卡的底部裁剪偏移

    private Actor[] npcs;  // NPC集合
    private static final int[][] playerPos = {{0, 0}, {370, 256}, {50, 296}, {480, 296}, {190, 224}, {750, 224}, {260, 224}, {440, 256}, {860, 296}, {650, 296}, {240, 296}, {530, 224}, {400, 296}, {1030, 296}, {0, 0}};
    private Camera map;  // 地图
    public ScrollText narration;
    public int difficulty;
    private Hero player;  // 玩家角色
    private Enemy[] enemies;  // 敌人数组
    private Boss boss;  // Boss怪
    private Boss[] bosses;  // Boss数组
    private Guardian guardian;
    private Effect[] events;
    private boolean bossActive;
    private boolean active3;
    private boolean bossEngaged;
    public boolean sceneFlag;

    /**
     * 游戏场景绘制方法 - 绘制背景、角色、敌人、Boss 以及各种界面元素
     *
     * @param g 图形上下文，用于绘制所有视觉元素
     */
    private void paintScene(Graphics g) {
        // Nothing at all is painted for a frame while the screen is busy in sub-state 1, including
        // the HUD and overlays.
        if (screen.busy == true
                && screen.subState == 1) {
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
                if (screen.busy) {
                    screen.resetSub();
                }
            }
        }
        // Draw order gives depth: background and map, banners, events, enemies, the boss when
        // behind, NPCs, player, the boss when in front, front NPCs, extra bosses, objects,
        // foreground, top layers, then HUD.
        if (!finished3) {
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
                    if (col == 4) {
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
                drawPanel(g, 87 - map.viewX(), 136 - map.viewY(), temp, 112);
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
                Sprite digits;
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
                    drawPanel(g, 87 - map.viewX(), 136 - map.viewY(), temp, 112);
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
        if (finished2) {
            int temp = map.bounds.width - 174;
            if (bannerTick > 8) {
                drawPanel(g, 87 - map.viewX(), 136 - map.viewY(), temp, 112);
                ImageBank.get(31).frame(15);
                g.drawImage(ImageBank.get(31).image, (87 - map.viewX()) + (temp >> 1), (136 - map.viewY()) + 56, 3);
            } else {
                if (bannerTick % 2 == 0) {
                    drawPanel(g, 87 - map.viewX(), 136 - map.viewY(), temp, 112);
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
            screen.menu.paint(g, 0, 50);
        }
        if ((stage == 1
                && col == 2
                || stage == 4
                && col == 2)
                && events != null) {
            for (int avatarIndex = 0; avatarIndex < events.length; avatarIndex++) {
                if (events[avatarIndex] != null && events[avatarIndex].isActive()) {
                    events[avatarIndex].paint(map.viewX(), map.viewY());
                }
            }
        }
        if (active3 && enemies != null) {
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
            for (int avatarIndex = 1; avatarIndex < npcStates.length; avatarIndex++) {
                // State 1 hints appear only while flags for that slot is set. States 2 to 4 always
                // appear.
                if (npcs[avatarIndex] != null && npcStates[avatarIndex] != 0
                        && (npcStates[avatarIndex] != 1 || flags[avatarIndex])) {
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
                    switch (npcStates[avatarIndex]) {
                        case 1:
                            Image temp = ImageBank.get(93).frame(14);
                            // Up to six dots cycle every 14 ticks, spaced 11 pixels apart. For
                            // example, a score of 9 gives 9 % 14 / 2 = 4 dots. The score wraps at
                            // 56.
                            for (int dot = 0; dot < scores[avatarIndex] % 14 / 2; dot++) {
                                g.drawImage(temp, (x - 27) + (dot * 11), y - 30, 33);
                            }
                            drawMark(g, x + 13, y - 6, scores[avatarIndex] % 4 == 3);
                            setSlotState(avatarIndex, 0);
                            scores[avatarIndex] = scores[avatarIndex] + 1;
                            scores[avatarIndex] = scores[avatarIndex] % 56;
                            break;
                        case 2:
                            drawAnchored(g, ImageBank.get(93).frame(15), x, y - 23, scores[avatarIndex] / 2);
                            // finished is cleared by the first hint in states 2 to 4 that draws
                            // the mark, so the mark is shown once per set.
                            if (finished) {
                                drawMark(g, x + 13, y - 6, scores[avatarIndex] % 4 == 3);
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
                                drawMark(g, x + 13, y - 6, scores[avatarIndex] % 4 == 3);
                                finished = false;
                            }
                            scores[avatarIndex] = scores[avatarIndex] + 1;
                            scores[avatarIndex] = scores[avatarIndex] % 20;
                            break;
                        case 4:
                            drawAnchored(g, ImageBank.get(93).frame(17), x, y - 23, scores[avatarIndex] / 2);
                            if (finished) {
                                drawMark(g, x + 13, y - 6, scores[avatarIndex] % 4 == 3);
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
        if (player.hasStatus(1)
                && player.isAction(8)
                && player.charging) {
            int x = player.x() - map.viewX();
            int y = (player.y() - player.height) - map.viewY() - 3;
            SpriteSheet.icons.frame(54);
            g.drawImage(SpriteSheet.icons.image, x, y, 33);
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
                int y = (map.bounds.height - 48) - stageClipOffsets[stage] - map.viewY();
                // The clip hides the stage 2 boss below the ground line, at the map height minus
                // 48 minus the stage offset.
                g.setClip(0, 0, 240, (map.bounds.height - 48) - stageClipOffsets[stage] - map.viewY());
                boss.paint(map.viewX(), map.viewY());
                if (boss.isAction(2)
                        || boss.isAction(6)) {
                    Sprite effect;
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
                                drawUnitMark(g, Game.objects[objectIndex].x() - map.viewX(), (Game.objects[objectIndex].y() - map.viewY()) - 30, Game.objects[objectIndex].value(), true, Game.objects[objectIndex].badge);
                                break;
                            } else {
                                break;
                            }
                        case 32:
                            drawUnitMark(g, Game.objects[objectIndex].x() - map.viewX(), (Game.objects[objectIndex].y() - map.viewY()) - 30, Game.objects[objectIndex].value(), true, Game.objects[objectIndex].badge);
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
                && col != 4) {
            Game.background.paintArea(0, 0, 0, 0, Game.background.width(), Game.background.height());
        }
        // The top layers are painted only after every body, so they overlay all characters.
        if (active3 && enemies != null) {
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
                Sprite flash;
                (flash = ResourceBank.get("role")).setFrame(0 + (chaseTicks / 2));
                flash.draw((chaseTargetX - map.viewX()) - flash.anchorX(), (chaseTargetY - map.viewY()) - flash.anchorY(), 0, false);
            }
            chaseTicks++;
            if (chaseTicks > 4) {
                chasing = false;
            }
        }
        // 顶部标题栏
        SpriteSheet.drawTiles(0, 0, 240, 15, 0, 35);
        SpriteSheet.icons.frame(63);
        g.drawImage(SpriteSheet.icons.image, -6, 0, 20);
        g.drawImage(SpriteSheet.icons.image, 246, 0, 24);
        SpriteSheet.icons.frame(84);
        // The village uses row 0. Other stages use (stage - 1) * 5 + col + 1, so stage 3 column 2
        // gives row 13. The sheet frame holds 26 stacked rows.
        int titleIndex = stage == 0 ? 0 : ((stage - 1) * 5) + col + 1;
        int width = SpriteSheet.icons.image.getWidth();
        int height = SpriteSheet.icons.image.getHeight() / 26;
        Draw.drawRegion(SpriteSheet.icons.image, (240 - width) >> 1, 1, 0, titleIndex * height, width, height);
        if (logActive && messageIds != null) {
            // Entries are read from the end backwards and stop at the first id of 0 or less. The
            // last entry sits at y 280 and earlier ones stack upward by one line height each.
            // Entries with an empty name are skipped.
            for (int avatarIndex = messageIds.length - 1; avatarIndex >= 0 && messageIds[avatarIndex] > 0; avatarIndex--) {
                if (!"".equals(Effect.nameOf(messageIds[avatarIndex]))) {
                    String temp = new StringBuffer().append(screen.menu.strings.get(104)).append(" ").toString();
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
        int y2 = bonusY - map.viewY();
        if (bonusActive && bonusValue > 0) {
            Image bonusImage;
            // The number rises 2 pixels per tick. Its third argument stays at 100 up to tick 2,
            // then drops by 15 per tick, giving 85 at tick 3. The last draw is at tick 10.
            if (bonusTimer > 2) {
                bonusImage = Effect.numberImage(bonusValue, -1, 100 - ((bonusTimer - 2) * 15));
            } else {
                bonusImage = Effect.numberImage(bonusValue, -1, 100);
            }
            g.drawImage(bonusImage, x, y2 - (bonusTimer << 1), 33);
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
            SpriteSheet.icons.frame(135);
            g.drawImage(SpriteSheet.icons.image, 3, 320, 36);
            SpriteSheet.icons.frame(136);
            g.drawImage(SpriteSheet.icons.image, 238, 319, 40);
        }
        if (counterOn) {
            Image cornerImage;
            // One image is drawn four times around (120, 130), once per corner anchor. It
            // alternates between frames 73 and 74 every 2 ticks. After 30 ticks the overlay ends
            // and the screen sub-state is reset.
            Draw.drawTransformed((cornerImage = ImageBank.get(31).frame(73 + ((counter2 / 2) % 2))), 120, 130, 40, 0);
            Draw.drawTransformed(cornerImage, 120, 130, 36, 2);
            Draw.drawTransformed(cornerImage, 120, 130, 24, 1);
            Draw.drawTransformed(cornerImage, 120, 130, 20, 3);
            g.drawImage(SpriteSheet.icons.frame(44), 120, 135, 17);
            g.drawImage(ImageBank.get(31).frame(75), 124, 141, 33);
            counter2++;
            if (counter2 > 30) {
                counterOn = false;
                screen.resetSub();
            }
        }
    }
}
