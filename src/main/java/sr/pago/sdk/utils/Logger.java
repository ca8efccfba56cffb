/*
 * Both methods write through android.util.Log only while the static switch is on; the switch
 * covers the whole process, so it governs every tag at once.
 */
package sr.pago.sdk.utils;

import android.util.Log;

/**
 * The SDK's log, silent until SrPagoV2.canLog(true).
 */
public class Logger {
    private static boolean enabled = false;

    public static void enableLog(boolean enable) {
        enabled = enable;
    }

    public static void logMessage(String tag, String message) {
        if (enabled) {
            Log.d(tag, message);
        }
    }

    public static void logWarning(String tag, String message) {
        if (enabled) {
            Log.w(tag, message);
        }
    }
}
