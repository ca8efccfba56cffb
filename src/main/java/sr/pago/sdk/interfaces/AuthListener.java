/*
 * Receives the outcome of authenticating the app: success or a mapped error.
 */
package sr.pago.sdk.interfaces;

import sr.pago.sdk.SrPagoDefinitions;

public interface AuthListener {
    void onAuthSuccess();

    void onError(SrPagoDefinitions.Error error);
}
