package com.lorvadex.spaces.common;

/**
 * Callbacks for space state changes, keyed by package name.
 */
public interface SpaceEventListener {

    void onSpaceStateChanged(String packageName, int state);

    void onSpacesReset();

    boolean isSpaceActive(String packageName);
}
