/*
 * A ReporterFactory that builds a FlurryReporter; the public no-arg constructor lets
 * AnalyticsReporter create it by reflection. A null context is rejected with
 * IllegalArgumentException.
 */
package com.lorvadex.spaces.analytics;

import android.content.Context;

public class FlurryAnalyticsReporterFactory implements ReporterFactory {
    public FlurryAnalyticsReporterFactory() {}

    @Override
    public EventReporter createReporter(Context context) {
        if (context == null) {
            String message = "Cannot produce a FlurryAnalyticsReport with null context";
            throw new IllegalArgumentException(message);
        }
        return new FlurryReporter(context);
    }
}
