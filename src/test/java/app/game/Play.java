package app.game;

import app.text.Draw;
import app.text.Phone;

import engine.core.entity.Hero;
import engine.core.entity.Sprite;
import engine.core.state.Flags;

/**
 * Ways through the game that the play tests share: a new game from the main menu up to the level
 * choice and into the first level, walking with the keys, and reading the scene and the hero.
 */
final class Play {
    private Play() {
    }

    static GameScreen game() {
        return Phone.start().game;
    }

    static GameScene scene() {
        return game().scene;
    }

    static Hero hero() {
        return scene().getBoard();
    }

    /** Whether dialog id of the scene is open. */
    static boolean dialog(int id) {
        return GameScene.dialogOpen && GameScene.dialogId == id;
    }

    static void until(String what, Phone.Condition c) {
        Phone.waitFor(what, c, 60000);
    }

    /**
     * Main menu "new game": the story (closed with the back key), the camp's speaker lines and the
     * gate question, answered yes. Ends in the level choice with level 1-0 just opened.
     */
    static void newGameToLevelChoice() {
        newGameToGateQuestion();
        answerGate(true);
        levelOpens(1200);
    }

    /**
     * Waits for the level choice's opening of the next level, which makes score the best score;
     * a new best score goes to the ranking, whose page takes a key.
     */
    static void levelOpens(final int score) {
        until("the level choice opens a level", new Phone.Condition() {
            public boolean holds() {
                return scene().count == score;
            }
        });
        Phone.frames(14);
        if (GameScreen.overlay.visible) {
            Phone.press(Phone.FIRE);
        }
    }

    /** Main menu "new game" up to the gate question of the camp. */
    static void newGameToGateQuestion() {
        Phone.toMenu();
        Phone.press(Phone.FIRE);
        until("the story", new Phone.Condition() {
            public boolean holds() {
                return game().subState == 1;
            }
        });
        Phone.press(Phone.SOFT_RIGHT);
        until("the speaker lines", new Phone.Condition() {
            public boolean holds() {
                return game().subState == 2 && !scene().holdingLoadScreen;
            }
        });
        Phone.press(Phone.SOFT_RIGHT);
        until("the gate question", new Phone.Condition() {
            public boolean holds() {
                return dialog(11);
            }
        });
    }

    /** Answers the open yes/no dialog once its panel is up; no moves the choice first. */
    static void answerGate(boolean yes) {
        Phone.frames(8);
        if (!yes) {
            Phone.press(Phone.RIGHT);
        }
        Phone.press(Phone.FIRE);
    }

    /** From the level choice: confirms the level under the cursor and waits until it is loaded. */
    static void startLevel(final int mapIndex) {
        Phone.press(Phone.FIRE);
        until("map " + mapIndex, new Phone.Condition() {
            public boolean holds() {
                return Game.mapIndex == mapIndex && hero().getX() == 50 && hero().onGround;
            }
        });
        Phone.frames(10);
    }

    /** New game up to level 1-0 in play. */
    static void newGameToFirstLevel() {
        newGameToLevelChoice();
        startLevel(1);
    }

    /**
     * Walks right until the hero's x reaches x or he leaves the room; where a tile or an enemy
     * stops him he jumps. Gives up after maxSteps steps.
     */
    static void walkRightTo(int x, int maxSteps) {
        int map = Game.mapIndex;
        for (int i = 0; i < maxSteps && hero().getX() < x && Game.mapIndex == map; i++) {
            step(Phone.RIGHT, x - hero().getX());
        }
    }

    /** Walks left until the hero's x is at most x, as walkRightTo does. */
    static void walkLeftTo(int x, int maxSteps) {
        for (int i = 0; i < maxSteps && hero().getX() > x; i++) {
            step(Phone.LEFT, hero().getX() - x);
        }
    }

    private static void step(int key, int distance) {
        int before = hero().getX();
        Phone.hold(key, distance > 300 ? 20 : distance > 100 ? 8 : 2);
        if (hero().getX() == before && hero().onGround) {
            Phone.press(Phone.UP);
            Phone.hold(key, 8);
        }
    }

    /** Walks through the room's exit at its right end and waits for the next map. */
    static void leaveRoom() {
        final int map = Game.mapIndex;
        walkRightTo(2000, 150);
        until("the next room", new Phone.Condition() {
            public boolean holds() {
                return Game.mapIndex != map && hero().getX() == 50 && hero().onGround;
            }
        });
    }

    /** Runs r between two frames of the game loop: the loop holds while it runs. */
    static void betweenFrames(Runnable r) {
        Draw canvas = Phone.start();
        canvas.paused = true;
        Phone.frames(3);
        try {
            r.run();
        } finally {
            canvas.paused = false;
        }
    }

    /**
     * On to the last room of chapter 1's level, as the exits of the rooms before lead there (the
     * room change's state 3); the room is map mapIndex.
     */
    static void toLastRoom(final int level, final int mapIndex) {
        betweenFrames(new Runnable() {
            public void run() {
                scene().setStage(1, level, 2);
                scene().setState((byte) 3);
            }
        });
        until("the last room of level 1-" + level, new Phone.Condition() {
            public boolean holds() {
                return Game.mapIndex == mapIndex && hero().getX() == 50 && hero().onGround;
            }
        });
    }

    /**
     * Chapter 1's boss level, as the level choice starts it, with the aura (flag 14) the chapter's
     * story gives and a hero of 5000 HP, strong enough to last.
     */
    static void toBossLevel() {
        Flags.values[14] = 1;
        hero().setMaxHp(5000);
        hero().setHp(5000);
        betweenFrames(new Runnable() {
            public void run() {
                scene().setStage(1, 4, 0);
                scene().setState((byte) 1);
            }
        });
        until("the boss level", new Phone.Condition() {
            public boolean holds() {
                return Game.mapIndex == 13 && hero().getX() == 50;
            }
        });
    }

    /** Walks the hero at the boss until a hit takes his HP below hp. */
    static void walkIntoTheBoss(String what, Hero hero, int hp) {
        for (int i = 0; hero.getHp() >= hp; i++) {
            if (i == 200) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Sprite boss = (Sprite) Camp.get(scene(), "boss");
            if (boss == null) {
                Phone.frames(4);
            } else {
                Phone.hold(boss.getX() > hero.getX() ? Phone.RIGHT : Phone.LEFT, 4);
            }
        }
    }
}
