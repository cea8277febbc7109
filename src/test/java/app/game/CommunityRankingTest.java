package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.text.Phone;

import org.junit.Test;

/**
 * Job 16: the community (menu entry 4) and ranking (entry 5) entries open the service's page
 * over the menu; with the stand-in it says the service is not there, and back brings the menu
 * back.
 */
public class CommunityRankingTest {
    /** While the page is up the menu takes no key; after back it takes them again. */
    @Test
    public void communityAndRankingOpenTheServicePageAndTheMenuComesBack() {
        GameScreen game = Phone.toMenu().game;
        for (int entry = 4; entry <= 5; entry++) {
            Phone.openEntry(entry);
            assertTrue(GameScreen.overlay.visible);
            Phone.press(Phone.DOWN);
            assertTrue(GameScreen.overlay.visible);
            assertEquals(entry, game.menu.selectedOption);
            Phone.press(Phone.SOFT_RIGHT);
            assertFalse(GameScreen.overlay.visible);
            assertEquals(2, GameScreen.screenState);
        }
        Phone.press(Phone.UP);
        assertEquals(4, game.menu.selectedOption);
    }
}
