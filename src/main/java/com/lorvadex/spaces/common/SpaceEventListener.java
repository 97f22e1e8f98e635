package com.lorvadex.spaces.common;

/**
 * What the store page asks of its host: permission requests, and the page for a network error.
 */
public interface SpaceEventListener {

    void requestPermission(String permission, int requestCode);

    void onNetworkError();

    boolean shouldShowRationale(String permission);
}
