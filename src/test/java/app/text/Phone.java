package app.text;

import app.game.STA;

import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

/**
 * Runs the MIDlet headless in MicroEmulator, as a phone does, and presses its keys. One game per
 * test JVM (surefire forks one JVM per test class).
 */
public final class Phone {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    public interface Condition {
        boolean holds();
    }

    private static Draw canvas;

    /** Starts the MIDlet once and waits until its canvas is shown. */
    public static synchronized Draw start() {
        if (canvas == null) {
            System.setProperty("java.awt.headless", "true");
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "app.game.STA"});
            waitFor("the canvas", new Condition() {
                public boolean holds() {
                    return STA.instance != null && Display.getDisplay(STA.instance).getCurrent() instanceof Draw;
                }
            }, 10000);
            canvas = (Draw) Display.getDisplay(STA.instance).getCurrent();
        }
        return canvas;
    }

    /** Presses and releases a key across two frames, as a finger does. */
    public static void press(int key) {
        canvas.keyPressed(key);
        frames(2);
        canvas.keyReleased(key);
        frames(1);
    }

    /** Holds a key down for n frames. */
    public static void hold(int key, int n) {
        canvas.keyPressed(key);
        frames(n);
        canvas.keyReleased(key);
        frames(1);
    }

    public static void frames(int n) {
        sleep(60L * n + 20);
    }

    public static void waitFor(String what, Condition c, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            sleep(20);
        }
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
