package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.text.Draw;
import app.text.Phone;

import org.junit.Test;

/**
 * Job 6: the exit of level 1-0's last room ends in the result screen, whose confirm makes 1-1 the
 * newest level and saves; back in the camp, the gate opens 1-1 and it starts.
 */
public class LevelResultTest {
    @Test
    public void resultSavesAndTheGateOpensTheNextLevel() {
        Play.newGameToFirstLevel();
        Play.toLastRoom(0, 3);
        Play.walkRightTo(940, 100);
        // The win tune plays out (script 40), then the result screen takes the keys.
        Play.until("the win tune", new Phone.Condition() {
            public boolean holds() {
                return Play.game().subState == 7;
            }
        });
        Play.until("the result screen", new Phone.Condition() {
            public boolean holds() {
                return !Play.game().busy;
            }
        });
        assertTrue(Play.scene().isEmpty());
        Phone.press(Phone.FIRE);
        assertTrue("confirm waits for the result's animation", Play.scene().isEmpty());
        Phone.frames(30);
        Phone.press(Phone.FIRE);
        assertFalse("saved", Play.scene().isEmpty());
        // Slot 0 holds chapter 1, level 1 as the newest level.
        assertEquals(1, Draw.loadSaveValue(6721, 0));
        assertEquals(1, Draw.loadSaveValue(6769, 0));

        // The chapter choice's left soft key leads back to the camp, to its gate.
        for (int i = 0; i < 20 && !Play.game().busy; i++) {
            Phone.frames(5);
            Phone.press(Phone.SOFT_LEFT);
        }
        Play.until("the camp", new Phone.Condition() {
            public boolean holds() {
                return Game.mapIndex == 0 && Play.hero().getX() == 950 && !Play.game().busy;
            }
        });
        Play.walkRightTo(1012, 20);
        Phone.press(Phone.FIRE);
        Play.until("the gate question", new Phone.Condition() {
            public boolean holds() {
                return Play.dialog(11);
            }
        });
        Play.answerGate(true);
        Play.levelOpens(2400);
        Play.startLevel(4);
    }
}
