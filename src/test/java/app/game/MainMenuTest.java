package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.text.Phone;

import org.junit.Test;

/**
 * Job 2: the main menu's nine entries (0 continue or new game, 1 new game or continue, 2 sound,
 * 3 exit, 4 community, 5 ranking, 6 help, 7 about, 8 more games). "Continue" with a save is
 * ContinueTest's.
 */
public class MainMenuTest {
    /** Up and down over the nine entries, with the arrows and with 8 / 2; entry 1 is skipped. */
    @Test
    public void b_movesOverTheNineEntriesSkippingContinueWithoutASaveThenEntry0StartsAGame() {
        GameScreen game = Phone.toMenu().game;
        assertTrue(game.scene.isEmpty());
        assertEquals(0, game.menu.selectedOption);
        int[] down = {2, 3, 4, 5, 6, 7, 8, 8};
        for (int i = 0; i < down.length; i++) {
            Phone.press(i % 2 == 0 ? Phone.DOWN : '8');
            assertEquals(down[i], game.menu.selectedOption);
        }
        assertEquals("the list shows its last six rows", 3, game.menu.firstVisibleRow);
        int[] up = {7, 6, 5, 4, 3, 2, 0, 0};
        for (int i = 0; i < up.length; i++) {
            Phone.press(i % 2 == 0 ? Phone.UP : '2');
            assertEquals(up[i], game.menu.selectedOption);
        }
        assertEquals(0, game.menu.firstVisibleRow);
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(6);
        assertTrue("the new game's story runs", game.busy);
    }
}
