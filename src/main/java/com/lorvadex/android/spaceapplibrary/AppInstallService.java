/*
 * Each intent runs on the IntentService worker thread, one at a time, and comes in two kinds: a
 * download request or the installer's status callback. A download request creates a full-install
 * session, streams the APK at the URL into it and commits it. The commit carries a PendingIntent
 * aimed back at this service; the installer later delivers that intent with EXTRA_STATUS, which
 * routes it to onInstallStatus. If any IOException occurs after the session was created, the
 * session is abandoned.
 */
package com.lorvadex.android.spaceapplibrary;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads an app's APK from the URL in "extra_download_url" and hands it to the system's
 * package installer in an install session. The installer answers this service: when the user must
 * confirm the install, the service starts the installer's confirmation screen.
 */
public class AppInstallService extends IntentService {
    private static final String TAG = AppInstallService.class.getSimpleName();

    public AppInstallService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        // Checked before the URL, so a status callback, which carries no download URL, never
        // starts a download.
        if (intent.hasExtra(PackageInstaller.EXTRA_STATUS)) {
            onInstallStatus(intent);
            return;
        }
        String url = intent.getStringExtra("extra_download_url");
        if (url == null) {
            return;
        }
        PackageInstaller installer = getPackageManager().getPackageInstaller();
        // -1 means createSession has not succeeded yet, so the catch abandons only a session that
        // exists.
        int sessionId = -1;
        try {
            sessionId = installer.createSession(
                    new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL));
            try (PackageInstaller.Session session = installer.openSession(sessionId)) {
                download(url, session);
                Intent status = new Intent(this, AppInstallService.class);
                // Using the session id as the request code gives each session its own
                // PendingIntent; FLAG_UPDATE_CURRENT refreshes an existing one that has the same
                // id.
                session.commit(PendingIntent.getService(this, sessionId, status,
                        PendingIntent.FLAG_UPDATE_CURRENT).getIntentSender());
            }
        } catch (IOException e) {
            Log.w(TAG, "Cannot install " + url, e);
            if (sessionId != -1) {
                installer.abandonSession(sessionId);
            }
        }
    }

    private void download(String url, PackageInstaller.Session session) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            try (InputStream in = connection.getInputStream();
                 OutputStream out = session.openWrite("base.apk", 0, connection.getContentLength())) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
                // fsync flushes the written bytes to storage before the stream closes and the
                // session is committed.
                session.fsync(out);
            }
        } finally {
            connection.disconnect();
        }
    }

    private void onInstallStatus(Intent intent) {
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            if (confirm != null) {
                // NEW_TASK is required because a service has no activity task to start the
                // confirmation screen in.
                startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        } else if (status != PackageInstaller.STATUS_SUCCESS) {
            Log.w(TAG, "Install failed: " + intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE));
        }
    }
}
