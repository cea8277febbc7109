package game.core.data;

import lib.core.gfx.ImageSet;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

/** The frames and data entries of one bank, as the map layers read them. */
public class DataBank {

    /** The frame left by the last loadFrame. */
    public Image frameImage;
    private final ImageSet frames;

    public DataBank(ImageSet frames) {
        this.frames = frames;
    }

    public Image loadFrame(int frame) {
        return frameImage = frames.select(frame);
    }

    public int getFrameWidth(int frame) {
        return frames.getFrameWidth(frame);
    }

    public int getFrameHeight(int frame) {
        return frames.getFrameHeight(frame);
    }

    public DataInputStream openStream(int entry) throws IOException {
        return frames.getEntry(entry);
    }

    public void release() {
        frames.release();
        frameImage = null;
    }
}
