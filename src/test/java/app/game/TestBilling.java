package app.game;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.midlet.MIDlet;

import lib.core.pay.Payment;
import lib.core.pay.PaymentImpl;

/**
 * The billing service as the tests see it: it notes each order (the purchase the game was
 * asking for) and hands it on to the project's stand-in, which answers unpaid. Only a test may
 * set paid; then it answers the order as paid itself.
 */
final class TestBilling implements Payment {
    final List<Integer> orders = new ArrayList<Integer>();
    boolean paid;
    private final GameScreen game;
    private final Payment standIn;

    /** Puts itself in the game's place of the billing service. */
    static TestBilling install(GameScreen game) {
        TestBilling billing = new TestBilling(game);
        GameScreen.payment = billing;
        return billing;
    }

    private TestBilling(GameScreen game) {
        this.game = game;
        standIn = new PaymentImpl(game);
    }

    public void init(MIDlet midlet) {
    }

    public int status() {
        return standIn.status();
    }

    public int getChannel() {
        return standIn.getChannel();
    }

    public int getMode() {
        return standIn.getMode();
    }

    public void send(int count, String itemCode, String orderCode) {
        orders.add(game.scene.paymentId);
        if (paid) {
            game.handlePurchase(1);
        } else {
            standIn.send(count, itemCode, orderCode);
        }
    }

    public void send(String port, String body) {
        orders.add(game.scene.paymentId);
        if (paid) {
            game.handlePurchase(1);
        } else {
            standIn.send(port, body);
        }
    }
}
