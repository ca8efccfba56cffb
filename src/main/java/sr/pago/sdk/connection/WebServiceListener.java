/*
 * Receives a ServiceCore outcome on the main thread, split by HTTP status.
 */
package sr.pago.sdk.connection;

import sr.pago.sdk.model.SPResponse;

public interface WebServiceListener {
    void onSuccess(int action, SPResponse response, int statusCode);

    void onError(int action, SPResponse response, int statusCode);
}
