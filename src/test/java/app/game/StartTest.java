package app.game;

import static org.junit.Assert.assertEquals;

import app.text.Draw;
import app.text.Phone;

import org.junit.Test;

/** Job 1: the MIDlet shows the canvas, loads under the bar, the splash waits for a key, then the menu. */
public class StartTest {
    @Test
    public void loadsUnderTheBarThenTheSplashWaitsForAKeyThenTheMenuOpens() {
        Draw canvas = Phone.start();
        Phone.waitForScreen(0);
        assertEquals("the bar ran full over the loading steps", 100, canvas.game.menu.progressValue);
        Phone.frames(20);
        assertEquals("the splash waits", 0, GameScreen.screenState);
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(2);
    }
}
