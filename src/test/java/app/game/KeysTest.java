package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import app.text.Phone;

import org.junit.Test;

/** The handset keys as the canvas (Draw) takes them and the game (GameScreen) reads them. */
public class KeysTest {
    /** Each key reads as down through GameScreen.isKeyDown while it is held, and only that key. */
    @Test
    public void eachHeldKeyReadsAsDownUntilItIsLetGo() {
        GameScreen game = Phone.toMenu().game;
        Phone.openEntry(7);
        Phone.waitForScreen(12);
        // About takes only the right soft key (-7, back), so it comes last.
        int[] keys = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '*', '#',
            Phone.SOFT_LEFT, Phone.FIRE, Phone.LEFT, Phone.RIGHT, Phone.UP, Phone.DOWN, Phone.SOFT_RIGHT};
        for (int i = 0; i < keys.length; i++) {
            Phone.keyDown(keys[i]);
            for (int j = 0; j < keys.length; j++) {
                assertEquals("key " + keys[j] + " while " + keys[i] + " is held", i == j, game.isKeyDown(keys[j]));
            }
            Phone.keyUp(keys[i]);
            assertFalse(game.isKeyDown(keys[i]));
        }
        Phone.waitForScreen(2);
    }

    /** A tap that starts and ends between two frames still counts once; a held key counts once. */
    @Test
    public void aTapBetweenFramesCountsAndAHeldKeyCountsOnce() {
        GameScreen game = Phone.toMenu().game;
        for (int n = 0; game.menu.selectedOption > 0; n++) {
            if (n == 9) {
                throw new AssertionError("the menu's first entry not reached");
            }
            Phone.press(Phone.UP);
        }
        Phone.keyDown(Phone.DOWN);
        Phone.keyUp(Phone.DOWN);
        Phone.frames(2);
        assertEquals(2, game.menu.selectedOption);
        Phone.hold(Phone.DOWN, 10);
        assertEquals(3, game.menu.selectedOption);
    }
}
