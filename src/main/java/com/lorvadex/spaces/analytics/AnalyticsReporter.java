/*
 * Lazily holds one process-wide EventReporter whose real implementation is chosen at run time. The
 * class name in the config_AnalyticsReporterFactory string resource is loaded by reflection and
 * instantiated, and the resulting factory builds the reporter. Both logEvent overloads forward to
 * that reporter.
 */
package com.lorvadex.spaces.analytics;

import android.content.Context;
import android.util.Log;

import com.lorvadex.spaces.R;

import java.util.Map;

public class AnalyticsReporter implements EventReporter {
    private static AnalyticsReporter instance;
    
    private static EventReporter createReporter(Context context) {
        String factoryClassName = context.getString(R.string.config_AnalyticsReporterFactory);
        // A blank resource value fails here, before any class loading.
        if (factoryClassName == null || factoryClassName.length() == 0) {
            String message = "No AnalyticsReportedFactory component configured with resource value: " + factoryClassName;
            Log.e("Analytics", message);
            throw new IllegalArgumentException(message);
        }

        try {
            Class<?> factoryClass = context.getClassLoader().loadClass(factoryClassName);
            // The named class needs a no-arg constructor and must implement ReporterFactory.
            // Otherwise the error is caught below and rethrown as IllegalArgumentException.
            ReporterFactory factory = (ReporterFactory) factoryClass.newInstance();
            return factory.createReporter(context);
        } catch (Throwable t) {
            String message = "Error loading AnalyticsReporter factory from class: " + factoryClassName;
            Log.e("Analytics", message, t);
            throw new IllegalArgumentException(message);
        }
    }

    public static EventReporter getInstance(Context context) {
        if (instance == null) {
            // If the constructor throws, instance stays null and the next call tries again. The
            // check is not synchronized.
            instance = new AnalyticsReporter(context);
        }
        return instance;
    }
    
    private EventReporter reporter;
    
    private AnalyticsReporter(Context context) {
        reporter = createReporter(context);
    }

    @Override
    public void logEvent(String event) {
        if (reporter != null) {
            reporter.logEvent(event);
        }
    }

    @Override
    public void logEvent(String event, Map<String, String> extra) {
        if (reporter != null) {
            reporter.logEvent(event, extra);
        }
    }
}
