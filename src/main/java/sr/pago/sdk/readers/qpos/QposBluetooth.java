/*
 * The QPOS Bluetooth reader; it connects to the saved address and reports READER_NOT_CONNECTED
 * while none is saved.
 */
package sr.pago.sdk.readers.qpos;

import android.content.Context;

import sr.pago.sdk.SrPagoDefinitions;

public class QposBluetooth extends QposReader {

    public QposBluetooth(Context context) {
        super(context, SrPagoDefinitions.Reader.QPOS_BLUETOOTH_READER);
    }

    @Override
    protected String getPort() {
        return getBluetoothAddress();
    }
}
