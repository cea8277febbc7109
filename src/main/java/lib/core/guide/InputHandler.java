package lib.core.guide;

import app.game.GameScene;
import app.game.GameScreen;
import engine.core.state.Flags;
import lib.core.gfx.ImageSet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Runs the scripted sequence of a mode: GameScreen.startEvent(mode) starts it, and while the
 * screen is busy GameScreen calls start() every frame. The scripts are the plain UTF-8 text of
 * entry 12 of the "raw" set, one command a line:
 *
 * <pre>
 * # a comment; blank lines are skipped
 * &#64;42              the script of startEvent(42), up to the next &#64; line (several &#64; lines
 *                  in a row share one script)
 * :name            a label
 * goGame           a command method of GameScreen (or its static setGameSize) by its name,
 * startScene 0 0 0 with its int arguments (booleans are 0 or 1)
 * set 22 1         Flags.values[22] = 1
 * if 5 &gt; 0 name    go on at :name when Flags.values[5] &gt; 0 (compare with = != &lt; &gt;)
 * goto name
 * line TEXT        a line of the story that the next goStory scrolls up
 * say TAG TEXT     a dialog line and its 7-character speaker tag; the lines said so far are the
 *                  dialog that the next goSettings shows one by one, or that goScene quotes
 *                  (its dialog box shows the last one)
 * setBlock 0       gives the hero task 0 (GameScene.setBlock)
 * </pre>
 *
 * A command method that opens a sub-state stops the runner; the sub-state ends with
 * GameScreen.resetSub(), whose reset() lets start() go on with the next line. The end of a
 * script ends the busy state.
 */
public class InputHandler {
    /** The entry of the "raw" set that holds the scripts. */
    private static final int SCRIPTS = 12;

    private GameScreen host;
    /** Mode (Integer) to its script (Vector of lines). */
    private Hashtable scripts = new Hashtable();
    private int mode;
    private String[] lines;
    private int pc;
    private boolean waiting;
    private Vector story = new Vector();
    private Vector dialog = new Vector();

    public InputHandler(GameScreen host, ImageSet data) throws IOException {
        this.host = host;
        String text = new String(data.getBytes(SCRIPTS), "UTF-8");
        Vector body = null;
        int start = 0;
        while (start < text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            String line = text.substring(start, end).trim();
            start = end + 1;
            if (line.length() == 0 || line.charAt(0) == '#') {
                continue;
            }
            if (line.charAt(0) == '@') {
                if (body == null || body.size() > 0) {
                    body = new Vector();
                }
                scripts.put(new Integer(Integer.parseInt(line.substring(1).trim())), body);
            } else if (body != null) {
                body.addElement(line);
            }
        }
    }

    /** Names the current mode without running it. */
    public void setMode(int mode) {
        this.mode = mode;
    }

    public int getMode() {
        return mode;
    }

    /** Makes mode current and puts its script at the first line. */
    public void select(int mode) {
        this.mode = mode;
        Vector body = (Vector) scripts.get(new Integer(mode));
        if (body == null) {
            lines = null;
        } else {
            lines = new String[body.size()];
            body.copyInto(lines);
        }
        pc = 0;
        story.removeAllElements();
        dialog.removeAllElements();
    }

    /** The sub-state the script waited for is over: start() goes on. */
    public void reset() {
        waiting = false;
    }

    /** Holds the script until reset(). */
    public void stop() {
        waiting = true;
    }

    /** Runs lines until one opens a sub-state or holds, or the script ends. */
    public void start() {
        while (!waiting) {
            if (lines == null || pc >= lines.length) {
                lines = null;
                host.cancelBusy();
                return;
            }
            if (!run(lines[pc++])) {
                // The line holds: it runs again next frame.
                pc--;
                return;
            }
        }
    }

    /** Runs one line; false when it has to be run again next frame. */
    private boolean run(String line) {
        String[] w = words(line);
        String c = w[0];
        GameScene scene = host.scene;
        if (c.charAt(0) == ':') {
            return true;
        } else if (c.equals("set")) {
            Flags.values[number(w, 1)] = number(w, 2);
        } else if (c.equals("if")) {
            int v = Flags.values[number(w, 1)];
            int n = number(w, 3);
            String op = w[2];
            if (op.equals("=") ? v == n : op.equals("!=") ? v != n : op.equals("<") ? v < n : v > n) {
                jump(w[4]);
            }
        } else if (c.equals("goto")) {
            jump(w[1]);
        } else if (c.equals("line")) {
            story.addElement(line.substring(5).trim());
        } else if (c.equals("say")) {
            dialog.addElement(line.substring(4).trim());
        } else if (c.equals("goStory")) {
            StringBuffer text = new StringBuffer();
            for (int i = 0; i < story.size(); i++) {
                text.append(i > 0 ? "|" : "").append(story.elementAt(i));
            }
            story.removeAllElements();
            scene.canvas.setText(text.toString());
            scene.canvas.reflow(180, 160, '|');
            scene.canvas.setScrollSpeed(2);
            host.goStory();
        } else if (c.equals("goSettings")) {
            // The dialog sub-state reads line dialogLine + 1 on each confirm, up to
            // dialogLineCount; line 0 is shown here.
            scene.dialogLineCount = dialog.size() - 1;
            loadDialog(scene);
            scene.dialogLine = 0;
            String first = scene.leftPanel.getLine(0);
            scene.showMessage(first.substring(0, 7));
            scene.canvas.setText(first.substring(8));
            scene.canvas.setColors(13456384, 33184);
            scene.canvas.setSeparator('=');
            scene.canvas.reflow(220, 68, '|');
            scene.canvas.setVisibleLines(2);
            scene.canvas.setCharDelay(1);
            host.goSettings();
        } else if (c.equals("goScene")) {
            if (dialog.size() > 0) {
                // The last line said is also the text of the scene's dialog box.
                scene.canvas.setText(((String) dialog.lastElement()).substring(8));
                scene.canvas.reflow(220, 68, '|');
                loadDialog(scene);
            }
            host.goScene(number(w, 1));
        } else if (c.equals("goHelp")) {
            host.goHelp();
        } else if (c.equals("goGame")) {
            host.goGame();
        } else if (c.equals("goLevelSelect")) {
            host.goLevelSelect();
        } else if (c.equals("goRanking")) {
            host.goRanking();
        } else if (c.equals("startScene")) {
            host.startScene(number(w, 1), number(w, 2), number(w, 3));
        } else if (c.equals("sceneAction")) {
            host.sceneAction(number(w, 1), number(w, 2));
        } else if (c.equals("sceneDraw")) {
            host.sceneDraw(number(w, 1), number(w, 2), number(w, 3), number(w, 4));
        } else if (c.equals("sceneDrawAlt")) {
            host.sceneDrawAlt(number(w, 1), number(w, 2), number(w, 3), number(w, 4));
        } else if (c.equals("sceneDrawMid")) {
            host.sceneDrawMid(number(w, 1), number(w, 2), number(w, 3));
        } else if (c.equals("sceneDrawFull")) {
            host.sceneDrawFull(number(w, 1), number(w, 2), number(w, 3), number(w, 4));
        } else if (c.equals("sceneDrawRect")) {
            host.sceneDrawRect(number(w, 1), number(w, 2), number(w, 3), number(w, 4));
        } else if (c.equals("sceneDrawSmall")) {
            host.sceneDrawSmall(number(w, 1), number(w, 2), number(w, 3));
        } else if (c.equals("startMode")) {
            host.startMode(number(w, 1), number(w, 2) != 0, number(w, 3));
        } else if (c.equals("setWaitFrames")) {
            host.setWaitFrames(number(w, 1));
        } else if (c.equals("cancelBusy")) {
            host.cancelBusy();
        } else if (c.equals("setSubState")) {
            host.setSubState(number(w, 1));
        } else if (c.equals("sceneSound")) {
            host.sceneSound(number(w, 1));
        } else if (c.equals("sceneCommand")) {
            host.sceneCommand(number(w, 1), number(w, 2));
        } else if (c.equals("openMenu")) {
            host.openMenu(number(w, 1));
        } else if (c.equals("menuSelect")) {
            host.menuSelect(number(w, 1));
        } else if (c.equals("drawScene")) {
            host.drawScene(number(w, 1));
        } else if (c.equals("showExit")) {
            host.showExit(number(w, 1) != 0);
        } else if (c.equals("goLevelStart")) {
            host.goLevelStart();
        } else if (c.equals("goFirstScene")) {
            host.goFirstScene();
        } else if (c.equals("refreshScene")) {
            host.refreshScene();
        } else if (c.equals("showScene")) {
            host.showScene(number(w, 1));
        } else if (c.equals("setLoop")) {
            host.setLoop(number(w, 1) != 0);
        } else if (c.equals("resetInput")) {
            host.resetInput();
        } else if (c.equals("setBlock")) {
            scene.setBlock(number(w, 1));
        } else if (c.equals("setGameSize")) {
            GameScreen.setGameSize(number(w, 1), number(w, 2));
        } else {
            throw new IllegalArgumentException("script " + mode + ": " + line);
        }
        return true;
    }

    /** Puts the dialog lines said so far into the scene's dialog script. */
    private void loadDialog(GameScene scene) {
        // Built in the form ScrollText.loadStream reads: u16 line count, u8 length of each line
        // in characters, int byte count, UTF-8 text.
        try {
            StringBuffer all = new StringBuffer();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeShort(dialog.size());
            for (int i = 0; i < dialog.size(); i++) {
                String s = (String) dialog.elementAt(i);
                out.writeByte(s.length());
                all.append(s);
            }
            byte[] utf = all.toString().getBytes("UTF-8");
            out.writeInt(utf.length);
            out.write(utf);
            scene.leftPanel.loadStream(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        } catch (IOException e) {
            throw new RuntimeException("script " + mode + ": " + e);
        }
        dialog.removeAllElements();
    }

    /** Goes on after the line :name. */
    private void jump(String name) {
        for (int i = 0; i < lines.length; i++) {
            if (lines[i].equals(":" + name)) {
                pc = i + 1;
                return;
            }
        }
        throw new IllegalArgumentException("script " + mode + ": no label " + name);
    }

    private static int number(String[] w, int i) {
        return Integer.parseInt(w[i]);
    }

    /** The words of a line, split at runs of spaces. */
    private static String[] words(String line) {
        Vector v = new Vector();
        int i = 0;
        while (i < line.length()) {
            int j = line.indexOf(' ', i);
            if (j < 0) {
                j = line.length();
            }
            if (j > i) {
                v.addElement(line.substring(i, j));
            }
            i = j + 1;
        }
        String[] w = new String[v.size()];
        v.copyInto(w);
        return w;
    }
}
