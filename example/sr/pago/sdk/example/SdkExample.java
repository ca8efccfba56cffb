package sr.pago.sdk.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import sr.pago.sdk.SrPagoDefinitions;
import sr.pago.sdk.SrPagoV2;
import sr.pago.sdk.definitions.Definitions;
import sr.pago.sdk.interfaces.AuthListener;
import sr.pago.sdk.interfaces.PaymentListener;
import sr.pago.sdk.interfaces.SrPagoListener;
import sr.pago.sdk.model.SPResponse;
import stubs.api.PaymentApiServer;
import stubs.cardreader.CardReaderDevice;

/**
 * Plays a host app under Robolectric, the Android host: starts the payment API stand-in with this
 * app registered, authenticates, connects a Bluetooth reader, presents a card on the hardware
 * stand-in, charges it and refunds the charge, printing each outcome. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkExample implements AuthListener, SrPagoListener, PaymentListener {
    private final List<String> outcomes = new CopyOnWriteArrayList<>();

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PaymentApiServer api = new PaymentApiServer();
        api.register("0123456789abcdef", "s3cret", app.getPackageName());
        Definitions.setApiUrl(api.getUrl());

        SrPagoV2 sdk = SrPagoV2.getInstance();
        sdk.init(app);
        sdk.setCredentials("0123456789abcdef", "s3cret");
        SrPagoV2.authenticateApp(app, this);
        next();

        sdk.setSrPagoListener(this);
        sdk.setBluetoothAddress(app, "00:11:22:33:44:55");
        sdk.setReader(SrPagoDefinitions.Reader.QPOS_BLUETOOTH_READER);
        sdk.initReader(app);
        System.out.println("reader connected: " + sdk.isReaderConnected());

        CardReaderDevice.presentCard("4111111111111111", "12/99", "ANA PEREZ");
        sdk.makePayment(150.0, 15.0, "order-1", this);
        String paid = next();
        sdk.devolutionWithId(paid.substring(paid.indexOf(' ') + 1));
        next();
        api.stop();
    }

    /** Runs the main looper, where the API's answers arrive, until the next outcome. */
    private String next() throws InterruptedException {
        for (int i = 0; i < 1000 && outcomes.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        String outcome = outcomes.remove(0);
        System.out.println(outcome);
        return outcome;
    }

    public void onAuthSuccess() { outcomes.add("authenticated"); }
    public void onError(SrPagoDefinitions.Error error) { outcomes.add("error: " + error); }
    public void onDevolution(String transactionId) { outcomes.add("refunded: " + transactionId); }
    public void onPaymentSuccess(String transactionId) { outcomes.add("paid: " + transactionId); }
    public void onPaymentError(SPResponse response) { outcomes.add("refused: " + response.getMessage()); }
}
