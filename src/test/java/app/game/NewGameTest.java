package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.text.Phone;

import engine.core.state.Flags;

import org.junit.Test;

/**
 * Job 3: "new game" runs the story, the camp's speaker lines and the gate question; yes opens the
 * level choice, where a locked level stays shut and the open one starts.
 */
public class NewGameTest {
    @Test
    public void storyThenLevelChoiceThenTheFirstLevelStarts() {
        Play.newGameToGateQuestion();
        // The camp is loaded under the story: the hero stands on its floor.
        assertEquals(0, Game.mapIndex);
        assertTrue(Play.hero().onGround);
        assertEquals(296, Play.hero().getY());
        Play.answerGate(true);
        Play.levelOpens(1200);
        assertEquals(1, Flags.values[22]);

        // Level 1-1 is still locked: choosing it starts nothing.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.frames(15);
        assertEquals(0, Game.mapIndex);
        assertEquals(950, Play.hero().getX());

        Phone.press(Phone.UP);
        Play.startLevel(1);
        assertFalse(Play.scene().isIdle());
        assertEquals(416, Play.hero().getY());
    }
}
