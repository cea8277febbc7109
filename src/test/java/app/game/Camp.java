package app.game;

import app.text.Phone;

import engine.core.entity.Hero;

import java.lang.reflect.Field;

/**
 * Brings a test into play in the camp, through the main menu's new game as a player does, and
 * walks the hero there. The keepers stand on floor cells; their x is the middle of the cell.
 */
final class Camp {
    static final int FRUITS = 180, TRADER = 396, SKILLS = 444, POTIONS = 492, UPGRADE = 756, GATE = 1020;

    private Camp() {
    }

    /** From a fresh start without a save: new game, the story skipped, the welcome read, "stay" at the gate question. */
    static GameScreen newGame() {
        final GameScreen game = Phone.toMenu().game;
        Phone.openEntry(0);
        Phone.waitFor("the story", () -> game.busy && game.subState == 1, 60000);
        Phone.press(Phone.SOFT_RIGHT);
        waitForState(game, 1);
        for (int n = 0; game.subState != 3; n++) {
            if (n == 30) {
                throw new AssertionError("the camp's question did not come");
            }
            Phone.press(Phone.FIRE);
        }
        Play.answerGate(false);
        waitForPlay(game);
        return game;
    }

    /** The scene's state: 1 play, 2 loading, 4 pause menu, 5 chapters, 6 levels, 8 game over, 9 paid menu. */
    static int state(GameScreen game) {
        return (Integer) get(game.scene, "state");
    }

    static void waitForState(final GameScreen game, final int state) {
        Phone.waitFor("scene state " + state, () -> state(game) == state, 60000);
    }

    /** Waits until the hero is in play and no script or dialog holds the keys. */
    static void waitForPlay(final GameScreen game) {
        Phone.waitFor("play", () -> state(game) == 1 && !game.busy && !GameScene.isBusy(), 60000);
    }

    /** Walks the hero until he stands within the 24-px cell around x. */
    static void walkTo(GameScreen game, int x) {
        Hero hero = game.scene.getBoard();
        for (int n = 0; Math.abs(hero.getX() - x) > 10; n++) {
            if (n == 20) {
                throw new AssertionError("the hero did not reach x " + x + " (at " + hero.getX() + ")");
            }
            int key = hero.getX() < x ? Phone.RIGHT : Phone.LEFT;
            Phone.keyDown(key);
            Phone.waitFor("a step", () -> Math.abs(hero.getX() - x) <= 10 || (key == Phone.RIGHT) != (hero.getX() < x), 5000);
            Phone.keyUp(key);
            Phone.frames(3);
        }
    }

    /** Speaks to the keeper at x: walks there and presses confirm, then waits for the script to hold. */
    static void talkTo(GameScreen game, int x) {
        walkTo(game, x);
        Phone.press(Phone.FIRE);
        Phone.frames(3);
    }

    /** Talks to the keeper at x and waits until his panel (shop or upgrade) is up. */
    static void openPanel(GameScreen game, int keeper) {
        talkTo(game, keeper);
        Phone.waitFor("the keeper's panel", () -> game.menu.subMenuActive && !game.busy, 5000);
    }

    /** Pause menu: opens it with the left soft key and goes to tab 5 (the list), entry n. */
    static void pauseMenuEntry(GameScreen game, int entry) {
        Phone.press(Phone.SOFT_LEFT);
        waitForState(game, 4);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.FIRE);
        for (int i = 0; i < entry; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
    }

    /** A private field of the game, read as the program left it. */
    static Object get(Object o, String name) {
        try {
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
