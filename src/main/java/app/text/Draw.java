package app.text;

import app.game.GameScreen;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

/**
 * The game canvas: the screen buffer, the key state, drawing and number helpers, and the save
 * record that all screens share.
 */
public class Draw extends Canvas implements Runnable {
    /** 0x0FFFFFFF stands for "no key". */
    public static final int NO_KEY = 268435455;

    private static Image buffer = Image.createImage(240, 320);
    public static Graphics graphics = buffer.getGraphics();
    public static Graphics screen = graphics;
    public static Font font = Font.getFont(0, 0, 0);
    public static int fontHeight = font.getHeight();
    public static int lineHeight = fontHeight + 2;
    public static int unit = lineHeight;

    public static int keyCode = NO_KEY;
    public static int pressedKey = NO_KEY;
    public static int releasedKey = NO_KEY;
    public static int heldKey = NO_KEY;
    public static int lastKey = NO_KEY;
    public static int keyState;
    public static int holdTicks;

    public static int soundEnabled = 1;
    public static int volume = 60;

    /** The frame time in milliseconds. */
    private static final int FRAME = 60;

    private static Random rand = new Random();
    private static short[] sines;

    private static final String STORE = "save";
    private static byte[] record;

    public final GameScreen game;
    /** Set while the MIDlet is paused: the loop holds. */
    public boolean paused;
    /** Cleared when the MIDlet ends: the loop stops. */
    public boolean running = true;

    public Draw() {
        setFullScreenMode(true);
        game = new GameScreen(this);
    }

    /**
     * Runs the loading steps under the loading bar, then one GameScreen frame every FRAME ms.
     * drawLoading adds 5 to the bar per call, and each time the bar passes the next step (a
     * multiple of 10) that step is loaded. Steps 0 and 10 come first: the bar is drawn with what
     * they load.
     */
    public void run() {
        try {
            game.enterState(0);
            game.enterState(10);
            for (int step = 20; step < 120; step += 10) {
                while (game.menu.progressValue < Math.min(step, 100)) {
                    game.menu.drawLoading(graphics, step);
                    show(System.currentTimeMillis());
                }
                game.enterState(step);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The title flash comes first; it leads through the cover to the splash and the menu.
        GameScreen.requestState(14);
        while (running) {
            long start = System.currentTimeMillis();
            if (!paused) {
                beginFrame();
                game.applyPendingState();
                game.paint(graphics);
                endFrame();
            }
            // Once the MIDlet has ended, the phone shows nothing more.
            if (running) {
                show(start);
            }
        }
    }

    /** Puts the buffer on the screen and waits out the rest of the frame. */
    private void show(long start) {
        repaint();
        serviceRepaints();
        long rest = FRAME - (System.currentTimeMillis() - start);
        try {
            Thread.sleep(rest > 0 ? rest : 1);
        } catch (InterruptedException e) {
        }
    }

    protected void paint(Graphics g) {
        g.drawImage(buffer, 0, 0, 20);
    }

    /** A press or release waits here for the next frame, so none is lost mid-frame. */
    private static int nextPress = NO_KEY;
    private static int nextRelease = NO_KEY;

    protected void keyPressed(int key) {
        nextPress = heldKey = key;
        holdTicks = 0;
        keyState |= 1 << keyBit(key);
    }

    protected void keyReleased(int key) {
        nextRelease = key;
        if (heldKey == key) {
            heldKey = NO_KEY;
        }
        keyState &= ~(1 << keyBit(key));
    }

    /** The bit of a key in keyState, as GameScreen.keyToCode numbers them. */
    private static int keyBit(int key) {
        if (key >= 48 && key <= 57) {
            return key - 48;
        }
        switch (key) {
            case 42: return 10;
            case 35: return 11;
            case -6: return 12;
            case -7: return 13;
            case -5: return 14;
            case -3: return 15;
            case -4: return 16;
            case -1: return 17;
            case -2: return 18;
        }
        return 19;
    }

    /** Starts a frame with the press and release that came since the last one. */
    static void beginFrame() {
        keyCode = pressedKey = nextPress;
        releasedKey = nextRelease;
        nextPress = nextRelease = NO_KEY;
    }

    /** Ends a frame: this frame's press and release are used up, a held key counts on. */
    static void endFrame() {
        if (keyCode != NO_KEY) {
            lastKey = keyCode;
        }
        keyCode = pressedKey = releasedKey = NO_KEY;
        if (heldKey != NO_KEY) {
            holdTicks++;
        }
    }

    /** Forgets every key, pressed or held. */
    public static void reset() {
        keyCode = pressedKey = releasedKey = heldKey = lastKey = nextPress = nextRelease = NO_KEY;
        keyState = 0;
        holdTicks = 0;
    }

    public static void setSound(boolean on) {
        soundEnabled = on ? 1 : 0;
    }

    /** Fills the whole screen with rgb. */
    public static void setBackground(int rgb) {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(rgb);
        graphics.fillRect(0, 0, 240, 320);
    }

    public static void setClearColor(int rgb) {
        setBackground(rgb);
    }

    public static void begin(int rgb) {
        setBackground(rgb);
    }

    // ---- numbers

    /** 0 .. n-1. */
    public static int random(int n) {
        return n <= 0 ? 0 : (rand.nextInt() & 0x7FFFFFFF) % n;
    }

    /** lo .. hi, both included. */
    public static int random(int lo, int hi) {
        return lo + random(hi - lo + 1);
    }

    public static int randomInt() {
        return rand.nextInt() & 0x7FFFFFFF;
    }

    public static int roll(int n) {
        return random(n);
    }

    /** Reads the sine table: 360 shorts, sin(degree) * 1000. */
    public static void load(DataInputStream in) throws IOException {
        sines = new short[360];
        for (int i = 0; i < 360; i++) {
            sines[i] = in.readShort();
        }
        in.close();
    }

    /** Any angle in degrees to its index 0..359. */
    public static int angleIndex(int degrees) {
        return (degrees % 360 + 360) % 360;
    }

    public static int sinTable(int index) {
        return sines[index];
    }

    public static int cosTable(int index) {
        return sines[(index + 90) % 360];
    }

    public static int next(int i, int n, boolean wrap) {
        return i + 1 < n ? i + 1 : (wrap ? 0 : n - 1);
    }

    public static int nextIndex(int i, int n, boolean wrap) {
        return next(i, n, wrap);
    }

    public static int previous(int i, int n, boolean wrap) {
        return i > 0 ? i - 1 : (wrap ? n - 1 : 0);
    }

    public static int prevIndex(int i, int n, boolean wrap) {
        return previous(i, n, wrap);
    }

    // ---- drawing on the screen buffer

    /** Draws the w x h cell of img at (srcX, srcY) with its top-left corner at (x, y). */
    public static void drawRegion(Image img, int x, int y, int srcX, int srcY, int w, int h) {
        graphics.drawRegion(img, srcX, srcY, w, h, 0, x, y, 20);
    }

    public static void draw(Image img, int x, int y, int srcX, int srcY, int w, int h) {
        drawRegion(img, x, y, srcX, srcY, w, h);
    }

    /** Draws img turned by a Sprite.TRANS_* transform, placed by anchor. */
    public static void drawTransformed(Image img, int x, int y, int anchor, int transform) {
        graphics.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
    }

    public static void draw(Image img, int x, int y, int anchor, int transform) {
        drawTransformed(img, x, y, anchor, transform);
    }

    public static void drawSprite(Image img, int x, int y, int anchor, int transform) {
        drawTransformed(img, x, y, anchor, transform);
    }

    public static void drawImageAt(Image img, int x, int y, int anchor, int transform) {
        drawTransformed(img, x, y, anchor, transform);
    }

    public static void drawMirrored(Image img, int x, int y, int anchor) {
        drawTransformed(img, x, y, anchor, Sprite.TRANS_MIRROR);
    }

    public static void drawAt(Image img, int x, int y, int anchor) {
        drawMirrored(img, x, y, anchor);
    }

    public static void drawFlipped(Image img, int x, int y, int anchor) {
        drawTransformed(img, x, y, anchor, Sprite.TRANS_MIRROR_ROT180);
    }

    /** A map tile at (x, y), top-left, with the transform code of its tile word. */
    public static void drawFrame(Image img, int x, int y, int transform) {
        drawTransformed(img, x, y, 20, transform);
    }

    // ---- the save record: key = (byteOffset << 4) | bytesPerEntry, entry at offset + index * size

    private static byte[] record() {
        if (record == null) {
            record = new byte[1775];
            byte[] b = loadStore(STORE);
            if (b != null) {
                System.arraycopy(b, 0, record, 0, Math.min(b.length, record.length));
            }
        }
        return record;
    }

    /** Record 1 of the record store `name`; null when it has none or cannot be read. */
    public static byte[] loadStore(String name) {
        byte[] b = null;
        try {
            RecordStore rs = RecordStore.openRecordStore(name, true);
            if (rs.getNumRecords() > 0) {
                b = rs.getRecord(1);
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return b;
    }

    /** Writes b as record 1 of the record store `name`, creating it the first time. */
    public static void saveStore(String name, byte[] b) {
        try {
            RecordStore rs = RecordStore.openRecordStore(name, true);
            if (rs.getNumRecords() > 0) {
                rs.setRecord(1, b, 0, b.length);
            } else {
                rs.addRecord(b, 0, b.length);
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** The value stored under key at index; one-byte values come back signed. */
    public static int read(int key, int index) {
        byte[] b = record();
        int size = key & 15;
        int at = (key >> 4) + index * size;
        int v = b[at];
        for (int i = 1; i < size; i++) {
            v = v << 8 | b[at + i] & 0xFF;
        }
        return v;
    }

    public static int readRecord(int key, int index) {
        return read(key, index);
    }

    public static int loadSaveValue(int key, int index) {
        return read(key, index);
    }

    public static int readValue(int key, int index) {
        return read(key, index);
    }

    public static int loadValue(int key, int index) {
        return read(key, index);
    }

    public static void writeRecord(int value, int key, int index) {
        byte[] b = record();
        int size = key & 15;
        int at = (key >> 4) + index * size;
        for (int i = size - 1; i >= 0; i--) {
            b[at + i] = (byte) value;
            value >>= 8;
        }
    }

    public static void storeValue(int value, int key, int index) {
        writeRecord(value, key, index);
    }

    public static void saveScore(int value, int key, int index) {
        writeRecord(value, key, index);
    }

    public static void saveRecord(int value, int key, int index) {
        writeRecord(value, key, index);
    }

    /** Writes the save record to the record store, creating it the first time. */
    public static void flush() {
        saveStore(STORE, record());
    }

    public static void flushRecords() {
        flush();
    }

    public static void commit() {
        flush();
    }
}
