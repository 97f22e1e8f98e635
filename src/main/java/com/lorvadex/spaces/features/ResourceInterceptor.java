package com.lorvadex.spaces.features;

import android.content.Context;
import android.net.Uri;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Loads the store page's resources for its WebView and keeps each one in the app's cache, so that
 * a store page that was seen once still shows when its host cannot be reached. Called on the
 * WebView's background thread for every request.
 */
public class ResourceInterceptor {
    private static final int TIMEOUT_MS = 15000;

    private final File cacheDir;

    public ResourceInterceptor(Context context) {
        cacheDir = new File(context.getCacheDir(), "store");
    }

    /**
     * @return the resource, fresh from its host or else the cached copy; null for a resource that
     * is neither http(s) nor cached, which the WebView then loads itself (and reports its error)
     */
    public WebResourceResponse intercept(String url) {
        String scheme = Uri.parse(url).getScheme();
        if (!"http".equals(scheme) && !"https".equals(scheme)) {
            return null;
        }
        String key = key(url);
        File body = new File(cacheDir, key);
        File type = new File(cacheDir, key + ".type");
        try {
            fetch(url, body, type);
        } catch (IOException e) {
            // Offline, or the host failed: the cached copy, if there is one.
        }
        if (!body.isFile() || !type.isFile()) {
            return null;
        }
        try {
            String[] contentType = read(type).split(";\\s*charset=", 2);
            return new WebResourceResponse(contentType[0].trim(),
                    contentType.length > 1 ? contentType[1].trim() : null, new FileInputStream(body));
        } catch (IOException e) {
            return null;
        }
    }

    private void fetch(String url, File body, File type) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
            }
            String contentType = connection.getContentType();
            if (!cacheDir.isDirectory() && !cacheDir.mkdirs()) {
                throw new IOException("no cache directory " + cacheDir);
            }
            File part = new File(cacheDir, body.getName() + ".part");
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(part)) {
                copy(in, out);
            }
            write(type, contentType == null ? "application/octet-stream" : contentType);
            if (!part.renameTo(body)) {
                throw new IOException("cannot keep " + url);
            }
        } finally {
            connection.disconnect();
        }
    }

    private static String key(String url) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(url.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
    }

    private static String read(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copy(in, out);
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    private static void write(File file, String text) throws IOException {
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }
}
