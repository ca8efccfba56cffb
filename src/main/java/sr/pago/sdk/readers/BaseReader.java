/*
 * Every reader type runs through this class. initReader opens a CardReaderDevice on the port from
 * getPort and records the type and the device info. makePayment marks the reader busy and hands
 * the device a card listener, and charge then turns the card and the payment settings into one
 * PAYMENT request. Each ending, whether an answer, a JSON failure, a cancel, a reset or a stop,
 * passes through endTransaction, which frees the reader and closes the dialog. Charge outcomes go
 * to that payment's PaymentListener; connection and refund errors go to the SrPagoListener, if one
 * is set.
 */
package sr.pago.sdk.readers;

import android.app.ProgressDialog;
import android.content.Context;
import android.location.Location;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

import sr.pago.sdk.LocationUpdateServiceV2;
import sr.pago.sdk.SrPagoDefinitions;
import sr.pago.sdk.api.ServiceCore;
import sr.pago.sdk.connection.WebServiceListener;
import sr.pago.sdk.interfaces.PaymentListener;
import sr.pago.sdk.interfaces.SrPagoListener;
import sr.pago.sdk.model.SPResponse;
import sr.pago.sdk.object.Global;
import sr.pago.sdk.readers.qpos.QposReader;
import sr.pago.sdk.utils.Logger;
import stubs.cardreader.CardReaderDevice;

/**
 * A card reader: opens its device, waits there for a card, charges it through the payment API,
 * and cancels, refunds and resets. Audio readers open the device over the audio jack; Bluetooth
 * readers override getPort with the saved address.
 */
public abstract class BaseReader {
    private static final String TAG = "BaseReader";
    /**
     * The type that SrPagoV2.initReader builds. While null, it uses the stored "reader_default".
     */
    public static SrPagoDefinitions.Reader activateReader;
    /**
     * True only while the reader waits for a card or charges it.
     */
    public volatile boolean isReading = false;

    /**
     * Written to the "reader_default" preference each time the device connects.
     */
    private final SrPagoDefinitions.Reader type;
    /**
     * Replaced by initReader's context; ServiceCore requests and the progress dialog use it.
     */
    private Context context;
    private SrPagoListener srPagoListener;
    /**
     * Null until initReader opens a port and again after stopReader; makePayment refuses to run
     * while it is null.
     */
    private CardReaderDevice device;
    /**
     * While true, which is the default, startTransaction shows no dialog.
     */
    private boolean customLoading = true;
    private ProgressDialog progress;
    /**
     * Sent as "months" with each charge; 0 unless activateMonths was called.
     */
    private int months = 0;
    /**
     * Sent as "additional_data" only when set; it stays null otherwise.
     */
    private HashMap<String, Object> additionalData;

    protected BaseReader(Context context, SrPagoDefinitions.Reader type) {
        this.context = context;
        this.type = type;
    }

    /**
     * Where the device is reached; null when there is nothing to connect to.
     */
    protected String getPort() {
        return CardReaderDevice.AUDIO_JACK;
    }

    protected String getBluetoothAddress() {
        // Every Bluetooth reader, BBPOS included, reads the address under QposReader.ADDRESS.
        String address = Global.getStringKey(context, QposReader.ADDRESS);
        // Turns the "pxlNull" placeholder into null, so an address that was never saved means
        // there is nothing to connect to.
        return address.equals("pxlNull") ? null : address;
    }

    /**
     * Opens the device. A reader that connects is stored as the last connected one.
     */
    public void initReader(Context context) {
        // Taking each call's context lets a kept instance such as BbposBluetooth follow the latest
        // caller.
        this.context = context;
        String port = getPort();
        // A null port skips opening entirely; the check below also covers a null from open.
        device = port == null ? null : CardReaderDevice.open(port);
        if (device == null) {
            notifyError(SrPagoDefinitions.Error.READER_NOT_CONNECTED);
            return;
        }
        // String.valueOf stores the enum name, for example "QPOS_BLUETOOTH_READER", not the
        // ordinal.
        Global.setStringKey(context, "reader_default", String.valueOf(type));
        Global.setStringKey(context, "deviceInfo", device.getInfo());
    }

    public boolean isConnected() {
        return device != null;
    }

    public void stopReader() {
        if (device != null) {
            device.close();
            // Nulling the device marks the reader as disconnected for isConnected and makePayment.
            device = null;
        }
        endTransaction();
    }

    /**
     * Shows the SDK's own progress, unless the host app shows its own.
     */
    public void startTransaction() {
        // Shows at most one dialog at a time, and none while customLoading is true.
        if (!customLoading && progress == null) {
            progress = ProgressDialog.show(context, null, null, true);
        }
    }

    public void dismissProgress() {
        if (progress != null) {
            progress.dismiss();
            progress = null;
        }
    }

    private void endTransaction() {
        isReading = false;
        dismissProgress();
    }

    /**
     * Waits for a card on the device, then charges it with the stored token.
     */
    public void makePayment(final double amount, final double tip, final String reference, final String affiliation, final PaymentListener paymentListener) {
        // Without a device, the PaymentListener passed in is never called; the error goes to the
        // SrPagoListener.
        if (device == null) {
            dismissProgress();
            notifyError(SrPagoDefinitions.Error.READER_NOT_CONNECTED);
            return;
        }
        // Set before the wait, so the reader counts as busy through both the wait and the charge;
        // endTransaction clears it on every outcome.
        isReading = true;
        // The card may arrive later; charge then runs with the arguments captured here.
        device.waitForCard(new CardReaderDevice.CardListener() {
            @Override
            public void onCard(Map<String, String> card) {
                charge(card, amount, tip, reference, affiliation, paymentListener);
            }
        });
    }

    private void charge(Map<String, String> card, double amount, double tip, String reference, String affiliation, final PaymentListener paymentListener) {
        JSONObject body;
        try {
            // new JSONObject(card) copies the device's card fields, such as "number", into the
            // nested "card" object.
            body = new JSONObject().put("amount", amount).put("tip", tip).put("reference", reference)
                    .put("affiliation", affiliation).put("months", months).put("card", new JSONObject(card));
            if (additionalData != null) {
                body.put("additional_data", new JSONObject(additionalData));
            }
            // The location is read when the card arrives, not when makePayment was called; with no
            // fix, latitude and longitude are left out.
            Location location = LocationUpdateServiceV2.lastLocation;
            if (location != null) {
                body.put("latitude", location.getLatitude()).put("longitude", location.getLongitude());
            }
        } catch (JSONException e) {
            // put throws for a non-finite double, such as an amount of NaN; the reader is freed
            // and the failure reaches the listener like a refusal.
            endTransaction();
            paymentListener.onPaymentError(new SPResponse("JSONException", String.valueOf(e.getMessage()), null));
            return;
        }
        new ServiceCore(context).executeService(ServiceCore.PAYMENT, new WebServiceListener() {
            @Override
            public void onSuccess(int action, SPResponse response, int statusCode) {
                endTransaction();
                // The transaction id comes from the "transaction" field; optString gives an empty
                // string if the field is absent.
                paymentListener.onPaymentSuccess(response.getBody().optString("transaction"));
            }

            @Override
            public void onError(int action, SPResponse response, int statusCode) {
                endTransaction();
                // The API's own code and message reach the listener; for example, PaymentTest
                // expects InvalidCardException.
                paymentListener.onPaymentError(response);
            }
        }, body, null);
    }

    /**
     * Ends the wait for a card; the reader is free for the next payment.
     */
    public void cancelTransaction(SrPagoDefinitions.Status reason) {
        Logger.logMessage(TAG, "cancelTransaction: " + reason);
        if (device != null) {
            device.cancel();
        }
        // Runs even with no device, so isReading is always cleared.
        endTransaction();
    }

    /**
     * Resets the device, which drops a pending read.
     */
    public void resetReader() {
        if (device != null) {
            device.reset();
        }
        endTransaction();
    }

    /**
     * Touches neither isReading nor the dialog; the outcome goes only to the SrPagoListener.
     */
    public void devolutionWithId(final String transactionId) {
        new ServiceCore(context).executeService(ServiceCore.DEVOLUTION, new WebServiceListener() {
            @Override
            public void onSuccess(int action, SPResponse response, int statusCode) {
                if (srPagoListener != null) {
                    srPagoListener.onDevolution(transactionId);
                }
            }

            @Override
            public void onError(int action, SPResponse response, int statusCode) {
                Logger.logWarning(TAG, "devolution " + transactionId + ": " + response.getMessage());
                // Every failure, connection errors included, is reported as DEVOLUTION_REFUSED.
                notifyError(SrPagoDefinitions.Error.DEVOLUTION_REFUSED);
            }
        }, null, transactionId);
    }

    /**
     * The error is dropped when no SrPagoListener is set.
     */
    private void notifyError(SrPagoDefinitions.Error error) {
        if (srPagoListener != null) {
            srPagoListener.onError(error);
        }
    }

    public void activateMonths(int months) {
        this.months = months;
    }

    public void setAdditionalData(HashMap<String, Object> additionalData) {
        this.additionalData = additionalData;
    }

    public void setCustomLoading(boolean customLoading) {
        this.customLoading = customLoading;
    }

    public void setSrPagoListener(SrPagoListener srPagoListener) {
        this.srPagoListener = srPagoListener;
    }

    public SrPagoListener getSrPagoListener() {
        return srPagoListener;
    }

    public Context getContext() {
        return context;
    }
}
