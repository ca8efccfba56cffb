/*
 * Before each test, starts a new local payment API, registers KEY and SECRET for the test app's
 * package, points Definitions at it, and builds an initialised SrPagoV2 that holds those
 * credentials; the server is stopped after each test. Listener callbacks become strings in events.
 * Tests read those strings one at a time through next or compare the whole list. await idles
 * Robolectric's main looper so callbacks posted there can run.
 */
package sr.pago.sdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import sr.pago.sdk.definitions.Definitions;
import sr.pago.sdk.interfaces.AuthListener;
import sr.pago.sdk.interfaces.PaymentListener;
import sr.pago.sdk.interfaces.SrPagoListener;
import sr.pago.sdk.model.SPResponse;
import sr.pago.sdk.readers.BaseReader;
import stubs.api.PaymentApiServer;

/**
 * Plays the host app: the API stand-in with this app registered, and an SDK pointed at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
    /**
     * Sixteen alphanumeric characters, the shortest key that the server's login accepts.
     */
    static final String KEY = "0123456789abcdef";
    static final String SECRET = "s3cret";

    PaymentApiServer server;
    Application context;
    SrPagoV2 sdk;
    /**
     * A CopyOnWriteArrayList lets callbacks add to the list while the test thread reads and
     * removes from it, without explicit locking.
     */
    final List<String> events = new CopyOnWriteArrayList<>();
    final Recorder recorder = new Recorder();

    /** Writes each outcome that reaches a listener into events. */
    class Recorder implements AuthListener, SrPagoListener, PaymentListener {
        public void onAuthSuccess() { events.add("auth"); }
        public void onError(SrPagoDefinitions.Error error) { events.add("error:" + error); }
        public void onDevolution(String transactionId) { events.add("devolution:" + transactionId); }
        public void onPaymentSuccess(String transactionId) { events.add("paid:" + transactionId); }
        /**
         * A refusal is recorded with the API's error code, for example
         * "refused:ExpiredCardException".
         */
        public void onPaymentError(SPResponse response) { events.add("refused:" + response.getCode()); }
    }

    @Before
    public void startApi() throws Exception {
        context = RuntimeEnvironment.getApplication();
        server = new PaymentApiServer();
        // Login also checks the package name, so the app must be registered under this context's
        // package or it gets a 403.
        server.register(KEY, SECRET, context.getPackageName());
        Definitions.setApiUrl(server.getUrl());
        // The active reader is static and survives across tests in the same JVM, so it is cleared
        // before each new SDK is built.
        BaseReader.activateReader = null;
        sdk = new SrPagoV2();
        sdk.init(context);
        sdk.setCredentials(KEY, SECRET);
    }

    @After
    public void stopApi() {
        server.stop();
    }

    /** Runs the main looper, where the API's answers arrive, until the condition holds. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls at most 500 times with 10 ms sleeps, about five seconds in all, and idles the main
        // looper each round. If the condition never holds, the final assert fails the test.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Waits for the next outcome and hands it over. */
    String next() throws InterruptedException {
        // Removes the oldest entry, so successive calls return outcomes in the order they arrived.
        await(() -> !events.isEmpty());
        return events.remove(0);
    }
}
