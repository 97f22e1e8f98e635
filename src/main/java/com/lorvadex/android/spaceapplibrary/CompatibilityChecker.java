package com.lorvadex.android.spaceapplibrary;

import android.content.Context;

/**
 * One-shot form of the SpaceAppLibrary compatibility checks, for callers without an activity
 * (e.g. the navigator widget).
 */
public class CompatibilityChecker {

    private final Context context;

    public CompatibilityChecker(Context context) {
        this.context = context;
    }

    /**
     * Runs the checks now; see SpaceAppLibrary.checkCompatibility.
     */
    public boolean isCompatible() {
        SpaceAppLibrary library = new SpaceAppLibrary(context);
        library.checkCompatibility(context);
        return library.isCompatible();
    }
}
