package sr.pago.sdk.interfaces;

import sr.pago.sdk.SrPagoDefinitions;

/**
 * Set on the reader: hears its errors and the outcome of a refund.
 */
public interface SrPagoListener {
    void onError(SrPagoDefinitions.Error error);

    void onDevolution(String transactionId);
}
