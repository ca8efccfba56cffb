package sr.pago.sdk.model;

import org.json.JSONObject;

/**
 * One answer of the payment API: its code and message, and the whole body for other fields.
 */
public class SPResponse {
    private final String code;
    private final String message;
    private final JSONObject body;

    public SPResponse(String code, String message, JSONObject body) {
        this.code = code;
        this.message = message;
        this.body = body;
    }

    public SPResponse(JSONObject body) {
        this(body.optString("code"), body.optString("message"), body);
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public JSONObject getBody() {
        return body;
    }
}
