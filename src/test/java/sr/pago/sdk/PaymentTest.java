/*
 * Drives payments end to end from the SdkTestBase fixture. Each test starts authenticated, with
 * the reader open and the recorder set as SrPagoListener, then presents a card through
 * CardReaderDevice and reads outcomes as strings from next() or events. The tests check the charge
 * body that the server stored, the progress dialog and isReading around a charge, API refusals,
 * token checks before a payment, the busy guard with cancel and reset, and a refund that succeeds
 * only once.
 */
package sr.pago.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.location.Location;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.List;

import sr.pago.sdk.definitions.Definitions;
import sr.pago.sdk.interfaces.PaymentListener;
import sr.pago.sdk.object.Global;
import stubs.cardreader.CardReaderDevice;

public class PaymentTest extends SdkTestBase {
    private static final String CARD = "4111111111111111";

    /**
     * The order matters: authenticate first so payments carry a token, then open the reader, then
     * attach the listener that receives its errors.
     */
    @Before
    public void authenticateAndConnect() throws Exception {
        SrPagoV2.authenticateApp(context, recorder);
        assertEquals("auth", next());
        sdk.initReader(context);
        sdk.setSrPagoListener(recorder);
    }

    private String pay() throws Exception {
        CardReaderDevice.presentCard(CARD, "12/99", "ANA PEREZ");
        sdk.makePayment(80, 5, "ref-1", recorder);
        String paid = next();
        assertTrue(paid, paid.startsWith("paid:"));
        // Returns the transaction id that follows "paid:".
        return paid.substring("paid:".length());
    }

    @Test
    public void paidChargeCarriesEverythingPassed() throws Exception {
        Location location = new Location("gps");
        location.setLatitude(19.43);
        location.setLongitude(-99.13);
        // Set before the card arrives, because charge reads the last location at that moment.
        LocationUpdateServiceV2.lastLocation = location;
        // With customLoading off, startTransaction shows the SDK's own dialog, which is checked
        // below.
        sdk.customLoading(false);
        sdk.activateMonths(3);
        HashMap<String, Object> data = new HashMap<>();
        data.put("id_comanda", "42");
        sdk.makePayment(100.5, 10, "ref-7", "aff-9", recorder, data);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        // Still waiting for a card, so the reader already counts as busy.
        assertTrue(sdk.getReader().isReading);
        CardReaderDevice.presentCard(CARD, "12/99", "ANA PEREZ");
        String paid = next();
        // Cleared right away so that other tests run without a location.
        LocationUpdateServiceV2.lastLocation = null;
        // Returns the body that the server received for that transaction id.
        JSONObject charge = server.getCharge(paid.substring("paid:".length()));
        assertEquals(100.5, charge.getDouble("amount"), 0);
        assertEquals(10, charge.getDouble("tip"), 0);
        assertEquals("ref-7", charge.getString("reference"));
        assertEquals("aff-9", charge.getString("affiliation"));
        assertEquals(3, charge.getInt("months"));
        assertEquals("42", charge.getJSONObject("additional_data").getString("id_comanda"));
        assertEquals(CARD, charge.getJSONObject("card").getString("number"));
        assertEquals(19.43, charge.getDouble("latitude"), 0);
        // The answer ended the transaction: the dialog is dismissed and the reader is free.
        assertFalse(progress.isShowing());
        assertFalse(sdk.getReader().isReading);
    }

    @Test
    public void cardFailingLuhnIsRefused() throws Exception {
        // The last digit is changed so the number fails the Luhn check, and the API refuses the
        // charge.
        CardReaderDevice.presentCard("4111111111111112", "12/99", "ANA PEREZ");
        sdk.makePayment(80, 0, "ref-2", recorder, recorder);
        assertEquals("refused:InvalidCardException", next());
        assertFalse(sdk.getReader().isReading);
    }

    @Test
    public void expiredOrMissingTokenStopsThePayment() throws Exception {
        Global.setStringKey(context, Definitions.KEY_EXPIRATION_TOKEN(), "2000-01-01 00:00:00");
        sdk.makePayment(80, 0, "ref-3", recorder);
        SrPagoV2.clearCredentials(context);
        sdk.makePayment(80, 0, "ref-3", recorder);
        // Both errors were recorded without idling the looper: a stored expiry long past gives
        // TOKEN_EXPIRED, and cleared credentials give NO_TOKEN.
        assertEquals(List.of("error:TOKEN_EXPIRED", "error:NO_TOKEN"), events);
    }

    @Test
    public void busyReaderIsFreedByCancelAndByReset() throws Exception {
        // A card must not reach a payment that was cancelled or reset.
        PaymentListener dropped = new Recorder() {
            @Override
            public void onPaymentSuccess(String transactionId) {
                events.add("charged after cancel");
            }
        };
        sdk.makePayment(80, 0, "ref-4", dropped);
        sdk.makePayment(80, 0, "ref-4", dropped);
        // A second payment while the first waits for a card is refused as READER_BUSY.
        assertEquals("error:READER_BUSY", next());
        sdk.cancelTransaction(SrPagoDefinitions.Status.CANCELED_BY_USER);
        // Succeeds only because the cancel freed the reader; the dropped listener must not hear
        // this card.
        pay();
        sdk.makePayment(80, 0, "ref-5", dropped);
        // A reset frees a waiting payment in the same way a cancel does.
        sdk.resetPos();
        pay();
    }

    @Test
    public void refundOnceThenRefused() throws Exception {
        String transactionId = pay();
        sdk.devolutionWithId(transactionId);
        assertEquals("devolution:" + transactionId, next());
        sdk.devolutionWithId(transactionId);
        // Refunding the same id a second time is refused and reported as DEVOLUTION_REFUSED.
        assertEquals("error:DEVOLUTION_REFUSED", next());
    }
}
