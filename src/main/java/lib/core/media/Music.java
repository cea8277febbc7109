package lib.core.media;

import app.text.Draw;
import lib.core.gfx.ImageSet;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * One sound: the tone /name.wav, an 8-bit mono PCM WAV file with a 44-byte header. Its samples
 * are scaled by Draw.volume (0..100) when it is opened, so the level takes effect on handsets
 * and hosts that give the player no VolumeControl.
 */
public class Music {
    /** The length of the WAV header that precedes the samples. */
    private static final int HEADER = 44;

    /** Realized and prefetched by open(), not started. */
    public Player player;
    private String name;

    public Music(String name) {
        this.name = name;
    }

    /**
     * Reads the file, scales it to the volume and builds the player. False when the file is
     * missing or the platform has no player or sound device for it.
     */
    public boolean open() {
        try {
            InputStream in = getClass().getResourceAsStream("/" + name + ".wav");
            if (in == null) {
                return false;
            }
            byte[] data = ImageSet.readAll(in);
            // Unsigned 8-bit samples swing around 128.
            for (int i = HEADER; i < data.length; i++) {
                data[i] = (byte) (128 + ((data[i] & 0xFF) - 128) * Draw.volume / 100);
            }
            player = Manager.createPlayer(new ByteArrayInputStream(data), "audio/x-wav");
            if (player == null) {
                return false;
            }
            player.realize();
            player.prefetch();
            return true;
        } catch (Exception e) {
            // A host without a sound device refuses the line; the game goes on silent.
            player = null;
            return false;
        }
    }

    /** Plays the sound once from where it stands. */
    public void play() throws MediaException {
        player.start();
    }

    /** Stops the sound; a player that cannot stop is left as it is. */
    public void stop() {
        try {
            player.stop();
        } catch (Exception e) {
        }
    }

    public void close() {
        player.close();
    }
}
