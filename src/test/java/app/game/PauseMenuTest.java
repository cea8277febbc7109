package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.text.Phone;

import engine.core.entity.Hero;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Job 8: the pause menu in play, its six tabs (status, items, elements, tasks, skills, list), the
 * item and skill grids, and using an item. Each test opens the menu in the camp and closes it.
 */
public class PauseMenuTest {
    private static GameScreen game;
    private static Hero hero;

    @BeforeClass
    public static void start() {
        game = Camp.newGame();
        hero = game.scene.getBoard();
    }

    private static void close() {
        Phone.press(Phone.SOFT_RIGHT);
        Phone.press(Phone.SOFT_RIGHT);
        Camp.waitForPlay(game);
    }

    /** The first frame the status page draws the hero in. */
    private static int portrait() {
        return (Integer) Camp.get(Camp.get(game.menu, "itemRenderer"), "first");
    }

    /** The status page draws the character in play standing, as the role data holds its frames. */
    @Test
    public void theStatusPageShowsTheCharacterInPlay() {
        hero.raiseElementLevel(1, 1 - hero.getCharacterLevels()[1]);
        // The role data: character 0 stands in frames 10..17, character 1 in 65..72.
        int[] frames = {10, 65};
        for (int c = 0; c < 2; c++) {
            assertEquals(c, hero.getCharacterIndex());
            Phone.press(Phone.SOFT_LEFT);
            Camp.waitForState(game, 4);
            assertEquals("character " + c + " standing", frames[c], portrait());
            Phone.press(Phone.SOFT_RIGHT);
            Camp.waitForPlay(game);
            Phone.press('0');
        }
        assertEquals("0 switched back", 0, hero.getCharacterIndex());
    }

    /**
     * What the grid cells hold and do: potions heal 25, 50 and 100 in 100 of the hp, the fruits
     * raise attack 3, max hp 5, speed 1, luck 1, defense 2, the book gives 1000 experience; each
     * use spends one, and the cells close up. A gold key is not used from the grid and is kept.
     */
    @Test
    public void eachItemDoesWhatItsRuleSaysAndOnlyUsableOnesAreSpent() {
        hero.addItem(17, -hero.countOf(17));
        for (int id = 17; id <= 27; id++) {
            if (id != 20) {
                hero.addItem(id, 1);
            }
        }
        hero.setHp(10);
        int[] before = {hero.getAttack(), hero.getMaxHp(), hero.getSpeed(), hero.getLuck(), hero.getDefense(), hero.getLevel()};
        Phone.press(Phone.SOFT_LEFT);
        Camp.waitForState(game, 4);
        Phone.press(Phone.RIGHT);
        assertEquals("the item grid", 1, game.menu.focusIndex);
        Phone.press(Phone.FIRE);
        int m = hero.getMaxHp();
        int[] healed = {10 + m / 4, 10 + m / 4 + m / 2, m};
        for (int i = 0; i < 3; i++) {
            Phone.press(Phone.FIRE);
            assertEquals(healed[i], hero.getHp());
        }
        for (int i = 0; i < 5; i++) {
            Phone.press(Phone.FIRE);
        }
        assertEquals(before[0] + 3, hero.getAttack());
        assertEquals(before[1] + 5, hero.getMaxHp());
        assertEquals(before[2] + 1, hero.getSpeed());
        assertEquals(before[3] + 1, hero.getLuck());
        assertEquals(before[4] + 2, hero.getDefense());
        Phone.press(Phone.FIRE);
        assertTrue("1000 experience raise the level", hero.getLevel() > before[5]);
        for (int id = 17; id <= 26; id++) {
            assertEquals("item " + id + " spent", 0, hero.countOf(id));
        }
        assertEquals("the key moved up to the first cell", 27, hero.getItemId(0, true));
        Phone.press(Phone.FIRE);
        assertEquals("a gold key is not used from the grid", 1, hero.countOf(27));
        close();
    }

    /**
     * The left soft key pauses play; right and left turn the six tabs round. The grids page in
     * tens: right past the last cell of a page goes on to the next page, the last page holds the
     * cursor; up from the first row goes back to the tab strip, and the right soft key to play.
     */
    @Test
    public void theSixTabsTurnRoundAndTheGridsPageInTensAndUpFromTheTopRowLeavesTheGrid() {
        Phone.press(Phone.SOFT_LEFT);
        Camp.waitForState(game, 4);
        assertEquals(0, game.menu.focusIndex);
        for (int tab = 1; tab <= 6; tab++) {
            Phone.press(Phone.RIGHT);
            assertEquals(tab % 6, game.menu.focusIndex);
        }
        Phone.press(Phone.LEFT);
        assertEquals(5, game.menu.focusIndex);
        Phone.press(Phone.LEFT);
        assertEquals("the skill grid", 4, game.menu.focusIndex);
        Phone.press(Phone.FIRE);
        assertFalse("in the skill grid", (Boolean) Camp.get(game.menu, "inputLocked"));
        for (int i = 0; i < 9; i++) {
            Phone.press(Phone.RIGHT);
        }
        assertEquals(0, Camp.get(game.menu, "skillPage"));
        Phone.press(Phone.RIGHT);
        assertEquals("page 2 of the skills", 1, Camp.get(game.menu, "skillPage"));
        assertEquals(0, Camp.get(game.menu, "cursorInPage"));
        for (int i = 0; i < 12; i++) {
            Phone.press(Phone.RIGHT);
        }
        assertEquals("the last page holds the cursor", 1, Camp.get(game.menu, "skillPage"));
        assertEquals(9, Camp.get(game.menu, "cursorInPage"));
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        assertEquals(0, Camp.get(game.menu, "skillPage"));
        Phone.press(Phone.UP);
        assertTrue("back on the tab strip", (Boolean) Camp.get(game.menu, "inputLocked"));
        assertEquals(4, game.menu.focusIndex);
        Phone.press(Phone.SOFT_RIGHT);
        Camp.waitForPlay(game);
    }
}
