/*
 * The BBPOS audio-jack reader: base behaviour and port under its own type.
 */
package sr.pago.sdk.readers.bbpos;

import android.content.Context;

import sr.pago.sdk.SrPagoDefinitions;
import sr.pago.sdk.readers.BaseReader;

public class BbposAudio extends BaseReader {

    public BbposAudio(Context context) {
        super(context, SrPagoDefinitions.Reader.BBPOS_AUDIO_READER);
    }
}
