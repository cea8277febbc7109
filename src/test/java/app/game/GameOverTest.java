package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.text.Phone;

import engine.core.entity.Hero;

import org.junit.Test;

/**
 * Job 7: a beaten hero gets the game-over screen and its revive offer (dialog 108; before the full
 * version the revive costs nothing); revived he stands where he last stood. Beaten again and
 * refusing, he is offered the last save (dialog 109), which opens the main menu's load screen.
 */
public class GameOverTest {
    @Test
    public void reviveThenFallAgainAndReloadTheSave() {
        Play.newGameToFirstLevel();
        final Hero hero = Play.hero();
        Play.walkRightTo(200, 20);
        fall(hero);
        answer(108, Phone.SOFT_LEFT);
        Play.until("the revive", new Phone.Condition() {
            public boolean holds() {
                return !GameScene.dialogOpen && hero.getState() == 1;
            }
        });
        // Refilled; an enemy beside him may already have struck again in the same frame.
        assertTrue("the revive refills his HP", hero.getHp() > hero.getMaxHp() - 10);
        assertTrue(hero.onGround);
        assertEquals(416, hero.getY());

        fall(hero);
        answer(108, Phone.SOFT_RIGHT);
        Play.until("the reload offer", new Phone.Condition() {
            public boolean holds() {
                return Play.dialog(109);
            }
        });
        answer(109, Phone.SOFT_LEFT);
        Play.until("the load screen over the main menu", new Phone.Condition() {
            public boolean holds() {
                return GameScreen.screenState == 2 && Play.game().subState == 5;
            }
        });
    }

    /** One hit from falling, the hero meets an enemy; confirm on the game-over screen opens 108. */
    private static void fall(Hero hero) {
        hero.setHp(1);
        for (int i = 0; i < 100 && !Play.dialog(108); i++) {
            Phone.frames(5);
            if (hero.getHp() > 0) {
                Phone.hold(i % 10 < 5 ? Phone.RIGHT : Phone.LEFT, 2);
            } else {
                Phone.press(Phone.FIRE);
            }
        }
        assertTrue("the revive offer", Play.dialog(108));
    }

    /** Presses a soft key on dialog id until it closes (keys wait for its text). */
    private static void answer(int id, int key) {
        for (int i = 0; i < 20 && Play.dialog(id); i++) {
            Phone.frames(5);
            Phone.press(key);
        }
    }
}
