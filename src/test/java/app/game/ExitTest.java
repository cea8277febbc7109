package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.text.Phone;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Job 18: exit (menu entry 3) asks first; the left soft key opens the game-center link of the
 * descriptor and ends the MIDlet, and with it the game's loop. The last test ends it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ExitTest {
    private static GameScreen openConfirmPage() {
        GameScreen game = Phone.toMenu().game;
        Phone.openEntry(3);
        return game;
    }

    /** Whether the canvas's loop (Draw.run) still turns on some thread. */
    private static boolean loopRuns() {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement e : stack) {
                if (e.getClassName().equals("app.text.Draw") && e.getMethodName().equals("run")) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The page takes only the soft keys: fire and down do nothing, the right soft key closes it. */
    @Test
    public void a_firstTheConfirmPageTakesOnlyTheSoftKeys() {
        GameScreen game = openConfirmPage();
        Phone.press(Phone.FIRE);
        Phone.press(Phone.DOWN);
        assertEquals(2, GameScreen.screenState);
        assertEquals(3, game.menu.selectedOption);
        assertTrue(Phone.links.isEmpty());
        Phone.press(Phone.SOFT_RIGHT);
        Phone.press(Phone.DOWN);
        assertEquals("the menu is back", 4, game.menu.selectedOption);
        assertFalse(Phone.ended);
    }

    @Test
    public void b_leftSoftKeyOpensTheGameCenterAndEndsTheMIDlet() {
        openConfirmPage();
        assertTrue(loopRuns());
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(1, Phone.links.size());
        assertEquals(STA.instance.getAppProperty("GameCenterUrl"), Phone.links.get(0));
        assertTrue(Phone.ended);
        Phone.waitFor("the loop to end", () -> !loopRuns(), 2000);
    }
}
