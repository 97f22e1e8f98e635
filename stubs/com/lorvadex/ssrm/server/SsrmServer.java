package com.lorvadex.ssrm.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.lorvadex.standin.LoopbackTls;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

/**
 * Stand-in for the space store's recommendation server (SSRM), which is outside: an HTTPS server on
 * this machine's loopback. It serves the recommended page of each view ("featured", "all") that
 * the run gives it, for a request with the grid query that the app sends, and the files (such as
 * an app's APK) that the pages link to. Its certificate is the stand-in servers' (LoopbackTls);
 * trust() is the socket factory of a device that trusts it. host() is the value of the
 * setting persist.sys.ssrm_server, which points the app at it.
 */
public final class SsrmServer {
    public static final String RECOMMENDED = "/api/v2/device/spaces/recommended";

    private final HttpsServer server;
    private final SSLContext ssl;
    private final Map<String, String> pages = new ConcurrentHashMap<>();
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final List<String> requests = new CopyOnWriteArrayList<>();

    public SsrmServer() throws IOException, GeneralSecurityException {
        ssl = LoopbackTls.context();
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.start();
    }

    /** host:port, for persist.sys.ssrm_server. */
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

    /** The recommended page for a view: "featured" or "all". */
    public void setPage(String view, String html) {
        pages.put(view, html);
    }

    /** A file at a path, such as an APK that a page links to. */
    public void putFile(String path, byte[] content) {
        files.put(path, content);
    }

    /** The paths and queries requested so far, in order. */
    public List<String> requests() {
        return requests;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        requests.add(exchange.getRequestURI().toString());
        String path = exchange.getRequestURI().getPath();
        if (!"GET".equals(exchange.getRequestMethod())) {
            send(exchange, 405, "text/plain", "GET only".getBytes(StandardCharsets.UTF_8));
        } else if (RECOMMENDED.equals(path)) {
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            String page = pages.get(String.valueOf(query.get("view")));
            if (!query.containsKey("layout") || !query.containsKey("cols") || !query.containsKey("rows")) {
                send(exchange, 400, "text/plain", "layout, cols and rows are required".getBytes(StandardCharsets.UTF_8));
            } else if (page == null) {
                send(exchange, 404, "text/plain", ("no page for view " + query.get("view")).getBytes(StandardCharsets.UTF_8));
            } else {
                send(exchange, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
            }
        } else if (files.containsKey(path)) {
            send(exchange, 200, "application/vnd.android.package-archive", files.get(path));
        } else {
            send(exchange, 404, "text/plain", ("not found: " + path).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> values = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] parts = pair.split("=", 2);
                values.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                        parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
            }
        }
        return values;
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
