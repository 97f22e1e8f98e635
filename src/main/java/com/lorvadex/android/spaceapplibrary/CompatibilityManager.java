package com.lorvadex.android.spaceapplibrary;

import android.app.Activity;
import android.content.Context;

import com.lorvadex.android.spaceapplibrary.dialogs.BaseErrorDialog;

/**
 * Decides whether the app can run on this device and user, and explains why not.
 */
public interface CompatibilityManager {

    /**
     * Runs the checks again and keeps the result (and the first failing check).
     */
    void checkCompatibility(Context context);

    /**
     * @return the result of the last checkCompatibility
     */
    boolean isCompatible();

    /**
     * @return a filled, not yet shown dialog for the failing check; null if no check failed
     */
    BaseErrorDialog createErrorDialog(Activity activity);
}
