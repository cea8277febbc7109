package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.text.Phone;

import engine.core.state.Flags;

import org.junit.Test;

/**
 * Job 14: the new game's story scrolls, the camp's speaker lines go on line by line, the gate
 * question's "no" keeps the hero in the camp, and the task giver's talk gives the first task and
 * shows it.
 */
public class StoryDialogTest {
    @Test
    public void storySpeakerLinesChoiceAndATalkInTheCamp() {
        Phone.toMenu();
        Phone.press(Phone.FIRE);
        Play.until("the story", new Phone.Condition() {
            public boolean holds() {
                return Play.game().subState == 1;
            }
        });
        assertTrue(Play.scene().canvas.getLine(0).length() > 0);
        Phone.press(Phone.SOFT_RIGHT);

        Play.until("the speaker lines", new Phone.Condition() {
            public boolean holds() {
                return Play.game().subState == 2 && !Play.scene().finished3;
            }
        });
        assertEquals(1, Play.scene().dialogLineCount);
        assertEquals(0, Play.scene().dialogLine);
        // Confirm first shows the whole line, then goes on to the next one, then closes.
        for (int i = 0; i < 10 && Play.scene().dialogLine == 0; i++) {
            Phone.press(Phone.FIRE);
        }
        assertEquals(1, Play.scene().dialogLine);
        for (int i = 0; i < 10 && Play.game().subState == 2; i++) {
            Phone.press(Phone.FIRE);
        }
        Play.until("the gate question", new Phone.Condition() {
            public boolean holds() {
                return Play.dialog(11);
            }
        });
        Play.answerGate(false);
        Play.until("the camp", new Phone.Condition() {
            public boolean holds() {
                return !Play.game().busy && !GameScene.active2;
            }
        });
        assertEquals("no", 1, Flags.values[1]);
        assertEquals(0, Game.mapIndex);

        // The task giver stands at x 840..863.
        Play.walkLeftTo(862, 20);
        assertTrue(Play.hero().getX() >= 840);
        assertEquals(0, Flags.values[44]);
        assertEquals("no task yet", -1, Play.scene().getRecords().getId());
        Phone.press(Phone.FIRE);
        Play.until("the task giver's lines", new Phone.Condition() {
            public boolean holds() {
                return Play.game().subState == 2 && Play.scene().dialogLineCount == 1;
            }
        });
        for (int i = 0; i < 20 && !Play.dialog(3); i++) {
            Phone.press(Phone.FIRE);
        }
        assertTrue("the task dialog", Play.dialog(3));
        assertEquals("the first task is given", 0, Play.scene().getRecords().getId());
        for (int i = 0; i < 20 && GameScene.active2; i++) {
            Phone.press(Phone.FIRE);
        }
        Play.until("the end of the talk", new Phone.Condition() {
            public boolean holds() {
                return !Play.game().busy;
            }
        });
        assertEquals("met", 1, Flags.values[44]);
    }
}
