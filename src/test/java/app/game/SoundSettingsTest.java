package app.game;

import static org.junit.Assert.assertEquals;

import app.text.Draw;
import app.text.Phone;
import app.text.TestSound;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 12: the sound settings (menu entry 2): volume levels 0 (off), 30, 60, 90, kept across runs. */
public class SoundSettingsTest {
    private static GameScreen game;

    @BeforeClass
    public static void start() throws Exception {
        TestSound.install();
        game = Phone.toMenu().game;
    }

    /** Opens the settings from the main menu. */
    private static void openSettings() {
        Phone.openEntry(2);
        Phone.waitForScreen(11);
    }

    /** A restart: the volume starts at its default, and the game reads the kept one as it starts. */
    private static int volumeAfterARestart() {
        Draw.volume = 60;
        new SceneManager(game);
        return Draw.volume;
    }

    /** Right raises the volume, the music goes on at once at the new level, confirm keeps it. */
    @Test
    public void theChosenVolumeIsHeardAtOnceAndKeptAfterARestart() {
        openSettings();
        int louder = (Draw.volume + 30) % 120;
        Phone.press(Phone.RIGHT);
        assertEquals(louder, Draw.volume);
        assertEquals("the music restarted at the new level", 1, TestSound.music());
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(2);
        Phone.frames(2);
        assertEquals(louder, volumeAfterARestart());
    }

    /** The back key puts the volume back as the screen found it, and nothing new is kept. */
    @Test
    public void backRestoresTheVolume() {
        openSettings();
        int before = Draw.volume;
        Phone.press(Phone.LEFT);
        assertEquals((before + 90) % 120, Draw.volume);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitForScreen(2);
        assertEquals(before, Draw.volume);
        Phone.frames(2);
        assertEquals(before, volumeAfterARestart());
        assertEquals("the menu music plays", 1, TestSound.music());
    }

    /** The levels wrap: past the loudest comes off (0), and below off the loudest (6 and 4 keys). */
    @Test
    public void levelsWrapBetweenOffAndTheLoudest() {
        openSettings();
        for (int n = 0; Draw.volume != 90; n++) {
            if (n == 4) {
                throw new AssertionError("the loudest level not reached");
            }
            Phone.press('6');
        }
        Phone.press('6');
        assertEquals(0, Draw.volume);
        Phone.press('4');
        assertEquals(90, Draw.volume);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitForScreen(2);
    }
}
