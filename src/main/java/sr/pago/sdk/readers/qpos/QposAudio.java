/*
 * The QPOS audio-jack reader, connecting through the base class's default port.
 */
package sr.pago.sdk.readers.qpos;

import android.content.Context;

import sr.pago.sdk.SrPagoDefinitions;

public class QposAudio extends QposReader {

    public QposAudio(Context context) {
        super(context, SrPagoDefinitions.Reader.QPOS_AUDIO_READER);
    }
}
