/*
 * Source of recommended URLs: schedule a fetch, read the latest list, check whether any list
 * arrived.
 */
package com.lorvadex.spaces.ssrmurl;

import java.util.List;

public interface SsrmUrlSource {
    interface SsrmUrlCallback {
        void onUrlsReceived(List<String> urls);
    }

    int scheduleFetch(SsrmUrlCallback callback);
    List<String> getUrls();
    boolean isLoaded();
}
