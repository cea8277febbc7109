package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import app.text.Phone;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Job 17: the more-games screen (126): three promo pages, each with its link (Tj1Url..Tj3Url of
 * the descriptor), opened through platformRequest. The last test ends the MIDlet.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MoreGamesTest {
    /** The page's link in the descriptor. */
    private static String link(int page) {
        String url = STA.instance.getAppProperty("Tj" + page + "Url");
        assertNotNull(url);
        return url;
    }

    private static String lastLink() {
        return Phone.links.get(Phone.links.size() - 1);
    }

    /**
     * Opened by the right soft key on the menu: the pages cycle both ways (right, down, 6, 8 and
     * left, up, 4, 2), confirm (fire, 5) opens the page's link and the game stays; back returns
     * to the menu.
     */
    @Test
    public void a_pagesCycleAndConfirmOpensThePagesLink() {
        Phone.toMenu();
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitForScreen(126);
        Phone.press(Phone.FIRE);
        assertEquals(link(1), lastLink());
        int[] keys = {Phone.RIGHT, '6', Phone.DOWN, '8', Phone.LEFT, '4', Phone.UP, '2'};
        int[] pages = {2, 3, 1, 2, 1, 3, 2, 1};
        for (int i = 0; i < keys.length; i++) {
            Phone.press(keys[i]);
            Phone.press(i % 2 == 0 ? '5' : Phone.FIRE);
            assertEquals(link(pages[i]), lastLink());
        }
        assertEquals(keys.length + 1, Phone.links.size());
        assertFalse(Phone.ended);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitForScreen(2);
    }

    /** Opened by the menu entry (8): confirm opens the page's link, then the MIDlet ends. */
    @Test
    public void b_fromTheMenuEntryTheLinkOpensAndTheGameEnds() {
        Phone.toMenu();
        Phone.openEntry(8);
        Phone.waitForScreen(126);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(link(2), lastLink());
        assertTrue(Phone.ended);
    }
}
