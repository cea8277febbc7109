package app.game;

import static org.junit.Assert.assertEquals;

import app.text.Phone;

import org.junit.Test;

/**
 * Job 16: main menu entry 4 opens the service's community page (GameScreen.overlay.openCommunity),
 * entry 5 its ranking page (openRanking). While a page is up, GameScreen.paint hands it the whole
 * frame, so the menu takes no key, not even the back key that closes the page; then the menu
 * takes them again.
 */
public class CommunityRankingTest {
    /** The title of the page the game asked the service for. */
    private static Object page() {
        return Camp.get(GameScreen.overlay, "title");
    }

    @Test
    public void entry4OpensTheCommunityEntry5TheRankingAndTheMenuTakesNoKeyWhileAPageIsUp() {
        GameScreen game = Phone.toMenu().game;
        Phone.openEntry(4);
        assertEquals("entry 4 opens the community page", "\u793e\u533a", page());
        Phone.press(Phone.SOFT_RIGHT);
        Phone.openEntry(5);
        assertEquals("entry 5 opens the ranking page", "\u79ef\u5206\u699c\u5355", page());
        Phone.press(Phone.DOWN);
        assertEquals("the menu takes no key while the page is up", 5, game.menu.selectedOption);
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals("the back key closes the page and opens no more-games page", 2, GameScreen.screenState);
        Phone.press(Phone.UP);
        assertEquals("the menu takes keys again", 4, game.menu.selectedOption);
    }
}
