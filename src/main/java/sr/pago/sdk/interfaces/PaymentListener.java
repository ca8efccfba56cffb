package sr.pago.sdk.interfaces;

import sr.pago.sdk.model.SPResponse;

/**
 * Hears the outcome of one charge: the API's transaction id, or its refusal.
 */
public interface PaymentListener {
    void onPaymentSuccess(String transactionId);

    void onPaymentError(SPResponse response);
}
