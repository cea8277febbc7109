package app.text;

import app.game.GameScreen;
import app.game.STA;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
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

    /** The links the MIDlet asked the phone to open (platformRequest), in order. */
    public static final List<String> links = new Vector<String>();
    /** Set when the MIDlet ends itself (notifyDestroyed). */
    public static volatile boolean ended;

    /**
     * Starts the MIDlet once, with the properties of game.jad, and waits until its canvas is
     * shown. From then on the phone notes the MIDlet's platformRequest and notifyDestroyed calls.
     * The record store is kept in memory, or with -Dphone.rms=file in files under user.home, where
     * a later run reads it again.
     */
    public static synchronized Draw start() {
        if (canvas == null) {
            System.setProperty("java.awt.headless", "true");
            Headless.main(new String[] {"--rms", System.getProperty("phone.rms", "memory"), "--appclassloader", "system", "--propertiesjad", "game.jad", "app.game.STA"});
            waitFor("the canvas", new Condition() {
                public boolean holds() {
                    return STA.instance != null && Display.getDisplay(STA.instance).getCurrent() instanceof Draw;
                }
            }, 30000);
            canvas = (Draw) Display.getDisplay(STA.instance).getCurrent();
            final MicroEmulator host = MIDletBridge.getMicroEmulator();
            MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(Phone.class.getClassLoader(),
                    new Class<?>[] {MicroEmulator.class}, new InvocationHandler() {
                        public Object invoke(Object self, Method m, Object[] a) throws Throwable {
                            if (m.getName().equals("platformRequest")) {
                                links.add((String) a[0]);
                            } else if (m.getName().equals("notifyDestroyed")) {
                                ended = true;
                            }
                            try {
                                return m.invoke(host, a);
                            } catch (InvocationTargetException e) {
                                throw e.getCause();
                            }
                        }
                    }));
        }
        return canvas;
    }

    /** Starts the MIDlet if it is not running, passes the splash with a key and waits for the main menu. */
    public static Draw toMenu() {
        start();
        if (GameScreen.screenState != 2) {
            waitForScreen(0);
            press(FIRE);
            waitForScreen(2);
        }
        return canvas;
    }

    /** Moves the main menu's selection to entry with up and down, then confirms it with fire. */
    public static void openEntry(int entry) {
        for (int n = 0; canvas.game.menu.selectedOption != entry; n++) {
            if (n == 9) {
                throw new AssertionError("menu entry " + entry + " not reached");
            }
            press(canvas.game.menu.selectedOption < entry ? DOWN : UP);
        }
        press(FIRE);
    }

    /** Waits until GameScreen shows the given screen (GameScreen.screenState). */
    public static void waitForScreen(final int screen) {
        waitFor("screen " + screen, new Condition() {
            public boolean holds() {
                return GameScreen.screenState == screen;
            }
        }, 60000);
    }

    /** Presses and releases a key across two frames, as a finger does. */
    public static void press(int key) {
        canvas.keyPressed(key);
        frames(2);
        canvas.keyReleased(key);
        frames(1);
    }

    /** Puts a finger on a key and leaves it there. */
    public static void keyDown(int key) {
        canvas.keyPressed(key);
    }

    /** Lifts the finger from a key. */
    public static void keyUp(int key) {
        canvas.keyReleased(key);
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

    /**
     * Waits until c holds, looking every 20 ms, at most millis / 20 times: a time the whole
     * machine stands still (a busy host) counts as one look, so it fails no test.
     */
    public static void waitFor(String what, Condition c, long millis) {
        for (long looks = millis / 20; !c.holds(); looks--) {
            if (looks == 0) {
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
