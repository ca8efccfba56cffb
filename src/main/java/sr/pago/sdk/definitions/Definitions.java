/*
 * Holds process-wide static settings: the credentials, the API base URL, fixed preference keys,
 * the expiry timestamp pattern and its zone, and strings used as a log tag, a message and API
 * error codes.
 */
package sr.pago.sdk.definitions;

/**
 * The names and formats that the SDK reads, the app's credentials from
 * SrPagoV2.setCredentials, and the payment API's address, a setting with no default.
 */
public class Definitions {
    private static String appKey;
    private static String appSecret;
    /**
     * ServiceCore joins this with each request path, so it must be set before any request.
     */
    private static String apiUrl;

    public static void setCredentials(String key, String secret) {
        appKey = key;
        appSecret = secret;
    }

    public static String APP_KEY() {
        return appKey;
    }

    public static String APP_SECRET() {
        return appSecret;
    }

    public static void setApiUrl(String url) {
        apiUrl = url;
    }

    public static String API_URL() {
        return apiUrl;
    }

    public static String KEY_TOKEN() {
        return "token";
    }

    public static String KEY_EXPIRATION_TOKEN() {
        return "token_expiration";
    }

    public static String TIMESTAMP() {
        // The pattern of the stored token expiry; ServiceCore formats it in the GMT zone.
        return "yyyy-MM-dd HH:mm:ss";
    }

    public static String GMT() {
        return "GMT";
    }

    public static String AUTH() {
        return "Auth";
    }

    public static String ALREADY() {
        return "The stored token is still valid";
    }

    public static String INVALID_APP_EXCEPTION() {
        // These three strings are matched against the API's error code.
        return "InvalidApplicationException";
    }

    public static String APP_KEY_FORMAT() {
        return "InvalidAppKeyFormatException";
    }

    public static String USER_NOT_FOUND_KEY() {
        return "UserNotFoundException";
    }
}
