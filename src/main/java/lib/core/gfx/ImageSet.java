package lib.core.gfx;

import app.game.GameScreen;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * A numbered set of images and data entries. The images are frames of the sheet /name.png, placed
 * by the frame table /name.dat (u16 frame count, then per frame u16 x, y, width, height and s16
 * pivot x, y); data entry i is the file /name/i.dat. Frames are cut from the sheet when first
 * selected, and at most `kept` of them are held at once.
 */
public class ImageSet {

    /** The image left by the last select. */
    public Image image;
    private final String name;
    private final int kept;
    private final Image[] images;
    private short[] frames;
    private Image sheet;
    private int decoded;
    private int current;

    public ImageSet(String name, int entries, int kept) {
        this.name = name;
        this.kept = kept;
        this.images = new Image[entries];
    }

    /** Reads the frame table and the sheet; a set of data entries alone has neither. */
    public void load() {
        InputStream in = getClass().getResourceAsStream("/" + name + ".dat");
        if (in != null) {
            try {
                DataInputStream table = new DataInputStream(in);
                frames = new short[table.readUnsignedShort() * 6];
                for (int i = 0; i < frames.length; i++) {
                    frames[i] = table.readShort();
                }
                table.close();
                sheet = Image.createImage("/" + name + ".png");
            } catch (IOException e) {
                throw new RuntimeException(name + ": " + e);
            }
        }
    }

    /** Drops the sheet and the frames cut from it; the next select reads the sheet again. */
    public void release() {
        dropFrames();
        sheet = null;
        image = null;
    }

    /** Cuts every frame from the sheet now, so that drawing them later costs nothing extra. */
    public void prepare() {
        if (sheet == null) {
            load();
        }
        for (int i = 0; i < frames.length / 6; i++) {
            cut(i);
        }
    }

    /** Makes the last selected frame current again, reading it anew after a release. */
    public void show() {
        select(current);
    }

    /** Frame i, which also stays in `image`. */
    public Image select(int i) {
        current = i;
        return image = cut(i);
    }

    // Other names its callers use for select.
    public Image setFrame(int i) {
        return select(i);
    }

    public Image frame(int i) {
        return select(i);
    }

    public Image getImage(int i) {
        return select(i);
    }

    public Image selectFrame(int i) {
        return select(i);
    }

    /** Frame i recoloured with GameScreen.colorSchemes[palette]. */
    public void selectPalette(int i, byte palette) {
        selectTinted(i, palette, 100);
    }

    /**
     * Frame i recoloured with GameScreen.colorSchemes[palette] (-1 keeps its colours) and with
     * pct percent of its opacity.
     */
    public void selectTinted(int i, byte palette, int pct) {
        Image src = select(i);
        int w = src.getWidth();
        int h = src.getHeight();
        int[] rgb = new int[w * h];
        src.getRGB(rgb, 0, w, 0, 0, w, h);
        if (palette >= 0) {
            GameScreen.colorSchemes[palette].apply(rgb);
        }
        for (int p = 0; p < rgb.length; p++) {
            rgb[p] = (rgb[p] >>> 24) * pct / 100 << 24 | rgb[p] & 0xFFFFFF;
        }
        image = Image.createRGBImage(rgb, w, h, true);
    }

    /** Another name its callers use for selectTinted. */
    public void play(int i, byte palette, int pct) {
        selectTinted(i, palette, pct);
    }

    public int getFrameWidth(int i) {
        return table(i, 2);
    }

    public int getFrameHeight(int i) {
        return table(i, 3);
    }

    /** Pivot of frame i, from its top-left corner. */
    public int getPivotX(int i) {
        return table(i, 4);
    }

    public int getPivotY(int i) {
        return table(i, 5);
    }

    /** The data of entry i as a stream. */
    public DataInputStream getEntry(int i) throws IOException {
        return new DataInputStream(new ByteArrayInputStream(getBytes(i)));
    }

    /** The data of entry i. */
    public byte[] getBytes(int i) throws IOException {
        InputStream in = getClass().getResourceAsStream("/" + name + "/" + i + ".dat");
        if (in == null) {
            throw new IOException("no entry /" + name + "/" + i + ".dat");
        }
        return readAll(in);
    }

    /** Every byte left in `in`, which is closed after. */
    public static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        for (int n; (n = in.read(buf)) > 0;) {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    private Image cut(int i) {
        if (images[i] == null) {
            if (decoded == kept) {
                dropFrames();
            }
            if (sheet == null) {
                load();
            }
            images[i] = Image.createImage(sheet, table(i, 0), table(i, 1), table(i, 2), table(i, 3), 0);
            decoded++;
        }
        return images[i];
    }

    private void dropFrames() {
        for (int i = 0; i < images.length; i++) {
            images[i] = null;
        }
        decoded = 0;
    }

    private int table(int i, int field) {
        if (sheet == null) {
            load();
        }
        return frames[i * 6 + field];
    }
}
