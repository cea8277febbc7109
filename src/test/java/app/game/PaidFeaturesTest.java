package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.text.Draw;
import app.text.Phone;

import engine.core.entity.Hero;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Job 15: the features sold by SMS. Each order goes to the billing stand-in, which answers
 * unpaid: the game says the message failed (dialog 103, "retry?") and the feature stays locked.
 * Full version 106, revive 110, gift pack 112, endless power 113, double experience 115, money
 * 116. Without the full version its check holds: the paid menu says the shop is not open, and
 * chapter 1 level 3 asks for it. To reach the other offers at all, a test pays for the full
 * version through TestBilling; each other order is then still answered unpaid. The tests run in
 * name order on one game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PaidFeaturesTest {
    private static GameScreen game;
    private static Hero hero;
    private static TestBilling billing;

    @BeforeClass
    public static void start() {
        game = Camp.newGame();
        hero = game.scene.getBoard();
        billing = TestBilling.install(game);
    }

    /** Waits until dialog id is fully open, the state in which it takes keys. */
    private static void dialog(final int id) {
        Phone.waitFor("dialog " + id, () -> GameScene.isBusy() && GameScene.dialogId == id
                && (Boolean) Camp.get(game.scene, "dirty")
                && 20 + 15 * (Integer) Camp.get(game.scene, "dialogSteps") >= (Integer) Camp.get(game.scene, "panelHeight")
                && game.scene.canvas.isAtEnd(), 10000);
    }

    /** An SMS offer: yes (left soft key) sends the order; the stand-in's answer comes as dialog 103 or 102. */
    private static void order(int offer, int answer) {
        dialog(offer);
        Phone.press(Phone.SOFT_LEFT);
        dialog(answer);
    }

    /** No (right soft key) on the failure note: no second try. */
    private static void noRetry() {
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor("the dialog to close", () -> !GameScene.isBusy() && !game.busy, 5000);
    }

    private static boolean feature(int bit) {
        return game.scene.isFlagSet((byte) bit);
    }

    @Test
    public void a_withoutPaymentTheFullVersionStaysLockedAndSaysSo() {
        assertFalse(feature(0));
        Phone.press(Phone.SOFT_RIGHT);
        dialog(104);
        Phone.press(Phone.FIRE);
        Camp.waitForPlay(game);
        assertEquals("the paid menu did not open", 1, Camp.state(game));

        // Chapter 1 levels 1 and 2 count as cleared: level 3 can be chosen.
        boolean[] unlocked = (boolean[]) Camp.get(game.scene, "unlocked");
        unlocked[0] = unlocked[1] = unlocked[2] = true;
        Camp.talkTo(game, Camp.GATE);
        Phone.waitFor("the gate's question", () -> GameScene.isBusy() && GameScene.dialogId == 11
                && 20 + 15 * (Integer) Camp.get(game.scene, "dialogSteps") >= (Integer) Camp.get(game.scene, "panelHeight"), 10000);
        Phone.press(Phone.FIRE);
        Camp.waitForState(game, 5);
        Phone.press(Phone.RIGHT);
        Phone.waitFor("chapter 1", () -> (Integer) Camp.get(game.scene, "stage") == 1
                && (Integer) Camp.get(game.scene, "activeIndex") == 0, 5000);
        Phone.press(Phone.FIRE);
        Camp.waitForState(game, 6);
        Phone.waitFor("the level list", () -> (Integer) Camp.get(game.scene, "frames") >= 8, 5000);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        order(106, 103);
        assertEquals(Arrays.asList(106), billing.orders);
        assertFalse(feature(0));
        assertEquals("nothing kept in the record", 0, Draw.read(28276, 0) & 1);
        noRetry();
        assertEquals("the level was not entered", 6, Camp.state(game));
    }

    @Test
    public void b_paidByATestTheFullVersionOpens() {
        billing.paid = true;
        Phone.press(Phone.FIRE);
        order(106, 102);
        billing.paid = false;
        assertTrue(feature(0));
        Phone.press(Phone.FIRE);
        // Then comes the question whether to go back to the main menu: no.
        Phone.waitFor("the next question", () -> GameScene.isBusy() && GameScene.dialogId == 43, 10000);
        Phone.frames(10);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the level list", () -> !GameScene.isBusy() && !game.busy, 5000);
        Phone.press(Phone.FIRE);
        Camp.waitForPlay(game);
        assertEquals("in chapter 1", 1, Camp.get(game.scene, "stage"));

        // Back to the camp through the pause menu's way out.
        Camp.pauseMenuEntry(game, 1);
        Phone.waitFor("the question", () -> GameScene.isBusy() && GameScene.dialogId == 45, 5000);
        Phone.frames(10);
        Phone.press(Phone.FIRE);
        Camp.waitForPlay(game);
        assertEquals("in the camp", 0, Camp.get(game.scene, "stage"));
    }

    /** The paid menu (right soft key in play): gift pack, endless power, double experience, money. */
    @Test
    public void c_eachFeatureOfThePaidMenuStaysLockedWhenUnpaid() {
        hero = game.scene.getBoard();
        int before = billing.orders.size();
        Phone.press(Phone.SOFT_RIGHT);
        Camp.waitForState(game, 9);
        int[] offers = {112, 113, 115, 116};
        for (int i = 0; i < 4; i++) {
            assertEquals(i, Camp.get(game.menu, "menuSelected"));
            Phone.press(Phone.FIRE);
            order(offers[i], 103);
            assertEquals(offers[i], (int) billing.orders.get(before + i));
            noRetry();
            Phone.press(Phone.DOWN);
        }
        assertFalse("no endless power", feature(3));
        assertFalse("no double experience", feature(4));
        assertEquals("no medals", 0, hero.countOf(45));
        assertEquals("no red crystals", 0, hero.countOf(28));
        assertEquals("no keys", 0, hero.countOf(27));
        assertEquals("no gold", 0, hero.gold());
        Phone.press(Phone.SOFT_RIGHT);
        Camp.waitForPlay(game);
    }

    /** Job 9's other half: with the full version, too little money is met with an offer to buy more. */
    @Test
    public void d_tooLittleMoneyOrCrystalsOffersThemBySmsAndTheOrderStaysUnpaid() {
        int before = billing.orders.size();
        Camp.openPanel(game, Camp.POTIONS);
        Phone.press(Phone.FIRE);
        dialog(111);
        Phone.press(Phone.SOFT_LEFT);
        order(116, 103);
        noRetry();
        assertEquals(0, hero.gold());
        Phone.press(Phone.SOFT_RIGHT);
        Camp.waitForPlay(game);

        Camp.openPanel(game, Camp.UPGRADE);
        Phone.press(Phone.FIRE);
        dialog(111);
        Phone.press(Phone.SOFT_LEFT);
        order(112, 103);
        noRetry();
        assertEquals(0, hero.countOf(28));
        assertEquals(1, hero.getElementLevels()[0]);
        assertEquals(Arrays.asList(116, 112), billing.orders.subList(before, billing.orders.size()));
        Phone.press(Phone.SOFT_RIGHT);
        Camp.waitForPlay(game);
    }

    /** Game over: revive here? yes; with the full version and no revive bought, the revive is offered and stays unpaid. */
    @Test
    public void e_theReviveOrderStaysUnpaid() {
        hero.applyDamage(-hero.getHp());
        Camp.waitForState(game, 8);
        Phone.waitFor("the game-over screen", () -> (Integer) Camp.get(game.scene, "animTick") >= 31, 10000);
        Phone.press(Phone.FIRE);
        order(108, 110);
        Phone.press(Phone.SOFT_LEFT);
        dialog(103);
        assertEquals(110, (int) billing.orders.get(billing.orders.size() - 1));
        assertFalse("no revive bought", feature(1));
        noRetry();
        assertEquals("still the game-over screen", 8, Camp.state(game));
    }
}
