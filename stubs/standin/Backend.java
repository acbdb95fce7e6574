package standin;

import com.bratedex.swung.network.HttpClientHolder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the app's backend, whose HTTPS API can't be had here: a small HTTP server on this
 * machine serving the paths the app calls. Accounts come from accounts.json and news from
 * news.json beside this file; access tokens are made at login and kept in memory until revoked.
 * Every request is printed and kept with its body (received). The app is pointed at it through
 * HttpClientHolder's setting (pointAppHere).
 *
 * Alone: mvn -q test-compile exec:exec@backend -Dport=8080 [-Dlogging=mobile-logging]
 */
public class Backend {

    private static final Path DATA = Path.of("stubs", "standin");

    private final HttpServer server;
    private final JSONArray accounts;
    private final JSONArray news;
    private final Map<String, JSONObject> accountsByToken = new ConcurrentHashMap<>();
    private final List<Map.Entry<String, JSONObject>> received = new CopyOnWriteArrayList<>();
    private volatile boolean mobileLogging;

    private Backend(int port) throws IOException, JSONException {
        accounts = new JSONArray(Files.readString(DATA.resolve("accounts.json")));
        news = new JSONArray(Files.readString(DATA.resolve("news.json")));
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts on the port, or on a free one for 0. */
    public static Backend start(int port) throws IOException, JSONException {
        return new Backend(port);
    }

    public static void main(String[] args) throws Exception {
        Backend backend = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        backend.setMobileLogging(args.length > 1 && args[1].equals("mobile-logging"));
        System.out.println("Backend stand-in on " + backend.url());
    }

    public String url() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    /** Points every request of the app at this server. */
    public Backend pointAppHere() {
        System.setProperty(HttpClientHolder.BACKEND_PROPERTY, url());
        return this;
    }

    /** What /api/v1/internal/debug/configuration answers for is_mobile_logging_enabled. */
    public void setMobileLogging(boolean enabled) {
        mobileLogging = enabled;
    }

    /** The bodies received on a path, in order; form fields come as a JSON object too. */
    public List<JSONObject> received(String path) {
        List<JSONObject> bodies = new ArrayList<>();
        for (Map.Entry<String, JSONObject> request : received) {
            if (request.getKey().equals(path)) {
                bodies.add(request.getValue());
            }
        }
        return bodies;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        try {
            JSONObject body = parse(text, exchange.getRequestHeaders().getFirst("Content-Type"));
            received.add(Map.entry(path, body));
            System.out.println("Backend stand-in: " + exchange.getRequestMethod() + " " + path + " " + body);
            JSONObject account = accountsByToken.get(bearer(exchange));
            switch (path) {
                case "/oauth2/token":
                    login(exchange, body);
                    return;
                case "/oauth2/revoke":
                    accountsByToken.remove(body.optString("token"));
                    answer(exchange, 200, new JSONObject());
                    return;
                case "/api/v1/token/validate":
                    if (account == null) {
                        answer(exchange, 401, new JSONObject().put("error", "invalid_token"));
                    } else {
                        answer(exchange, 200, new JSONObject().put("profile_id", account.getString("profile_id")));
                    }
                    return;
                case "/api/v1/data":
                    answer(exchange, account == null ? 401 : 200, new JSONObject());
                    return;
                case "/api/v1/internal/news/latest":
                    answer(exchange, 200, latestNews());
                    return;
                case "/api/v1/internal/debug/configuration":
                    answer(exchange, 200, new JSONObject().put("is_mobile_logging_enabled", mobileLogging));
                    return;
                case "/api/v1/internal/debug/log":
                case "/api/v1/internal/bi":
                case "/api/v1/internal/push-notification-tokens":
                    answer(exchange, 200, new JSONObject());
                    return;
                default:
                    answer(exchange, 404, new JSONObject().put("error", "not_found"));
            }
        } catch (JSONException e) {
            answer(exchange, 400, "{\"error\":\"bad_request\"}");
        }
    }

    private void login(HttpExchange exchange, JSONObject form) throws IOException, JSONException {
        for (int i = 0; i < accounts.length(); i++) {
            JSONObject account = accounts.getJSONObject(i);
            if ("password".equals(form.optString("grant_type"))
                    && account.getString("email").equals(form.optString("username"))
                    && account.getString("password").equals(form.optString("password"))) {
                String token = UUID.randomUUID().toString();
                accountsByToken.put(token, account);
                answer(exchange, 200, new JSONObject().put("access_token", token).put("token_type", "bearer"));
                return;
            }
        }
        answer(exchange, 400, new JSONObject().put("error", "invalid_grant"));
    }

    private JSONObject latestNews() throws JSONException {
        JSONObject latest = news.getJSONObject(0);
        for (int i = 1; i < news.length(); i++) {
            if (news.getJSONObject(i).getString("published_at").compareTo(latest.getString("published_at")) > 0) {
                latest = news.getJSONObject(i);
            }
        }
        return latest;
    }

    private static String bearer(HttpExchange exchange) {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        return authorization != null && authorization.startsWith("Bearer ") ? authorization.substring(7) : "";
    }

    private static JSONObject parse(String text, String contentType) throws JSONException {
        JSONObject body = new JSONObject();
        if (text.isEmpty()) {
            return body;
        }
        if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded")) {
            for (String field : text.split("&")) {
                String[] pair = field.split("=", 2);
                body.put(URLDecoder.decode(pair[0], StandardCharsets.UTF_8),
                        pair.length > 1 ? URLDecoder.decode(pair[1], StandardCharsets.UTF_8) : "");
            }
            return body;
        }
        return new JSONObject(text);
    }

    private static void answer(HttpExchange exchange, int status, JSONObject body) throws IOException {
        answer(exchange, status, body.toString());
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
