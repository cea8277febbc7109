package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.text.Phone;

import engine.core.entity.Hero;
import engine.core.entity.Sprite;

import org.junit.Test;

/**
 * Job 5: the enemies of level 1-0 come at the hero and hurt him, a beaten one gives experience; the
 * boss of chapter 1 hurts him too and, beaten, wins the level: the result leads back to the camp.
 */
public class EnemyBossTest {
    @Test
    public void enemiesAndTheBossFightBackAndBeatenGiveTheirReward() {
        Play.newGameToFirstLevel();
        final Hero hero = Play.hero();
        final int full = hero.getHp();
        Play.walkRightTo(200, 20);
        Play.until("an enemy's hit", new Phone.Condition() {
            public boolean holds() {
                return hero.getHp() < full;
            }
        });
        for (int i = 0; i < 80 && hero.getExp() == 0; i++) {
            attack(i);
        }
        assertTrue("a beaten enemy gives experience", hero.getExp() > 0);

        Play.toBossLevel();
        Play.walkIntoTheBoss("the boss hurts the hero", hero, 5000);
        hero.setAttack(200);
        int level = hero.getLevel();
        for (int i = 0; i < 400 && hero.getLevel() == level; i++) {
            Sprite boss = (Sprite) Camp.get(Play.scene(), "boss");
            if (boss != null) {
                int key = boss.getX() > hero.getX() ? Phone.RIGHT : Phone.LEFT;
                if (Math.abs(boss.getX() - hero.getX()) > 40 || hero.getFacing() != (key == Phone.RIGHT ? 2 : 1)) {
                    Phone.hold(key, 2);
                }
            }
            Phone.press(Phone.FIRE);
        }
        assertTrue("the boss's experience", hero.getLevel() > level);
        for (int i = 0; i < 40 && Game.mapIndex != 0; i++) {
            Phone.frames(10);
            Phone.press(Phone.FIRE);
        }
        assertEquals("won, the result leads back to the camp", 0, Game.mapIndex);
        assertFalse("the result saved the game", Play.scene().isEmpty());
    }

    /** One attack; now and then the hero turns the other way. */
    private static void attack(int i) {
        if (i % 6 == 5) {
            Phone.press(i % 12 == 5 ? Phone.LEFT : Phone.RIGHT);
        }
        Phone.press(Phone.FIRE);
    }
}
