package sr.pago.sdk.readers.qpos;

import android.content.Context;

import sr.pago.sdk.SrPagoDefinitions;
import sr.pago.sdk.readers.BaseReader;

/**
 * The QPOS readers. ADDRESS is the preference key of the saved Bluetooth address, which every
 * Bluetooth reader connects to.
 */
public abstract class QposReader extends BaseReader {
    public static final String ADDRESS = "bluetooth_address";

    protected QposReader(Context context, SrPagoDefinitions.Reader type) {
        super(context, type);
    }
}
