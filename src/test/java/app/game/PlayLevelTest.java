package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.text.Phone;

import engine.core.entity.Hero;

import org.junit.Test;

/**
 * Job 4: in level 1-0 the hero walks with the view following, jumps, attacks, uses a skill, picks
 * up the room's item and leaves through the exit into the next room.
 */
public class PlayLevelTest {
    @Test
    public void walkJumpAttackSkillPickUpAndExit() {
        Play.newGameToFirstLevel();
        final Hero hero = Play.hero();

        Phone.hold(Phone.RIGHT, 25);
        assertTrue(hero.getX() > 150);
        assertTrue("the view follows", Game.viewLeft > 0 && Game.viewLeft < hero.getX());

        Phone.press(Phone.UP);
        assertTrue("in the air", hero.getY() < 416);
        Play.until("the landing", new Phone.Condition() {
            public boolean holds() {
                return hero.onGround && hero.getY() == 416;
            }
        });

        Phone.press(Phone.FIRE);
        Play.until("an attack", new Phone.Condition() {
            public boolean holds() {
                return hero.getState() >= 11 && hero.getState() <= 15;
            }
        });
        Play.until("the attack's end", new Phone.Condition() {
            public boolean holds() {
                return hero.getState() == 1;
            }
        });

        // The element upgrade of the camp teaches the level-2 skill, on key 9 for 20 power.
        hero.raiseElementLevel(0, 1);
        int power = hero.getEnergy();
        Phone.press(57);
        assertEquals(power - 20, hero.getEnergy());
        assertEquals(6, hero.getState());

        assertEquals(0, hero.getItemCount(17));
        Play.walkRightTo(760, 100);
        assertEquals("the room's item is picked up", 1, hero.getItemCount(17));

        Play.leaveRoom();
        assertEquals(2, Game.mapIndex);
    }
}
