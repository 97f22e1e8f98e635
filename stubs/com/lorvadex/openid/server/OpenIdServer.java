package com.lorvadex.openid.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.lorvadex.standin.LoopbackTls;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

/**
 * Stand-in for the sign-in provider, an OpenID server outside: an HTTPS server on this machine's
 * loopback with the stand-in servers' certificate (LoopbackTls). It serves the discovery document,
 * registers clients (dynamic registration), answers the browser step of the authorization with a
 * redirect that carries a code (for the account set with signIn, as if its user had signed in),
 * exchanges the code for an access token (client secret, redirect URI and PKCE checked) and answers
 * userinfo for a valid bearer token. host() is the value of the setting persist.sys.oauth_server,
 * which points the app's discovery URI at it.
 */
public final class OpenIdServer {
    public static final String DISCOVERY = "/.well-known/openid-configuration";

    /** A registered client: its secret and redirect URIs. */
    private static final class Client {
        final String secret;
        final List<String> redirectUris;

        Client(String secret, List<String> redirectUris) {
            this.secret = secret;
            this.redirectUris = redirectUris;
        }
    }

    /** An issued code: for whom, to which client and redirect, with its PKCE challenge. */
    private static final class Grant {
        final String clientId;
        final String redirectUri;
        final String challenge;
        final String account;

        Grant(String clientId, String redirectUri, String challenge, String account) {
            this.clientId = clientId;
            this.redirectUri = redirectUri;
            this.challenge = challenge;
            this.account = account;
        }
    }

    private final HttpsServer server;
    private final SSLContext ssl;
    private final Map<String, Client> clients = new ConcurrentHashMap<>();
    private final Map<String, Grant> codes = new ConcurrentHashMap<>();
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private volatile String account;

    public OpenIdServer() throws IOException, GeneralSecurityException {
        ssl = LoopbackTls.context();
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.start();
    }

    /** host:port, for persist.sys.oauth_server. */
    public String host() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    public String url(String path) {
        return "https://" + host() + path;
    }

    /** Sockets that trust this server's certificate, as a device that knows it. */
    public SSLSocketFactory trust() {
        return ssl.getSocketFactory();
    }

    /** The account ("sub") whose user signs in at the browser step; null: nobody signs in. */
    public void signIn(String sub) {
        account = sub;
    }

    /** The account that an access token was issued for, or null for an unknown token. */
    public String accountOf(String accessToken) {
        return accessToken == null ? null : tokens.get(accessToken);
    }

    /** The methods and paths requested so far, in order. */
    public List<String> requests() {
        return requests;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        requests.add(method + " " + path);
        try {
            if ("GET".equals(method) && DISCOVERY.equals(path)) {
                json(exchange, 200, discovery());
            } else if ("POST".equals(method) && "/register".equals(path)) {
                register(exchange);
            } else if ("GET".equals(method) && "/authorize".equals(path)) {
                authorize(exchange);
            } else if ("POST".equals(method) && "/token".equals(path)) {
                token(exchange);
            } else if ("GET".equals(method) && "/userinfo".equals(path)) {
                userInfo(exchange);
            } else {
                // The discovery document advertises /jwks, but no branch serves it, so a request
                // there gets this 404; an OpenID Connect provider serves its signing keys at its
                // jwks_uri.
                send(exchange, 404, "text/plain", "not found: " + method + " " + path);
            }
        } catch (JSONException e) {
            json(exchange, 400, error("invalid_request", e.getMessage()));
        }
    }

    private JSONObject discovery() throws JSONException {
        return new JSONObject()
                .put("issuer", url(""))
                .put("authorization_endpoint", url("/authorize"))
                .put("token_endpoint", url("/token"))
                .put("userinfo_endpoint", url("/userinfo"))
                .put("registration_endpoint", url("/register"))
                .put("jwks_uri", url("/jwks"))
                .put("response_types_supported", new JSONArray().put("code"))
                .put("subject_types_supported", new JSONArray().put("public"))
                .put("id_token_signing_alg_values_supported", new JSONArray().put("RS256"))
                .put("token_endpoint_auth_methods_supported", new JSONArray().put("client_secret_basic"))
                .put("code_challenge_methods_supported", new JSONArray().put("S256"))
                .put("scopes_supported", new JSONArray().put("openid"));
    }

    /** Dynamic registration: redirect URIs are required, the client authenticates with a secret. */
    private void register(HttpExchange exchange) throws IOException, JSONException {
        JSONObject request = new JSONObject(body(exchange));
        JSONArray uris = request.optJSONArray("redirect_uris");
        String authMethod = request.optString("token_endpoint_auth_method", "client_secret_basic");
        if (uris == null || uris.length() == 0) {
            json(exchange, 400, error("invalid_redirect_uri", "redirect_uris is required"));
            return;
        } else if (!"client_secret_basic".equals(authMethod)) {
            json(exchange, 400, error("invalid_client_metadata", "unsupported " + authMethod));
            return;
        }
        List<String> redirectUris = new CopyOnWriteArrayList<>();
        for (int i = 0; i < uris.length(); i++) {
            redirectUris.add(uris.getString(i));
        }
        String clientId = "client-" + UUID.randomUUID();
        String secret = UUID.randomUUID().toString();
        clients.put(clientId, new Client(secret, redirectUris));
        json(exchange, 201, new JSONObject().put("client_id", clientId).put("client_secret", secret)
                .put("client_secret_expires_at", 0).put("redirect_uris", uris)
                .put("token_endpoint_auth_method", authMethod));
    }

    /** The browser step: the signed-in account grants a code, sent back by redirect. */
    private void authorize(HttpExchange exchange) throws IOException {
        Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
        Client client = clients.get(String.valueOf(query.get("client_id")));
        String redirectUri = query.get("redirect_uri");
        if (client == null || !client.redirectUris.contains(redirectUri)) {
            send(exchange, 400, "text/plain", "unknown client or redirect_uri");
            return;
        }
        String answer;
        String scope = String.valueOf(query.get("scope"));
        if (!"code".equals(query.get("response_type"))) {
            answer = "error=unsupported_response_type";
        } else if (!(" " + scope + " ").contains(" openid ") || query.get("code_challenge") == null
                || !"S256".equals(query.get("code_challenge_method"))) {
            answer = "error=invalid_request";
        } else if (account == null) {
            answer = "error=access_denied";
        } else {
            String code = UUID.randomUUID().toString();
            // A code here stays valid until it is exchanged, with no time limit; under OAuth 2.0 a
            // provider makes authorization codes expire shortly after issue.
            codes.put(code, new Grant(query.get("client_id"), redirectUri, query.get("code_challenge"), account));
            answer = "code=" + code;
        }
        if (query.get("state") != null) {
            answer += "&state=" + URLEncoder.encode(query.get("state"), StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Location", redirectUri + "?" + answer);
        exchange.sendResponseHeaders(302, -1);
        exchange.close();
    }

    /** The code exchange: client secret (basic), code, redirect URI and PKCE verifier must match. */
    private void token(HttpExchange exchange) throws IOException, JSONException {
        Map<String, String> form = form(body(exchange));
        String[] credentials = basic(exchange.getRequestHeaders().getFirst("Authorization"));
        Client client = credentials == null ? null : clients.get(credentials[0]);
        if (client == null || !client.secret.equals(credentials[1])) {
            json(exchange, 401, error("invalid_client", "client authentication failed"));
            return;
        }
        Grant grant = codes.remove(String.valueOf(form.get("code")));
        if (!"authorization_code".equals(form.get("grant_type"))) {
            json(exchange, 400, error("unsupported_grant_type", form.get("grant_type")));
        } else if (grant == null || !grant.clientId.equals(credentials[0])
                || !grant.redirectUri.equals(form.get("redirect_uri"))
                || !grant.challenge.equals(challenge(form.get("code_verifier")))) {
            json(exchange, 400, error("invalid_grant", "code, redirect_uri or code_verifier do not match"));
        } else {
            String accessToken = UUID.randomUUID().toString();
            // The token is recorded with no expiry, so accountOf and userinfo keep accepting it
            // after the 3600 seconds stated in the response; a provider rejects a token once it
            // has expired.
            tokens.put(accessToken, grant.account);
            // The response has no id_token, unlike an OpenID Connect provider, which includes one
            // in the token response of an authorization code flow with the openid scope.
            json(exchange, 200, new JSONObject().put("access_token", accessToken)
                    .put("token_type", "Bearer").put("expires_in", 3600).put("scope", "openid"));
        }
    }

    private void userInfo(HttpExchange exchange) throws IOException, JSONException {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String sub = authorization != null && authorization.startsWith("Bearer ")
                ? accountOf(authorization.substring(7)) : null;
        if (sub == null) {
            exchange.getResponseHeaders().set("WWW-Authenticate", "Bearer error=\"invalid_token\"");
            json(exchange, 401, error("invalid_token", "unknown access token"));
        } else {
            json(exchange, 200, new JSONObject().put("sub", sub));
        }
    }

    /** The S256 challenge of a PKCE verifier. */
    private static String challenge(String verifier) {
        if (verifier == null) {
            return null;
        }
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(hash);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Client id and secret of HTTP basic authentication, each form-encoded; null without it. */
    private static String[] basic(String header) {
        if (header == null || !header.startsWith("Basic ")) {
            return null;
        }
        String[] parts = new String(Base64.getDecoder().decode(header.substring(6).trim()),
                StandardCharsets.UTF_8).split(":", 2);
        return parts.length < 2 ? null : new String[]{URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                URLDecoder.decode(parts[1], StandardCharsets.UTF_8)};
    }

    private static JSONObject error(String code, String description) {
        try {
            return new JSONObject().put("error", code).put("error_description", description);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String body(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static Map<String, String> form(String raw) {
        Map<String, String> values = new HashMap<>();
        if (raw != null && !raw.isEmpty()) {
            for (String pair : raw.split("&")) {
                String[] parts = pair.split("=", 2);
                values.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                        parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
            }
        }
        return values;
    }

    private static void json(HttpExchange exchange, int status, JSONObject body) throws IOException {
        send(exchange, status, "application/json", body.toString());
    }

    private static void send(HttpExchange exchange, int status, String type, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
