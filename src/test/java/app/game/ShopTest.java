package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.text.Phone;

import engine.core.entity.Hero;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Job 9: the camp's shops. The potion keeper sells for gold (item 46), the fruit keeper for
 * medals (item 45), the trader buys what the hero carries. The hero's purse is filled by the test.
 */
public class ShopTest {
    private static GameScreen game;
    private static Hero hero;

    @BeforeClass
    public static void start() {
        game = Camp.newGame();
        hero = game.scene.getBoard();
    }

    private static void openShop(int keeper, int mode) {
        Camp.openPanel(game, keeper);
        assertEquals(mode, game.menu.shopMode);
        assertFalse("the key that spoke to the keeper does not act in the shop", (Boolean) Camp.get(game.menu, "confirming"));
    }

    private static void leaveShop() {
        Phone.press(Phone.SOFT_RIGHT);
        Camp.waitForPlay(game);
        assertFalse(game.menu.subMenuActive);
    }

    private static int quantity() {
        return (Integer) Camp.get(game.menu, "quantity");
    }

    /** Three small potions at 30 gold, then two wood fruits at 5 medals. */
    @Test
    public void buysPotionsWithGoldAndFruitsWithMedals() {
        hero.addItem(46, 100 - hero.gold());
        hero.addItem(45, 12 - hero.countOf(45));
        int potions = hero.countOf(17);
        openShop(Camp.POTIONS, 1);
        Phone.press(Phone.FIRE);
        assertTrue("the quantity question", (Boolean) Camp.get(game.menu, "confirming"));
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        assertEquals(3, quantity());
        Phone.press(Phone.FIRE);
        assertEquals(potions + 3, hero.countOf(17));
        assertEquals(10, hero.gold());
        leaveShop();

        openShop(Camp.FRUITS, 3);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        assertEquals(2, hero.countOf(22));
        assertEquals(2, hero.countOf(45));
        assertEquals("gold is not touched by a medal trade", 10, hero.gold());
        leaveShop();
    }

    /**
     * The quantity runs from 1 up to what the purse covers (at most 99) and no lower than 1; back
     * closes the question without a trade.
     */
    @Test
    public void theQuantityIsBoundByThePurse() {
        hero.addItem(46, 250 - hero.gold());
        int potions = hero.countOf(17);
        openShop(Camp.POTIONS, 1);
        Phone.press(Phone.FIRE);
        for (int i = 0; i < 10; i++) {
            Phone.press(Phone.RIGHT);
        }
        assertEquals("250 gold cover 8 potions at 30", 8, quantity());
        for (int i = 0; i < 9; i++) {
            Phone.press(Phone.LEFT);
        }
        assertEquals(1, quantity());
        Phone.press(Phone.SOFT_RIGHT);
        assertFalse((Boolean) Camp.get(game.menu, "confirming"));
        assertEquals(250, hero.gold());
        assertEquals(potions, hero.countOf(17));
        leaveShop();
    }

    /** A mistake the shop checks for: too little gold for a potion opens no trade and says gold is too low. */
    @Test
    public void tooLittleGoldBuysNothingAndSaysSo() {
        hero.addItem(46, 20 - hero.gold());
        int potions = hero.countOf(17);
        openShop(Camp.POTIONS, 1);
        Phone.press(Phone.FIRE);
        assertFalse((Boolean) Camp.get(game.menu, "confirming"));
        Phone.waitFor("the note", GameScene::isBusy, 5000);
        assertEquals(52, GameScene.dialogId);
        assertEquals(20, hero.gold());
        assertEquals(potions, hero.countOf(17));
        Phone.press(Phone.FIRE);
        Phone.waitFor("the note to close", () -> !GameScene.isBusy() && !game.busy, 5000);
        assertTrue("still in the shop", game.menu.subMenuActive);
        leaveShop();
    }

    /** The trader pays each item's price, as many as the hero holds and no more; medals and gold are not for sale. */
    @Test
    public void theTraderBuysWhatTheHeroHolds() {
        hero.addItem(46, -hero.gold());
        hero.addItem(45, 5);
        hero.addItem(17, 2 - hero.countOf(17));
        hero.addItem(18, -hero.countOf(18));
        hero.addItem(22, -hero.countOf(22));
        assertEquals("the potions are the one thing the trader buys", 1, hero.getItemTotal(false));
        openShop(Camp.TRADER, 2);
        Phone.press(Phone.FIRE);
        for (int i = 0; i < 4; i++) {
            Phone.press(Phone.RIGHT);
        }
        assertEquals(2, quantity());
        Phone.press(Phone.FIRE);
        assertEquals(0, hero.countOf(17));
        assertEquals("two small potions at 10", 20, hero.gold());
        Phone.press(Phone.FIRE);
        assertFalse("an empty cell has nothing to sell", (Boolean) Camp.get(game.menu, "confirming"));
        leaveShop();
    }
}
