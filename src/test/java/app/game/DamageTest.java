package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.text.Phone;

import engine.core.entity.Hero;
import engine.core.state.Flags;

import org.junit.Test;

/**
 * The damage rule: a hit costs the attack above the defence, at least 1; a boss hit costs the
 * hero that much while he has the aura (flag 14), and all his HP without it.
 */
public class DamageTest {
    @Test
    public void leastOneAndTheBossWithAndWithoutTheAura() {
        Play.newGameToFirstLevel();
        final Hero hero = Play.hero();
        hero.setDefense(10000);
        final int full = hero.getHp();
        Play.walkRightTo(200, 20);
        Play.until("an enemy's hit", new Phone.Condition() {
            public boolean holds() {
                return hero.getHp() < full;
            }
        });
        assertEquals("a hit costs at least 1", full - 1, hero.getHp());

        hero.setDefense(0);
        Play.toBossLevel();
        Play.walkIntoTheBoss("the boss's hit", hero, 5000);
        assertTrue("with the aura a boss hit leaves HP", hero.getHp() > 0);

        Flags.values[14] = 0;
        Play.walkIntoTheBoss("the next boss hit", hero, hero.getHp());
        assertEquals("without the aura a boss hit takes all HP", 0, hero.getHp());
    }
}
