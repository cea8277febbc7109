package app.game;

import app.engine.core.Flags;
import game.map.layer.Camera;
import app.engine.res.Actor;
import app.engine.res.Backdrop;
import app.engine.res.Boss;
import app.engine.res.Enemy;
import app.engine.res.Hero;
import app.engine.res.ImageBank;
import app.engine.res.LevelData;
import app.engine.res.ResourceBank;
import app.text.Draw;

public final class GameScene {
    private Hud game;
    private byte mode;
    public boolean dirty;
    public static int frameCount;
    private int[] hitCounts;
    private int[] scores;
    private boolean[] visited;
    private boolean finished;
    private int score;
    private int stage, colIndex;
    private int choice;
    private int combo;
    private int baseValue;
    private int angle = 270;
    private String backgroundName;
    private int mapWidth;
    private int levelValue;
    public byte[] saveData;
    private static final int[] rowOffsets = {16, 16, 22, 9, 7, 12};
    private static final int[][] bossOffsets = {
            {2}, {2, 7, 3, 3, 3}, {1, 2, 2, 2, 3}, {3, 2, 2, 2, 2}, {2, 2, 2, 2, 3}, {2, 2, 14, 2, 3}
    };
    private Actor[] npcs;
    private Camera map;
    private Hero player, loadedItems;
    private Enemy[] enemies;
    private Boss boss;
    private Backdrop background;
    private LevelData battleLog;
    private boolean bossActive;
    public boolean loaded;
    private boolean bossStarted = false;
    public int count = 0;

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

    public final void addText(String text) {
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
        if (loadedItems != null) {
            loadedItems = null;
        }
        loadedItems = new Hero();
        loadedItems.load("role");
        GameScene scene = this;
        offset = slot;
        // Record entries of the three slots are interleaved: entry i of a slot is at i * 3 + slot.
        for (index = 0; index < 1; ++index) {
            // A nonzero first byte for the slot marks it as occupied. A zero byte leaves the
            // freshly loaded default hero, but it is still attached to the menu. saveData must be
            // non-null and longer than slot.
            scene.saveData[offset] = (byte)Draw.read(1, index * 1 + offset * 1);
        }
        if (scene.saveData[offset] != 0) {
            for (index = 0; index < 1; ++index) {
                scene.loadedItems.setLevel(Draw.read(8017, index * 1 + offset * 1));
            }
            for (index = 0; index < 3; ++index) {
                scene.loadedItems.getStats()[index] = (byte)Draw.read(8065, index * 3 + offset * 1);
            }
            for (index = 0; index < 1; ++index) {
                scene.loadedItems.setMoney(Draw.read(8209, index * 1 + offset * 1));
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
                scene.loadedItems.setItem(itemIds[index], itemCounts[index]);
            }
            for (index = 0; index < 16; ++index) {
                scene.loadedItems.getEquipment()[index] = Draw.read(25345, index * 3 + offset * 1);
            }
            for (index = 0; index < 1; ++index) {
                // The loop runs only for index 0, so the stride of 4 never applies and the read
                // lands at position slot.
                scene.mapWidth = Draw.read(27700, index * 4 + offset * 1);
            }
            for (index = 0; index < 1; ++index) {
                scene.levelValue = Draw.read(27892, index * 4 + offset * 1);
            }
        }
        game.menu.attach(loadedItems);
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
                            game.selectItem(23, true);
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

    public final void playSound() {
        Hud.playMusic(backgroundName);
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
        Hud.playMusic(backgroundName);
    }

    public final void setStage(int s, int col, int cmd) {
        stage = s;
        colIndex = col;
        choice = cmd;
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
            col = map.view.width - col * 24 - stageLimit;
        }
        player.setPosition(index, col);
        player.setMode(1);
        followTarget();
    }

    private void resetStats() {
        if (stage == 0) {
            combo = 950;
            // Stage 0 has only one boss offset, so colIndex is ignored there. Other stages index
            // their row by colIndex, which must stay within 0 to 4.
            baseValue = bossOffsets[stage][0];
        } else {
            if ((stage != 3) || (colIndex != 4)) {
                combo = 50;
            } else {
                combo = 170;
            }
            baseValue = bossOffsets[stage][colIndex];
        }
        choice = 0;
    }

}
