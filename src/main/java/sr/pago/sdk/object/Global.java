/*
 * Wraps one private SharedPreferences file that holds the SDK's string settings, such as the
 * token, its expiry, the reader and the Bluetooth address.
 */
package sr.pago.sdk.object;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's preferences. A key never set, or set to null, reads as "pxlNull".
 */
public class Global {
    private static final String PREFERENCES = "sr.pago.sdk";

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public static String getStringKey(Context context, String key) {
        // Callers detect a missing value by comparing with "pxlNull", not with null.
        return preferences(context).getString(key, "pxlNull");
    }

    public static void setStringKey(Context context, String key, String value) {
        // apply writes to disk later, but the next read in this process already sees the value.
        preferences(context).edit().putString(key, value).apply();
    }

    public static void clearAll(Context context) {
        // Removes every key in the file, including the token and the expiry.
        preferences(context).edit().clear().apply();
    }
}
