package lib.core.pay;

import app.game.GameScreen;

import javax.microedition.midlet.MIDlet;

/**
 * STAND-IN for the SMS billing service. No SMS is sent and nothing is charged: every order is
 * answered as not paid, at once, through GameScreen.handlePurchase(-1), so every paid feature
 * stays locked and the game shows that the order failed. Nothing here can answer paid.
 */
public class PaymentImpl implements Payment {
    private GameScreen host;

    public PaymentImpl(GameScreen host) {
        this.host = host;
    }

    /** The real service would open its SMS connection here; the stand-in has none to open. */
    public void init(MIDlet midlet) {
    }

    public int status() {
        return 1;
    }

    public int getChannel() {
        return status();
    }

    public int getMode() {
        return status();
    }

    public void send(int count, String itemCode, String orderCode) {
        host.handlePurchase(-1);
    }

    public void send(String port, String body) {
        host.handlePurchase(-1);
    }
}
