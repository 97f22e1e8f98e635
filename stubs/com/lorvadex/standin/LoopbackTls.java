package com.lorvadex.standin;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * The TLS of the stand-in servers on this machine's loopback: one key pair with a certificate for
 * 127.0.0.1, made once by the JDK's keytool. Each stand-in HTTPS server serves with it, and a
 * device that trusts it (the context's socket factory) trusts them all.
 */
public final class LoopbackTls {
    private static final String PASSWORD = "loopback-stand-in";
    private static SSLContext context;

    private LoopbackTls() {
    }

    public static synchronized SSLContext context() throws IOException, GeneralSecurityException {
        if (context == null) {
            KeyStore keys = createKeys();
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(keys, PASSWORD.toCharArray());
            TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagers.init(keys);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
            context = ssl;
        }
        return context;
    }

    private static KeyStore createKeys() throws IOException, GeneralSecurityException {
        File file = File.createTempFile("loopback", ".p12");
        if (!file.delete()) {
            throw new IOException("cannot use " + file);
        }
        String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
        Process process = new ProcessBuilder(keytool, "-genkeypair", "-alias", "loopback", "-keyalg", "RSA",
                "-keysize", "2048", "-validity", "2", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1",
                "-storetype", "PKCS12", "-keystore", file.getPath(), "-storepass", PASSWORD,
                "-keypass", PASSWORD).redirectErrorStream(true).start();
        try {
            if (process.waitFor() != 0) {
                throw new IOException("keytool failed: " + new String(process.getInputStream().readAllBytes(),
                        StandardCharsets.UTF_8));
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException(e);
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file)) {
            keys.load(in, PASSWORD.toCharArray());
        } finally {
            file.delete();
        }
        return keys;
    }
}
