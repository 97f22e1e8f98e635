package com.lorvadex.ssms.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the spaces management server (SSMS), which is outside: an HTTP server on this
 * machine's loopback with its recover endpoint, POST /api/v3/user/spaces/{registration id}/recover.
 * It recovers a registered space when the request's JSON names the recovery account type, an
 * openid scope, and an account that the sign-in provider issued the access token for (asked of
 * the provider through accountOfToken); it then tells the device, as its push through the secure
 * space client connection would (onRecovered, with the registration id). url() is the value of the
 * space's ssms_server_url.
 */
public final class SsmsServer {
    private static final Pattern RECOVER = Pattern.compile("/api/v3/user/spaces/([^/]+)/recover");

    private final HttpServer server;
    private final Function<String, String> accountOfToken;
    private final Consumer<String> onRecovered;
    private final Set<String> registrations = ConcurrentHashMap.newKeySet();
    private final List<String> recovered = new CopyOnWriteArrayList<>();

    /**
     * @param accountOfToken the account that the sign-in provider issued a token for, or null
     * @param onRecovered told the registration id of each space recovered
     */
    public SsmsServer(Function<String, String> accountOfToken, Consumer<String> onRecovered) throws IOException {
        this.accountOfToken = accountOfToken;
        this.onRecovered = onRecovered;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** A space that registered with this server under the id. */
    public void register(String registrationId) {
        registrations.add(registrationId);
    }

    /** The registration ids of the spaces recovered so far, in order. */
    public List<String> recovered() {
        return recovered;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Matcher path = RECOVER.matcher(exchange.getRequestURI().getPath());
        if (!path.matches()) {
            send(exchange, 404, "{\"error\":\"not found\"}");
            return;
        }
        String registrationId = path.group(1);
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        JSONObject request;
        try (InputStream in = exchange.getRequestBody()) {
            request = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (JSONException e) {
            request = null;
        }
        if (!"POST".equals(exchange.getRequestMethod())) {
            send(exchange, 405, "{\"error\":\"POST only\"}");
        } else if (type == null || !type.startsWith("application/json") || request == null) {
            send(exchange, 400, "{\"error\":\"a JSON body is required\"}");
        } else if (!registrations.contains(registrationId)) {
            send(exchange, 404, "{\"error\":\"unknown space\"}");
        } else if (!"com.google".equals(request.optString("type"))
                || !(" " + request.optString("scope") + " ").contains(" openid ")) {
            send(exchange, 400, "{\"error\":\"unsupported account type or scope\"}");
        } else if (request.optString("account").isEmpty()
                || !request.optString("account").equals(accountOfToken.apply(request.optString("token")))) {
            send(exchange, 403, "{\"error\":\"the token is not the account's\"}");
        } else {
            recovered.add(registrationId);
            send(exchange, 200, "{\"status\":\"recovering\"}");
            onRecovered.accept(registrationId);
        }
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
