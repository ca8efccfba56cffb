/*
 * One shared BBPOS Bluetooth reader that connects to the address saved under QposReader.ADDRESS.
 * The first getInstance call fixes the context given to the constructor and ignores the contexts
 * of later calls, while initReader replaces it each time.
 */
package sr.pago.sdk.readers.bbpos;

import android.content.Context;

import sr.pago.sdk.SrPagoDefinitions;
import sr.pago.sdk.readers.BaseReader;

/**
 * Kept as one instance; initReader takes the context of each call.
 */
public class BbposBluetooth extends BaseReader {
    private static BbposBluetooth instance;

    private BbposBluetooth(Context context) {
        super(context, SrPagoDefinitions.Reader.BBPOS_BLUETOOTH_READER);
    }

    public static BbposBluetooth getInstance(Context context) {
        if (instance == null) {
            instance = new BbposBluetooth(context);
        }
        return instance;
    }

    @Override
    protected String getPort() {
        return getBluetoothAddress();
    }
}
