package app.game;

import static org.junit.Assert.assertEquals;

import app.text.Phone;
import app.text.ScrollText;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;

import lib.core.gfx.ImageSet;

import org.junit.Test;

/** Job 13: the help pages (menu entry 6) and About (entry 7). */
public class HelpAboutTest {
    private static GameScreen game;

    /** The title line of the text the help / about panel shows. */
    private static String shownTitle() throws Exception {
        Field f = MenuScene.class.getDeclaredField("textRenderer");
        f.setAccessible(true);
        return ((ScrollText) f.get(game.menu)).getLine(0);
    }

    /** The title line of entry i of the game's text file. */
    private static String title(int entry) throws Exception {
        ScrollText t = new ScrollText();
        t.loadStream(GameScreen.bigImage.getEntry(entry));
        return t.getLine(0);
    }

    /**
     * The nine help pages (texts 3..11) turn with right / 6 and left / 4 and wrap at both ends;
     * About shows text 2; back leaves each for the menu.
     */
    @Test
    public void helpPagesTurnAndWrapAndAboutShowsItsText() throws Exception {
        game = Phone.toMenu().game;
        Phone.openEntry(6);
        Phone.waitForScreen(3);
        assertEquals(0, game.menu.menuIndex);
        assertEquals(title(3), shownTitle());
        int[] keys = {Phone.RIGHT, '6', Phone.LEFT, '4', Phone.LEFT, Phone.RIGHT};
        int[] pages = {1, 2, 1, 0, 8, 0};
        for (int i = 0; i < keys.length; i++) {
            Phone.press(keys[i]);
            assertEquals(pages[i], game.menu.menuIndex);
            assertEquals(title(3 + pages[i]), shownTitle());
        }
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitForScreen(2);
        Phone.openEntry(7);
        Phone.waitForScreen(12);
        assertEquals(title(2), shownTitle());
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitForScreen(2);
    }

    /** A help text that its stream hands over a byte at a time is read whole. */
    @Test
    public void aTextDeliveredInPiecesIsReadWhole() throws Exception {
        byte[] text = new ImageSet("raw", 154, 154).getBytes(3);
        ScrollText whole = new ScrollText();
        whole.loadStream(new DataInputStream(new ByteArrayInputStream(text)));
        ScrollText pieces = new ScrollText();
        pieces.loadStream(new DataInputStream(new ByteArrayInputStream(text) {
            public synchronized int read(byte[] b, int off, int len) {
                return super.read(b, off, Math.min(len, 1));
            }
        }));
        assertEquals(whole.getLine(whole.lineCount - 1), pieces.getLine(pieces.lineCount - 1));
    }
}
