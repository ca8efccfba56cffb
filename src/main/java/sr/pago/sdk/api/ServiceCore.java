/*
 * Sends one POST to the payment API per call, on a new thread, and delivers the parsed answer to a
 * WebServiceListener on the main looper. The action picks the path and the body: login posts the
 * app key, secret and package name and, on success, stores the token and its expiry in Global,
 * while the other actions send the stored token as a bearer header. A status below 400 counts as
 * success; any other status, or any exception on the way, is reported through onError.
 */
package sr.pago.sdk.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Scanner;
import java.util.TimeZone;

import sr.pago.sdk.connection.WebServiceListener;
import sr.pago.sdk.definitions.Definitions;
import sr.pago.sdk.model.SPResponse;
import sr.pago.sdk.object.Global;
import sr.pago.sdk.utils.Logger;

/**
 * Client of the payment API at Definitions.API_URL(). Each call runs on its own thread and its
 * outcome reaches the listener on the main thread. Action 5 logs the app in and stores the token
 * and its expiry; the other actions send the stored token.
 */
public class ServiceCore {
    private static final String TAG = "ServiceCore";
    /**
     * Action codes go back to the listener unchanged, so one listener can tell its calls apart;
     * only LOGIN skips the bearer header.
     */
    public static final int LOGIN = 5;
    public static final int PAYMENT = 6;
    public static final int DEVOLUTION = 7;

    private final Context context;

    public ServiceCore(Context context) {
        this.context = context;
    }

    /**
     * @param body          what a payment sends; the login builds its own
     * @param transactionId the transaction that a devolution refunds
     */
    public void executeService(final int action, final WebServiceListener listener, final JSONObject body, final String transactionId) {
        // The caller returns at once; the answer arrives later on the main looper, never on the
        // calling thread.
        new Thread(() -> call(action, listener, body, transactionId)).start();
    }

    private void call(int action, WebServiceListener listener, JSONObject body, String transactionId) {
        SPResponse response;
        // Stays 0 when the failure happens before a response code is read, so listeners see status
        // 0 for connection errors.
        int status = 0;
        boolean success = false;
        try {
            // Any action other than LOGIN or PAYMENT takes the devolution path; for example,
            // action 7 with id "abc" posts to /devolution/abc.
            String path = action == LOGIN ? "/login" : action == PAYMENT ? "/payment" : "/devolution/" + transactionId;
            // API_URL has no default, so it must be set before the first call; with it unset, the
            // URL fails to parse and the call ends as a ConnectionException.
            HttpURLConnection connection = (HttpURLConnection) new URL(Definitions.API_URL() + path).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            if (action == LOGIN) {
                // Login ignores the body it was given and builds its own from the credentials in
                // Definitions and the host package name.
                body = new JSONObject().put("key", Definitions.APP_KEY()).put("secret", Definitions.APP_SECRET())
                        .put("package", context.getPackageName());
            } else {
                // With no token stored this sends "Bearer pxlNull", because Global reads a missing
                // key as that string.
                connection.setRequestProperty("Authorization", "Bearer " + Global.getStringKey(context, Definitions.KEY_TOKEN()));
            }
            OutputStream out = connection.getOutputStream();
            // A null body, as devolutions pass, is sent as an empty JSON object.
            out.write((body == null ? "{}" : body.toString()).getBytes(StandardCharsets.UTF_8));
            out.close();
            status = connection.getResponseCode();
            // Error bodies are read from the error stream, so the API's code and message still
            // reach onError.
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            // The "\\A" delimiter makes the Scanner return the whole stream as one token; a body
            // that is not JSON throws and becomes a ConnectionException.
            JSONObject json = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
            response = new SPResponse(json);
            if (status < 400 && action == LOGIN) {
                // The API's "expires" is in seconds and is multiplied by 1000 into milliseconds,
                // then written in the TIMESTAMP pattern in GMT; AuthTest reads it back with the
                // same pattern and zone.
                SimpleDateFormat dateFormat = new SimpleDateFormat(Definitions.TIMESTAMP(), Locale.US);
                dateFormat.setTimeZone(TimeZone.getTimeZone(Definitions.GMT()));
                String expiration = dateFormat.format(new Date(json.getLong("expires") * 1000));
                Global.setStringKey(context, Definitions.KEY_TOKEN(), json.getString("token"));
                Global.setStringKey(context, Definitions.KEY_EXPIRATION_TOKEN(), expiration);
            }
            // Set only after parsing and storing, so a 2xx login whose body lacks "token" or
            // "expires" throws first and is reported as an error.
            success = status < 400;
        } catch (Exception e) {
            // Code "ConnectionException", with the exception's text as the message and no body.
            response = new SPResponse("ConnectionException", String.valueOf(e), null);
        }
        Logger.logMessage(TAG, "action " + action + " -> " + status + " " + response.getCode());
        final SPResponse result = response;
        final int statusCode = status;
        final boolean succeeded = success;
        // Because listeners always run on the main thread, tests must idle the main looper to see
        // a result.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (succeeded) {
                listener.onSuccess(action, result, statusCode);
            } else {
                listener.onError(action, result, statusCode);
            }
        });
    }
}
