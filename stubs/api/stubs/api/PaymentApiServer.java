package stubs.api;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the payment API server, not the real one: it listens on 127.0.0.1 at a free port
 * and is started by the tests and the example, never by the SDK. It logs in the apps it is given
 * (key, secret, package name), issues tokens that expire after an hour and checks them, records
 * charges, refusing a card number that fails the Luhn check or a past expiry date (MM/yy), and
 * refunds a recorded charge once.
 */
public class PaymentApiServer {
    private static final long TOKEN_SECONDS = 3600;

    private final HttpServer server;
    private final Map<String, String[]> apps = new ConcurrentHashMap<>();
    private final Map<String, Long> tokens = new ConcurrentHashMap<>();
    private final Map<String, JSONObject> charges = new ConcurrentHashMap<>();
    private final Set<String> refunded = ConcurrentHashMap.newKeySet();

    private static class Refusal extends Exception {
        final int status;
        final String code;

        Refusal(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    public PaymentApiServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void register(String key, String secret, String packageName) {
        apps.put(key, new String[]{secret, packageName});
    }

    public JSONObject getCharge(String transactionId) {
        return charges.get(transactionId);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JSONObject answer;
        try {
            JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/login")) {
                answer = login(request);
            } else {
                checkToken(exchange.getRequestHeaders().getFirst("Authorization"));
                if (path.equals("/payment")) {
                    answer = charge(request);
                } else if (path.startsWith("/devolution/")) {
                    answer = refund(path.substring("/devolution/".length()));
                } else {
                    throw new Refusal(404, "NotFoundException", path);
                }
            }
        } catch (Refusal refusal) {
            status = refusal.status;
            answer = error(refusal.code, refusal.getMessage());
        } catch (Exception e) {
            status = 400;
            answer = error("BadRequestException", String.valueOf(e));
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static JSONObject error(String code, String message) {
        JSONObject error = new JSONObject();
        try {
            error.put("code", code).put("message", message);
        } catch (Exception ignored) {
            // put fails only for a null name
        }
        return error;
    }

    private JSONObject login(JSONObject request) throws Exception {
        String key = request.optString("key");
        if (!key.matches("[A-Za-z0-9]{16,64}")) {
            throw new Refusal(400, "InvalidAppKeyFormatException", "Malformed application key");
        }
        String[] app = apps.get(key);
        if (app == null) {
            throw new Refusal(404, "UserNotFoundException", "No application has this key");
        }
        if (!app[0].equals(request.optString("secret"))) {
            throw new Refusal(401, "InvalidCredentialsException", "Wrong secret");
        }
        if (!app[1].equals(request.optString("package"))) {
            throw new Refusal(403, "InvalidApplicationException", "Package name not registered for this key");
        }
        String token = UUID.randomUUID().toString();
        long expires = System.currentTimeMillis() / 1000 + TOKEN_SECONDS;
        tokens.put(token, expires);
        return new JSONObject().put("token", token).put("expires", expires);
    }

    private void checkToken(String authorization) throws Refusal {
        Long expires = authorization == null ? null : tokens.get(authorization.replaceFirst("^Bearer ", ""));
        if (expires == null || expires <= System.currentTimeMillis() / 1000) {
            throw new Refusal(401, "InvalidTokenException", "Invalid or expired token");
        }
    }

    private JSONObject charge(JSONObject request) throws Exception {
        JSONObject card = request.getJSONObject("card");
        if (!passesLuhn(card.getString("number"))) {
            throw new Refusal(402, "InvalidCardException", "The card number is not valid");
        }
        YearMonth expiry = YearMonth.parse(card.getString("expiry"), DateTimeFormatter.ofPattern("MM/yy"));
        if (expiry.isBefore(YearMonth.now())) {
            throw new Refusal(402, "ExpiredCardException", "The card has expired");
        }
        String transactionId = UUID.randomUUID().toString();
        charges.put(transactionId, request);
        return new JSONObject().put("transaction", transactionId);
    }

    private JSONObject refund(String transactionId) throws Exception {
        if (!charges.containsKey(transactionId)) {
            throw new Refusal(404, "TransactionNotFoundException", "No such transaction");
        }
        if (!refunded.add(transactionId)) {
            throw new Refusal(409, "AlreadyRefundedException", "The transaction is already refunded");
        }
        return new JSONObject().put("transaction", transactionId);
    }

    private static boolean passesLuhn(String number) {
        if (!number.matches("\\d{12,19}")) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < number.length(); i++) {
            int digit = number.charAt(number.length() - 1 - i) - '0';
            if (i % 2 == 1) {
                digit = digit * 2 > 9 ? digit * 2 - 9 : digit * 2;
            }
            sum += digit;
        }
        return sum % 10 == 0;
    }
}
