package app.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import app.text.Phone;

import engine.core.entity.Hero;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Job 10: the camp's upgrade keeper raises an element a level for red crystals (item 28): 1, 2
 * and 4 crystals for levels 2, 3 and 4; each level teaches the element's next skill. An element
 * at the top level (4) takes no upgrade. The tests run in name order on one hero.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class UpgradeTest {
    private static GameScreen game;
    private static Hero hero;

    @BeforeClass
    public static void start() {
        game = Camp.newGame();
        hero = game.scene.getBoard();
    }

    private static void openPanel() {
        Camp.openPanel(game, Camp.UPGRADE);
        assertEquals(5, game.menu.shopMode);
    }

    /** Confirms, then waits while the short note of the result shows and goes by itself. */
    private static void confirm(int note) {
        Phone.press(Phone.FIRE);
        if (note != 0) {
            Phone.waitFor("note " + note, () -> GameScene.isBusy() && GameScene.dialogId == note, 5000);
            Phone.waitFor("the note to go", () -> !GameScene.isBusy() && !game.busy, 10000);
        }
    }

    /** A mistake the panel checks for: too few crystals raise nothing, and a note says so. */
    @Test
    public void a_tooFewCrystalsRaiseNothing() {
        openPanel();
        confirm(57);
        assertEquals(1, hero.getElementLevels()[0]);
        assertEquals(0, hero.countOf(28));
        Phone.press(Phone.SOFT_RIGHT);
        Camp.waitForPlay(game);
    }

    @Test
    public void b_raisesTheFireElementToTheTopAtItsCostsAndNoFurther() {
        hero.addItem(28, 8);
        assertEquals(1, hero.getElementLevels()[0]);
        openPanel();
        assertEquals("talking to the keeper buys nothing", 8, hero.countOf(28));
        int[] crystals = {7, 5, 1};
        for (int i = 0; i < 3; i++) {
            confirm(58);
            assertEquals(i + 2, hero.getElementLevels()[0]);
            assertEquals(crystals[i], hero.countOf(28));
        }
        assertArrayEquals("the four fire skills", new int[] {1, 2, 3, 4}, Arrays.copyOf(hero.getSkills(), 4));
        confirm(0);
        Phone.frames(5);
        assertEquals(4, hero.getElementLevels()[0]);
        assertEquals("the top level costs nothing", 1, hero.countOf(28));
        Phone.press(Phone.SOFT_RIGHT);
        Camp.waitForPlay(game);
    }

    /** With no element between levels 1 and 3 the keeper opens no panel and says there is nothing to raise. */
    @Test
    public void c_withEveryElementAtTheTopOrUnknownTheKeeperOpensNoPanel() {
        Camp.talkTo(game, Camp.UPGRADE);
        Phone.waitFor("the keeper's words", () -> game.subState == 2, 5000);
        assertEquals(false, game.menu.subMenuActive);
        for (int n = 0; game.busy; n++) {
            if (n == 30) {
                throw new AssertionError("the keeper's words did not end");
            }
            Phone.press(Phone.FIRE);
        }
        Camp.waitForPlay(game);
    }
}
