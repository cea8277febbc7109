package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.text.Phone;
import app.text.TestSound;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Job 19: the phone pauses the MIDlet (pauseApp) and resumes it (startApp), as on a call. The
 * last test leaves the menu for a new game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseResumeTest {
    private static GameScreen game;

    @BeforeClass
    public static void start() throws Exception {
        TestSound.install();
        game = Phone.toMenu().game;
    }

    /** True when the game runs frames: the menu's blink counter moves within a few of them. */
    private static boolean framesRun() {
        int first = GameScreen.animFrame;
        for (int i = 0; i < 8; i++) {
            Phone.frames(1);
            if (GameScreen.animFrame != first) {
                return true;
            }
        }
        return false;
    }

    /** The music stops and the game holds while paused; on resume both come back. */
    @Test
    public void a_musicStopsAndTheGameHoldsWhilePausedThenBothComeBack() {
        assertEquals(1, TestSound.music());
        assertTrue(framesRun());
        STA.instance.pauseApp();
        assertEquals(0, TestSound.music());
        // a frame under way when the phone paused may still end
        Phone.frames(1);
        assertFalse(framesRun());
        STA.instance.startApp();
        assertEquals(1, TestSound.music());
        assertTrue(framesRun());
    }

    /** A key held when the phone paused the game does not read as held after the resume. */
    @Test
    public void b_aKeyHeldAcrossThePauseIsLetGo() {
        Phone.keyDown(Phone.RIGHT);
        Phone.frames(2);
        assertTrue(game.isKeyDown(Phone.RIGHT));
        STA.instance.pauseApp();
        STA.instance.startApp();
        assertFalse(game.isKeyDown(Phone.RIGHT));
        Phone.keyUp(Phone.RIGHT);
    }

    /** In play the clock holds too: the time the phone held the game does not count as played. */
    @Test
    public void c_thePlayClockSkipsThePause() throws Exception {
        // a new game: its story runs on the play screen (6), and so does the clock
        Phone.openEntry(0);
        Phone.waitForScreen(6);
        STA.instance.pauseApp();
        Thread.sleep(3000);
        STA.instance.startApp();
        Phone.frames(3);
        Field seconds = GameScene.class.getDeclaredField("bonusC");
        seconds.setAccessible(true);
        assertTrue(seconds.getInt(game.scene) < 2);
    }
}
