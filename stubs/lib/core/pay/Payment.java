package lib.core.pay;

import javax.microedition.midlet.MIDlet;

/**
 * STAND-IN for the SMS billing service's interface, which the game reaches through
 * GameScreen.payment. The real service is not part of this project; PaymentImpl stands in for it.
 */
public interface Payment {
    void init(MIDlet midlet);

    /** The billing channel: 1 sends one SMS per order, 0 sends two. */
    int status();

    /** The same channel as status(), under the names the purchase texts use. */
    int getChannel();

    int getMode();

    /** Sends an order of count messages with the given codes (channel 0). */
    void send(int count, String itemCode, String orderCode);

    /** Sends one order message to the port (channel 1). */
    void send(String port, String body);
}
