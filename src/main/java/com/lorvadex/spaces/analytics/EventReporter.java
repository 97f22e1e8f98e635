/*
 * Sink for named analytics events, with or without string key-value details.
 */
package com.lorvadex.spaces.analytics;

import java.util.Map;

public interface EventReporter {
    public void logEvent(String event);
    public void logEvent(String event, Map<String, String> extra);
}
