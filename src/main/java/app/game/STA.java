package app.game;

import app.text.Draw;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. It shows the canvas Draw, whose loop drives GameScreen.
 */
public class STA extends MIDlet {
    public static STA instance;
    public static String communityId;
    public static String communityKey;
    private Draw canvas;

    public STA() {
        instance = this;
    }

    protected void startApp() {
        if (canvas == null) {
            canvas = new Draw();
            Display.getDisplay(this).setCurrent(canvas);
            new Thread(canvas).start();
        } else if (canvas.paused) {
            canvas.game.resume();
            canvas.paused = false;
        }
    }

    /** The phone takes the screen: the music stops and play holds until startApp. */
    protected void pauseApp() {
        canvas.paused = true;
        canvas.game.pause();
    }

    /** The MIDlet ends: the canvas's loop stops. */
    protected void destroyApp(boolean unconditional) {
        canvas.running = false;
    }

    /**
     * Asks the phone to open url. When stay is false the MIDlet ends afterwards.
     */
    public static void openLink(String url, boolean stay) {
        try {
            instance.platformRequest(url);
        } catch (Exception e) {
        }
        if (!stay) {
            instance.destroyApp(true);
            instance.notifyDestroyed();
        }
    }
}
