package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.text.Phone;

import engine.core.entity.Enemy;
import engine.core.entity.Hero;
import engine.core.entity.Sprite;
import engine.core.state.Flags;

import org.junit.Test;

/**
 * Job 5: the enemies of level 1-0 come at the hero and hurt him, a beaten one gives experience; the
 * boss of chapter 1 hurts him too and, beaten, wins the level: the result leads back to the camp.
 * The damage rule: a hit costs the attack above the defence, at least 1; a boss hit costs the
 * hero that much while he has the aura (flag 14), and all his HP without it. The third blow of the
 * third character throws an enemy up.
 */
public class EnemyBossTest {
    @Test
    public void enemiesAndTheBossFightBackByTheDamageRuleAndBeatenGiveTheirReward() {
        Play.newGameToFirstLevel();
        final Hero hero = Play.hero();
        final int defense = hero.getDefense();
        hero.setDefense(10000);
        final int full = hero.getHp();
        Play.walkRightTo(200, 20);
        Play.until("an enemy's hit", new Phone.Condition() {
            public boolean holds() {
                return hero.getHp() < full;
            }
        });
        assertEquals("a hit costs at least 1", full - 1, hero.getHp());
        for (int i = 0; i < 80 && hero.getExp() == 0; i++) {
            attack(i);
        }
        assertTrue("a beaten enemy gives experience", hero.getExp() > 0);
        throwUpWithTheThirdCharactersThirdBlow(hero);

        hero.setDefense(defense);
        Play.toBossLevel();
        Play.walkIntoTheBoss("the boss hurts the hero", hero, 5000);
        assertTrue("with the aura a boss hit leaves HP", hero.getHp() > 0);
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

        Play.toBossLevel();
        Flags.values[14] = 0;
        Play.walkIntoTheBoss("the boss's hit without the aura", Play.hero(), Play.hero().getHp());
        assertEquals("without the aura a boss hit takes all HP", 0, Play.hero().getHp());
    }

    /** Attack 13 of character 2 throws up a standing (stunned) enemy that is in its reach from the start. */
    private static void throwUpWithTheThirdCharactersThirdBlow(final Hero hero) {
        Play.until("the hero stands", () -> hero.onGround);
        Enemy near = null;
        for (Enemy e : (Enemy[]) Camp.get(Play.scene(), "enemies")) {
            if (e != null && e.isActive() && (near == null || Math.abs(e.getX() - hero.getX()) < Math.abs(near.getX() - hero.getX()))) {
                near = e;
            }
        }
        final Enemy enemy = near;
        final int ground = hero.getY();
        Play.betweenFrames(() -> {
            enemy.setPosition(hero.getX() + 20, ground);
            enemy.setState(6);
            hero.setFacing(2);
            hero.setCharacter(2);
            hero.setState(13);
        });
        Play.until("the enemy thrown up", () -> enemy.getY() < ground - 10);
        Play.until("the blow's end", () -> hero.getState() == 1);
        hero.setCharacter(0);
    }

    /** One attack; now and then the hero turns the other way. */
    private static void attack(int i) {
        if (i % 6 == 5) {
            Phone.press(i % 12 == 5 ? Phone.LEFT : Phone.RIGHT);
        }
        Phone.press(Phone.FIRE);
    }
}
