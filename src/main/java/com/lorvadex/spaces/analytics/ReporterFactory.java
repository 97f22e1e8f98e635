/*
 * Creates an EventReporter; AnalyticsReporter instantiates implementations by class name taken
 * from a string resource.
 */
package com.lorvadex.spaces.analytics;

import android.content.Context;

public interface ReporterFactory {
    public EventReporter createReporter(Context context);
}
