package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.text.Phone;

import engine.core.entity.Hero;
import engine.core.state.Flags;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Job 14: the new game's story scrolls, the camp's speaker lines go on line by line, the gate
 * question's "no" keeps the hero in the camp, and the task giver's talk gives the first task and
 * shows it. Then chapter 1's story character holds the hero before it until it has spoken.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StoryDialogTest {
    @Test
    public void a_storySpeakerLinesChoiceAndATalkInTheCamp() {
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
                return Play.game().subState == 2 && !Play.scene().holdingLoadScreen;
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
                return !Play.game().busy && !GameScene.dialogOpen;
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
        for (int i = 0; i < 20 && GameScene.dialogOpen; i++) {
            Phone.press(Phone.FIRE);
        }
        Play.until("the end of the talk", new Phone.Condition() {
            public boolean holds() {
                return !Play.game().busy;
            }
        });
        assertEquals("met", 1, Flags.values[44]);
    }

    /** The character stands at x 670 in level 1-3's last room; the hero stops 80 px before it. */
    @Test
    public void b_aStoryCharacterHoldsTheHeroUntilItHasSpoken() {
        final Hero hero = Play.hero();
        hero.setMaxHp(5000);
        hero.setHp(5000);
        Play.toLastRoom(3, 12);
        int farthest = 0;
        for (int i = 0; i < 60 && !Play.game().busy; i++) {
            Phone.keyDown(Phone.RIGHT);
            Phone.press(Phone.UP);
            Phone.frames(6);
            farthest = Math.max(farthest, hero.getX());
        }
        Phone.keyUp(Phone.RIGHT);
        assertTrue("the character speaks", Play.game().busy);
        assertTrue("held at " + farthest, farthest <= 590 && farthest > 550);
        for (int i = 0; i < 20 && Play.game().busy; i++) {
            Phone.press(Phone.FIRE);
        }
        assertEquals("spoken", 2, Flags.values[108]);
        Play.walkRightTo(700, 40);
        assertTrue("then the hero passes", hero.getX() >= 700);
    }
}
