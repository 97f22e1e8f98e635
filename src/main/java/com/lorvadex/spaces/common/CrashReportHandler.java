/*
 * An uncaught-exception handler that first records Crashlytics keys: the current user id, the SS
 * platform version with the build type, and the id, authorization and partial state of the current
 * space, or "N/A" when there is no space. It then passes the exception to the handler that was the
 * default when install ran, so earlier crash handling still happens.
 */
package com.lorvadex.spaces.common;

import android.content.Context;
import android.os.Build;
import android.os.UserHandle;

import com.crashlytics.android.Crashlytics;
import com.lorvadex.android.ssm.SpaceInfo;
import com.lorvadex.android.ssm.SpaceManager;
import com.lorvadex.android.ssm.SpacesManager;
import com.lorvadex.android.ssm.UserHandleUtils;
import com.lorvadex.spaces.SpacesFactory;

public class CrashReportHandler implements Thread.UncaughtExceptionHandler {
    /**
     * Captured during install, just before this handler replaces it.
     */
    private Thread.UncaughtExceptionHandler defaultHandler;
    private final Context context;

    private CrashReportHandler(Context context) {
        this.context = context;
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    /**
     * Each call wraps the current default, so installing twice would run reportSpaceInfo twice per
     * crash.
     */
    public static void install(Context context) {
        Thread.UncaughtExceptionHandler exceptionHandler = new CrashReportHandler(context);
        Thread.setDefaultUncaughtExceptionHandler(exceptionHandler);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable exception) {
        // Runs first so the keys are attached before the previous handler, which may end the
        // process.
        reportSpaceInfo();

        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, exception);
        }
    }

    private void reportSpaceInfo() {
        // A new SpaceManager is created at crash time; no manager is kept from earlier.
        SpaceManager spaceManager = SpacesFactory.createSpaceManager(context);
        Crashlytics.setInt("Spaces is running in user", UserHandleUtils.getCurrentUserId());
        Crashlytics.setString("SS Platform Version", SpacesManager.getSsVersion() + " " + Build.TYPE);

        UserHandle currentSpaceUser = spaceManager.getCurrentUser();
        if (currentSpaceUser != null) {
            SpaceInfo spaceInfo = spaceManager.getSpaceInfo(currentSpaceUser);
            if (spaceInfo != null) {
                Crashlytics.setInt("Current space id", spaceInfo.getSpaceId());
                Crashlytics.setBool("Is current space authorized", spaceInfo.isAccessible());
                Crashlytics.setBool("Is current space partial", spaceInfo.partial);
            } else {
                // The same key is written as the string "N/A" when the space has no info.
                Crashlytics.setString("Current space id", "N/A");
            }
        } else {
            Crashlytics.setString("Current space id", "N/A");
        }
    }
}
