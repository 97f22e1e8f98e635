/*
 * Starts a Flurry session when it is constructed and forwards non-empty event names, with optional
 * details, to FlurryAgent. The API key is picked once from the ro.debuggable system property.
 */
package com.lorvadex.spaces.analytics;

import android.content.Context;
import android.text.TextUtils;

import com.flurry.android.FlurryAgent;
import com.lorvadex.android.ssm.SystemPropertyUtils;

import java.lang.ref.WeakReference;
import java.util.Map;

public class FlurryReporter implements EventReporter {

    /**
     * Read once, when the class is initialised; only the value 1 counts as debuggable.
     */
    public static final boolean isDebuggable = SystemPropertyUtils.getIntProperty("ro.debuggable", 0) == 1;

    private String apiKey = null;

    private boolean sessionStarted = false;

    private WeakReference<Context> contextRef;

    public FlurryReporter(Context context) {
        contextRef = new WeakReference<>(context);
        // sessionStarted is always false for a new instance, so every construction builds the
        // agent and starts a session; the flag then gates logEvent.
        if (!sessionStarted) {
            FlurryAgent.Builder builder = new FlurryAgent.Builder().withLogEnabled(true);
            builder.build(contextRef.get(), getApiKey());
            sessionStarted = true;

            FlurryAgent.setReportLocation(false);
            FlurryAgent.onStartSession(contextRef.get());
        }
    }

    /**
     * Cached after the first call, with the choice made by isDebuggable.
     */
    private String getApiKey() {
        if (apiKey == null) {
            if (isDebuggable) {
                apiKey = "FLURRY_API_KEY_DEBUG"; // dev
            } else {
                apiKey = "FLURRY_API_KEY_RELEASE"; // prod
            }
        }
        return apiKey;
    }

    @Override
    public void logEvent(String event) {
        // Null or empty event names are dropped silently.
        if (sessionStarted && !TextUtils.isEmpty(event)) {
            FlurryAgent.logEvent(event);
        }
    }

    @Override
    public void logEvent(String event, Map<String, String> extra) {
        if (sessionStarted && !TextUtils.isEmpty(event)) {
            FlurryAgent.logEvent(event, extra);
        }
    }
}
