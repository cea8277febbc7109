package app.game;

import app.text.Draw;

/**
 * Follows GameScreen's screen changes. The sound settings live here: the volume chosen on the
 * sound-settings screen (11) is kept in the record store "sound" (one byte, 0..100) and read back
 * when the game starts, so it holds across runs of the MIDlet.
 */
public final class SceneManager {
    private static final String STORE = "sound";
    private static final int SOUND_SETTINGS = 11;

    /** The volume as the settings screen found it. */
    private int enteredVolume;
    /** Set when the settings screen was left with another volume that is not yet written. */
    private boolean volumeChanged;

    public SceneManager(GameScreen host) {
        byte[] b = Draw.loadStore(STORE);
        if (b != null) {
            Draw.volume = b[0];
        }
        enteredVolume = Draw.volume;
    }

    /** Runs before the screen left (GameScreen.previousState) is torn down. */
    public void onLeave() {
        if (GameScreen.previousState == SOUND_SETTINGS && Draw.volume != enteredVolume) {
            volumeChanged = true;
        }
    }

    /** Runs after the screen entered (GameScreen.screenState) is set up. */
    public void onEnter() {
        if (GameScreen.screenState == SOUND_SETTINGS) {
            enteredVolume = Draw.volume;
        }
    }

    /**
     * Runs after each frame of the screen. A changed volume is written here, once the first frame
     * of the next screen is drawn, so the slow record-store write does not hold up the change.
     */
    public void onFrame() {
        if (!volumeChanged) {
            return;
        }
        volumeChanged = false;
        Draw.saveStore(STORE, new byte[] {(byte) Draw.volume});
    }
}
