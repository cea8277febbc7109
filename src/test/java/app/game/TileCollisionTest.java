package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.text.Phone;

import engine.core.entity.Hero;

import org.junit.Test;

/**
 * The tiles of level 1-0's first room: the floor carries the hero and takes him back after a jump,
 * the map's left edge and the block at column 14 (x 336..359) stop him, a jump carries him over it.
 */
public class TileCollisionTest {
    @Test
    public void floorEdgeAndBlock() {
        Play.newGameToFirstLevel();
        final Hero hero = Play.hero();

        Phone.hold(Phone.LEFT, 15);
        assertTrue("the left edge", hero.getX() >= 0 && hero.getX() < 50);
        assertEquals(416, hero.getY());

        // The room's enemies are held, as a scripted scene holds them, so that tiles alone stop the hero.
        Play.betweenFrames(new Runnable() {
            public void run() {
                Play.scene().setAutoPlay(false);
            }
        });
        Play.walkRightTo(200, 20);
        Phone.hold(Phone.RIGHT, 30);
        assertEquals("stopped by the block", 325, hero.getX());
        assertTrue(hero.onGround);
        assertEquals(416, hero.getY());

        Phone.press(Phone.UP);
        Phone.hold(Phone.RIGHT, 8);
        Play.until("the landing", new Phone.Condition() {
            public boolean holds() {
                return hero.onGround;
            }
        });
        assertTrue("over the block", hero.getX() > 360);
        assertEquals("back on the floor", 416, hero.getY());
    }
}
