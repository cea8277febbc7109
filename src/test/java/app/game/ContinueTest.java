package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import app.text.Phone;

import java.io.File;
import java.nio.file.Files;
import java.util.Comparator;

import org.junit.Test;

/**
 * Job 11, "continue" after a restart. The record store is kept in files (MicroEmulator's file
 * RMS under user.home, a fresh temporary folder). A first run, in a JVM of its own (main below),
 * starts a new game, takes 123 gold and saves to slot 1, then ends. This test's JVM is the
 * second run on the same folder: the main menu offers "continue", it loads that game, and the camp
 * gate leads on to the chapter choice.
 */
public class ContinueTest {
    /** The first run. It ends with 1 when a step fails, as the game's loop would keep it open. */
    public static void main(String[] args) {
        try {
            GameScreen game = Camp.newGame();
            game.scene.getBoard().addItem(46, 123);
            Camp.pauseMenuEntry(game, 5);
            Phone.waitFor("the save slots", () -> game.subState == 6, 5000);
            Phone.press(Phone.DOWN);
            Phone.press(Phone.FIRE);
            Phone.waitFor("slot 1 written", () -> game.scene.saveData[1] == 1, 5000);
            Phone.frames(5);
        } catch (Throwable t) {
            t.printStackTrace();
            System.exit(1);
        }
        System.exit(0);
    }

    @Test
    public void continueLoadsTheGameSavedInAnEarlierRun() throws Exception {
        File home = Files.createTempDirectory("phone").toFile();
        File log = new File(home, "first-run.log");
        Process first = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Djava.awt.headless=true", "-Dphone.rms=file", "-Duser.home=" + home,
                "-cp", System.getProperty("java.class.path"), ContinueTest.class.getName())
                .redirectErrorStream(true).redirectOutput(log).start();
        int exit = first.waitFor();
        assertEquals("the first run saved and ended: " + new String(Files.readAllBytes(log.toPath()), "UTF-8"), 0, exit);

        System.setProperty("phone.rms", "file");
        System.setProperty("user.home", home.getPath());
        GameScreen game = Phone.toMenu().game;
        assertFalse("a save is found", game.scene.isEmpty());
        Phone.openEntry(0);
        Phone.waitFor("the load slots", () -> game.busy && game.subState == 5, 5000);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Camp.waitForState(game, 1);
        Phone.frames(20);
        assertEquals("the hero stands in the camp", 1, Camp.state(game));
        assertEquals(123, game.scene.getBoard().gold());
        Camp.talkTo(game, Camp.GATE);
        Phone.waitFor("the gate's question", () -> GameScene.isBusy() && GameScene.dialogId == 11, 10000);
        Play.answerGate(true);
        Phone.waitFor("the chapter and level choice", () -> Camp.state(game) == 5 || Camp.state(game) == 6, 10000);
        Files.walk(home.toPath()).sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
    }
}
