package stubs.cardreader;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the card-reader hardware and its vendor library, not the real device. A reader
 * opens it over the audio jack or a Bluetooth address. The card that a test or the example
 * presents is handed to the device that waits for one, or kept until one waits. A wait can be
 * cancelled; a reset also drops a presented card; close ends the device's wait.
 */
public class CardReaderDevice {
    public static final String AUDIO_JACK = "audio-jack";

    public interface CardListener {
        void onCard(Map<String, String> card);
    }

    private static CardListener waiting;
    private static CardReaderDevice owner;
    private static Map<String, String> presented;

    private final String port;

    private CardReaderDevice(String port) {
        this.port = port;
    }

    public static CardReaderDevice open(String port) {
        return new CardReaderDevice(port);
    }

    public String getInfo() {
        return port;
    }

    /**
     * Puts a card on the reader, as a cardholder does.
     */
    public static void presentCard(String number, String expiry, String holder) {
        Map<String, String> card = new HashMap<>();
        card.put("number", number);
        card.put("expiry", expiry);
        card.put("holder", holder);
        synchronized (CardReaderDevice.class) {
            presented = card;
        }
        handOver();
    }

    public void waitForCard(CardListener listener) {
        synchronized (CardReaderDevice.class) {
            waiting = listener;
            owner = this;
        }
        handOver();
    }

    private static void handOver() {
        CardListener listener;
        Map<String, String> card;
        synchronized (CardReaderDevice.class) {
            if (waiting == null || presented == null) {
                return;
            }
            listener = waiting;
            card = presented;
            waiting = null;
            owner = null;
            presented = null;
        }
        listener.onCard(card);
    }

    public void cancel() {
        synchronized (CardReaderDevice.class) {
            if (owner == this) {
                waiting = null;
                owner = null;
            }
        }
    }

    public void reset() {
        cancel();
        synchronized (CardReaderDevice.class) {
            presented = null;
        }
    }

    public void close() {
        cancel();
    }
}
