// Stand-in for the Flurry analytics agent, a service that cannot be reached here.
// A plain stand-in: sessions and events are accepted and nothing is sent.
package com.flurry.android;

import android.content.Context;

import java.util.Map;

public class FlurryAgent {
    public static class Builder {
        public Builder withLogEnabled(boolean enabled) {
            return this;
        }

        public void build(Context context, String apiKey) {
        }
    }

    public static void setReportLocation(boolean report) {
    }

    public static void onStartSession(Context context) {
    }

    public static void logEvent(String event) {
    }

    public static void logEvent(String event, Map<String, String> parameters) {
    }
}
