package com.lorvadex.android.spaceapplibrary;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.UserHandle;
import android.util.Log;

import com.lorvadex.android.spaceapplibrary.dialogs.BaseErrorDialog;
import com.lorvadex.android.spaceapplibrary.dialogs.ErrorDialogFactory;
import com.lorvadex.android.spaceapplibrary.progress.ProgressSource;
import com.lorvadex.android.spaceapplibrary.progress.SimulatedProgress;
import com.lorvadex.android.ssm.SpaceManager;
import com.lorvadex.android.ssm.SpacesManager;
import com.lorvadex.android.ssm.UserHandleUtils;
import com.lorvadex.spaces.SpacesFactory;

/**
 * Entry point of the space app library: hands out the library's collaborators, performs user
 * level actions for the dialogs and decides whether the app can run here.
 */
public class SpaceAppLibrary implements CompatibilityManager {

    private static final String TAG = SpaceAppLibrary.class.getSimpleName();

    /**
     * Results of checkCompatibility. Only the first failing check is kept.
     */
    static final int COMPATIBLE = 0;
    static final int ERROR_SSM_NOT_INSTALLED = 1;
    static final int ERROR_SSM_DISABLED = 2;
    static final int ERROR_PLATFORM_INCOMPATIBLE = 3;
    static final int ERROR_NOT_IN_OWNER = 4;

    private static SpaceAppLibrary instance;

    private final Context context;
    private boolean checked;
    private int compatibilityError = COMPATIBLE;

    public SpaceAppLibrary(Context context) {
        this.context = appContext(context);
    }

    public static synchronized SpaceAppLibrary getInstance(Context context) {
        if (instance == null) {
            instance = new SpaceAppLibrary(context);
        }
        return instance;
    }

    /**
     * @return a SpaceManager for the system service; the object is a SpacesManager. It is cheap,
     * so a new one is made per call.
     */
    public static SpaceManager getSpaceManager(Context context) {
        return SpacesFactory.createSpaceManager(appContext(context));
    }

    public static PackageInfoSource getPackageInfoSource(Context context) {
        return new PackageInfoProvider(context);
    }

    public static ProgressSource createProgressSource(ProgressSource.ProgressListener listener) {
        return new SimulatedProgress(listener);
    }

    /**
     * True when the spaces platform (the SSM service package) is on this device, enabled or not:
     * the app then has to bring up its services, at once or once SSM gets enabled.
     */
    public static boolean needsSetup(Context context) {
        return SpaceHelper.isSsmInstalled(context);
    }

    /**
     * Switches to the given user. The service is bound synchronously, so the switch runs on a
     * background thread and this returns at once.
     */
    public void switchToUser(final UserHandle userHandle) {
        final SpaceManager spaceManager = getSpaceManager(context);
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                if (!spaceManager.switchToSpace(userHandle)) {
                    Log.w(TAG, "Could not switch to user " + userHandle);
                }
            }
        });
    }

    /**
     * Makes an installed package available (or not) for the given user. Blocks until the service
     * answered, so a check made right after sees the new state.
     */
    public void installPackageForUser(String packageName, boolean enable, UserHandle userHandle) {
        getSpaceManager(context).setPackageEnabled(packageName, enable, userHandle);
    }

    /**
     * Checks, in order: SSM installed, SSM enabled, plus-platform compatibility, and (in a space
     * other than the owner) that this app is also available in the owner.
     */
    @Override
    public void checkCompatibility(Context context) {
        compatibilityError = findCompatibilityError(context);
        checked = true;
    }

    private int findCompatibilityError(Context context) {
        if (!SpaceHelper.isSsmInstalled(context)) {
            return ERROR_SSM_NOT_INSTALLED;
        }
        if (!SpaceHelper.isSsmEnabled(context)) {
            return ERROR_SSM_DISABLED;
        }
        if (!SpaceHelper.isPlusPlatformCompatible(context)) {
            return ERROR_PLATFORM_INCOMPATIBLE;
        }
        if (!UserHandleUtils.isCurrentUserOwner()) {
            SpacesManager spacesManager = (SpacesManager) getSpaceManager(context);
            if (!spacesManager.isPackageInstalledInSpace(context.getPackageName(),
                    UserHandleUtils.getOwnerHandle())) {
                return ERROR_NOT_IN_OWNER;
            }
        }
        return COMPATIBLE;
    }

    /**
     * Runs the checks first if checkCompatibility was never called.
     */
    @Override
    public boolean isCompatible() {
        if (!checked) {
            checkCompatibility(context);
        }
        return compatibilityError == COMPATIBLE;
    }

    @Override
    public BaseErrorDialog createErrorDialog(Activity activity) {
        if (!checked) {
            checkCompatibility(context);
        }
        switch (compatibilityError) {
            case ERROR_SSM_NOT_INSTALLED:
            case ERROR_PLATFORM_INCOMPATIBLE:
                return ErrorDialogFactory.createNoSpacesErrorDialog(activity);
            case ERROR_SSM_DISABLED:
                return ErrorDialogFactory.createNoSpacesFallbackDialog(activity);
            case ERROR_NOT_IN_OWNER:
                return ErrorDialogFactory.createInstallInOwnerErrorDialog(activity);
            default:
                return null;
        }
    }

    private static Context appContext(Context context) {
        Context app = context.getApplicationContext();
        return app != null ? app : context;
    }
}
