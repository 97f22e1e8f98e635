/*
 * Checks whether a space can be created on this device and, if so, creates and provisions one from
 * a SpaceDescriptorBuilder. startProvisioning runs precondition checks in a fixed order and either
 * reports a numeric error code or starts a background task. That task adjusts the builder and
 * creates the space either for an account payload or from a built descriptor. On success
 * finishProvisioning sets up payload spaces, schedules a timeout broadcast and calls the callback,
 * while getErrorDialog turns error codes into dialogs. The builder is shared state: the task may
 * reset its URI, which changes what finishProvisioning does later.
 */
package com.lorvadex.android.spaceapplibrary;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.SystemClock;
import android.os.UserHandle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.lorvadex.android.spaceapplibrary.dialogs.BaseErrorDialog;
import com.lorvadex.android.spaceapplibrary.dialogs.ErrorDialogFactory;
import com.lorvadex.android.ssm.SpaceDescriptor;
import com.lorvadex.android.ssm.SpaceInfo;
import com.lorvadex.android.ssm.SpaceManager;
import com.lorvadex.android.ssm.SpacesManager;
import com.lorvadex.android.ssm.SystemPropertyUtils;
import com.lorvadex.android.ssm.UserHandleUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Common utility functions to manage spaces from apps
 */
public final class SpaceHelper {
    private static final String TAG = SpaceHelper.class.getSimpleName();

    /**
     * Both methods are called on the UI thread: success from onPostExecute, errors through
     * runOnUiThread. The error codes used in this class are 0, 1, 3, 4, 5, 6 and -1.
     */
    public interface ProvisionCallback {
        void onProvisionSuccess(UserHandle userHandle);
        void onProvisionError(int errorCode);
    }

    /**
     * Check if the Internet connection is available.
     *
     * @param context
     * @return TRUE if available, FALSE otherwise
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // A network that is still connecting counts as available; a null result means there is no
        // default network, so the answer is false.
        return networkInfo != null && networkInfo.isConnectedOrConnecting();
    }

    /**
     * Test if Spaces Agent is available.
     *
     * @param context
     * @return TRUE if available, FALSE otherwise
     */
    public static boolean isAgentInstalled(Context context) {
        try {
            PackageManager packageManager = context.getPackageManager();
            // Only whether the lookup succeeds matters; a missing package throws
            // NameNotFoundException and yields false.
            packageManager.getPackageInfo("com.lorvadex.android.agent", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Test if Spaces Manager is available.
     *
     * @param context
     * @return TRUE if available, FALSE otherwise
     */
    public static boolean isSsmInstalled(Context context) {
        try {
            // Unlike isAgentInstalled, the lookup goes through the library's PackageInfoSource
            // rather than the context's PackageManager directly.
            SpaceAppLibrary.getPackageInfoSource(context).getPackageInfo("com.lorvadex.android.ssm.service", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Test if Spaces Manager is enabled.
     *
     * @param context
     * @return TRUE if available, FALSE otherwise
     */
    public static boolean isSsmEnabled(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo("com.lorvadex.android.ssm.service", 0);
            // An installed but disabled package yields false, the same as a missing one.
            return info.applicationInfo.enabled;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Test if neither the current user nor the owner has the no_add_user
     * or the ss_disallow_add_space restriction.
     *
     * @param context
     * @return TRUE if spaces can be added, FALSE otherwise
     */
    public static boolean canAddSpaces(Context context) {
        SpaceManager spaceManager = SpaceAppLibrary.getSpaceManager(context);
        boolean canAdd = !spaceManager.hasSpaceRestriction("no_add_user",
                UserHandleUtils.getCurrentUserHandle());
        boolean canSpace = !spaceManager.hasSpaceRestriction("ss_disallow_add_space",
                UserHandleUtils.getCurrentUserHandle());

        boolean canAddOwner = !spaceManager.hasSpaceRestriction("no_add_user",
                UserHandleUtils.getOwnerHandle());
        boolean canSpacesOwner = !spaceManager.hasSpaceRestriction("ss_disallow_add_space",
                UserHandleUtils.getOwnerHandle());
        // Any one of the four restrictions blocks adding; for example, the owner having
        // ss_disallow_add_space returns false even when the current user has no restriction.
        return canAdd && canSpace && canAddOwner && canSpacesOwner;
    }

    /**
     * Check if the current user is a space.
     *
     * @param spaceManager
     * @return TRUE if available, FALSE otherwise
     */
    public static boolean isCurrentUserASpace(SpaceManager spaceManager) {
        // A user counts as a space when the manager returns SpaceInfo for it; a null result means
        // it does not.
        return spaceManager.getSpaceInfo(spaceManager.getCurrentUser()) != null;
    }

    /**
     * Utility function to find out spaces with restricted access.
     *
     * @param spaceManager
     * @return the number of spaces with the ss_no_space_access restriction
     */
    public static int countSpacesWithoutAccess(SpaceManager spaceManager) {
        List<SpaceInfo> spaces = spaceManager.getSpacesFiltered(false);
        int spacesRestrictedTo = 0;

        for (SpaceInfo space : spaces) {
            if (space.hasRestriction("ss_no_space_access")) {
                ++spacesRestrictedTo;
            }
        }
        return spacesRestrictedTo;
    }

    /**
     * Check if the platform has a system feature.
     *
     * @param context
     * @param featureName
     * @return true or false
     */
    public static boolean hasSystemFeature(Context context, String featureName) {
        return SpaceAppLibrary.getSpaceManager(context).hasSystemFeature(featureName);
    }

    /**
     * Builds the task but does not start it; doInBackground computes flags and creates the space
     * off the UI thread, and onPostExecute routes the result on the UI thread.
     */
    private static AsyncTask<Void, String, UserHandle> createProvisionTask(
            final Activity activity, final ProvisionCallback callback,
            final SpaceDescriptorBuilder spaceDescriptorBuilder) {

        return new AsyncTask<Void, String, UserHandle>() {
            @Override
            protected UserHandle doInBackground(Void... params) {
                int flags = 0;

                // Without the v42 feature an account-mode builder is reset to MODE_EMPTY, so its
                // URI is neither flagged here nor provisioned later in finishProvisioning.
                if (spaceDescriptorBuilder.isOverwriteMode()) {
                    if (!hasSystemFeature(activity, "com.lorvadex.android.platform.v42")) {
                        spaceDescriptorBuilder.resetUri();
                    }
                }

                // A URI is kept only when the agent is installed, and then bit 31 is set. Example:
                // agent present, secure and auto launch give 0x80000000 | 0x20000000 | 0x40000000
                // = 0xE0000000.
                if (spaceDescriptorBuilder.isUriActive()) {
                    if (!isAgentInstalled(activity)) {
                        spaceDescriptorBuilder.resetUri();
                    } else {
                        flags |= Integer.MIN_VALUE;
                    }
                }

                if (spaceDescriptorBuilder.isSecure()) {
                    flags |= 0x20000000;
                }

                // shouldAutoLaunch is false on an owner device even when auto launch was
                // requested, so this bit is not set there.
                if (spaceDescriptorBuilder.shouldAutoLaunch()) {
                    flags |= 0x40000000;
                }

                SpaceManager spaceManager = SpaceAppLibrary.getSpaceManager(activity);
                UserHandle userHandle;

                // The computed flags are passed only on this payload branch; the descriptor branch
                // takes its settings from build() and createSpaceFromDescriptor.
                if (spaceDescriptorBuilder.hasPayload()) {
                    userHandle = spaceManager.createSpaceForAccount(spaceDescriptorBuilder.getLabel(), flags,
                            spaceDescriptorBuilder.getPayloadName(),
                            spaceDescriptorBuilder.getPayload());
                } else {
                    SpaceDescriptor descriptor = spaceDescriptorBuilder.build(activity);
                    SpaceInfo spaceInfo = createSpaceFromDescriptor(activity, descriptor);
                    // A null SpaceInfo becomes a null handle, which onPostExecute reports as error
                    // -1.
                    userHandle = (spaceInfo == null) ? null : spaceInfo.getUserHandle();
                }
                return userHandle;
            }

            @Override
            protected void onPostExecute(UserHandle userHandle) {
                if (userHandle == null) {
                    reportProvisionError(activity, callback, -1);
                } else {
                    finishProvisioning(userHandle, activity, callback, spaceDescriptorBuilder);
                }
            }
        };
    }

    /**
     * The icon, start, provisioning and preference steps apply only to payload spaces;
     * descriptor-created spaces have these handled in createSpaceFromDescriptor. The alarm and the
     * success callback apply to every space.
     */
    private static void finishProvisioning(UserHandle userHandle, Activity activity, final
    ProvisionCallback callback, final SpaceDescriptorBuilder spaceDescriptorBuilder) {

        if (spaceDescriptorBuilder.hasPayload()) {
            SpaceManager spaceManager = SpaceAppLibrary.getSpaceManager(activity);
            if (spaceDescriptorBuilder.getIcon() != null) {
                // With the v42 feature the icon is set as given; otherwise it is first passed
                // through createBadgedBitmap.
                if (hasSystemFeature(activity, "com.lorvadex.android.platform.v42")) {
                    spaceManager.setSpaceIcon(userHandle, spaceDescriptorBuilder.getIcon());
                } else {
                    spaceManager.setSpaceIcon(userHandle, spaceManager
                            .createBadgedBitmap(spaceDescriptorBuilder.getIcon(), -1, false));
                }
            }

            // The SpaceInfo is read before startSpace; its spaceId and serialNumber are the values
            // saved to preferences below.
            SpaceInfo spaceInfo = spaceManager.getSpaceInfo(userHandle);
            spaceManager.startSpace(userHandle);

            // This reflects any resetUri done earlier in the background task.
            if (spaceDescriptorBuilder.isUriActive()) {
                spaceManager.provisionSpace(spaceDescriptorBuilder.getUri(), userHandle);
            }

            if (spaceDescriptorBuilder.hasPayload()) {
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);

                // apply() writes asynchronously; a later payload provisioning overwrites the same
                // two keys, so only the most recent payload space is remembered.
                preferences.edit()
                        .putInt("space_id", spaceInfo.spaceId)
                        .putInt("space_serial", spaceInfo.serialNumber)
                        .apply();
            }
        }

        int userId = UserHandleUtils.getUserId(userHandle);
        // Putting the user id in the action makes each space's intent distinct, so
        // PendingIntent.getBroadcast with the shared request code 0 does not reuse another space's
        // PendingIntent.
        Intent intent = new Intent("com.lorvadex.hack" + userId);

        intent.setClass(activity, SpaceTimeoutReceiver.class);
        intent.putExtra(SpaceTimeoutReceiver.EXTRA_USER_HANDLE, userId);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, 0, intent, 0);

        AlarmManager am = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        // ELAPSED_REALTIME does not wake the device; the broadcast is due three minutes (180000
        // ms) after provisioning, or at the next wake after that.
        am.set(AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime() + TimeUnit.MINUTES.toMillis(3), pendingIntent);

        callback.onProvisionSuccess(userHandle);
    }

    /**
     * Posting to the UI thread means the callback receives errors on the same thread whether they
     * come from startProvisioning or from onPostExecute.
     */
    private static void reportProvisionError(final Activity activity, final ProvisionCallback callback,
                                             final int errorCode) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                callback.onProvisionError(errorCode);
            }
        });
    }

    // create a new space from a descriptor
    private static SpaceInfo createSpaceFromDescriptor(Context context, SpaceDescriptor descriptor) {
        // Invitation URIs get bit 0x400000 added to the descriptor flags before the space is
        // created.
        if (UriResolver.isInvitationUri(descriptor.registrationUri)) {
            descriptor.flags |= 0x400000;
        }

        // The 0x40000000 bit, the value the task uses for auto launch, is cleared on
        // file-encrypted Xiaomi devices and again for registration URIs.
        if (SystemPropertyUtils.isFileEncrypted() && SystemPropertyUtils.isXiaomiDevice()) {
            descriptor.flags &= ~0x40000000;
        }

        if (UriResolver.isRegistrationUri(descriptor.registrationUri)) {
            descriptor.flags &= ~0x40000000;
        }

        final SpaceManager spaceManager = SpaceAppLibrary.getSpaceManager(context);
        // With the v43 platform package, the space is created in one call. Without it, the
        // provider probe and createSpace(String, int) are used instead.
        if (hasSystemFeature(context, "com.lorvadex.android.platform.v43")) {
            // With v43 the descriptor is created in one call; the URI is provisioned here only
            // when enableXiaomiServices had to enable a package, which can happen only on Xiaomi
            // devices.
            SpaceInfo spaceInfo = spaceManager.createSpace(descriptor);
            boolean packageVisibilityChanged = enableXiaomiServices(context,
                    spaceInfo.getUserHandle());

            if (packageVisibilityChanged) {
                spaceManager.provisionSpace(descriptor.registrationUri.toString(),
                        spaceInfo.getUserHandle());
            }
            return spaceInfo;
        } else {
            // Check whether a content provider answers the registration URI
            boolean isProviderAvailable = true;
            try {
                // Only content URIs are probed, by opening and closing a stream; other non-empty
                // schemes leave isProviderAvailable true, as do empty or null URIs.
                if (descriptor.registrationUri != null && !TextUtils.isEmpty(descriptor.registrationUri.toString())) {
                    if ("content".equals(descriptor.registrationUri.getScheme())) {
                        InputStream input = context.getContentResolver().openInputStream(descriptor.registrationUri);
                        input.close();
                    }
                }
                Log.d(TAG, "Provisioning space with URI:" + descriptor.registrationUri);
            } catch (IOException e) {
                Log.d(TAG, "No provider available, skipping space provisioning.");
                isProviderAvailable = false;
                descriptor.flags = 0;
            }

            UserHandle userHandle = spaceManager.createSpace(descriptor.name, descriptor.flags);
            if (userHandle == null) {
                return null;
            }
            // Unlike the v43 branch, the result of enableXiaomiServices is ignored here;
            // provisioning depends only on the provider probe.
            spaceManager.setSpaceIcon(userHandle, descriptor.icon);
            enableXiaomiServices(context, userHandle);
            if (isProviderAvailable) {
                spaceManager.provisionSpace(descriptor.registrationUri.toString(), userHandle);
            }
            // The SpaceInfo is re-read after the icon and provisioning steps; a null here also
            // ends as error -1.
            return spaceManager.getSpaceInfo(userHandle);
        }
    }

    /**
     * Enables the spaces service packages inside the given space on Xiaomi devices.
     *
     * @param context
     * @param userHandle
     * @return TRUE if any package had to be enabled, FALSE otherwise
     */
    private static boolean enableXiaomiServices(Context context, UserHandle userHandle) {
        boolean packageVisiblityChanged = false;

        // The manufacturer comparison is exact and case-sensitive.
        if (!DeviceInfo.getManufacturer().equals("Xiaomi")) {
            return false;
        }
        Log.d(TAG, "Enabling spaces services for xiaomi device");

        // The cast requires the library's manager to be a SpacesManager; any other type throws
        // ClassCastException.
        SpacesManager spaceManager = (SpacesManager) SpaceAppLibrary.getSpaceManager(context);

        // The non-short-circuit |= makes all four calls run even after one of them returns true.
        packageVisiblityChanged |= enableServiceForUser(
                spaceManager, "com.lorvadex.android.agent", userHandle);
        packageVisiblityChanged |= enableServiceForUser(
                spaceManager, "com.lorvadex.android.ssm.service", userHandle);
        packageVisiblityChanged |= enableServiceForUser(
                spaceManager, "com.lorvadex.android.sscm.service", userHandle);
        packageVisiblityChanged |= enableServiceForUser(
                spaceManager, "com.lorvadex.android.settings", userHandle);

        return packageVisiblityChanged;
    }

    private static boolean enableServiceForUser(SpacesManager spacesManager,
                                                String packageName, UserHandle userHandle) {
        // A package absent from the space is enabled for that user, and the return value tells the
        // caller whether that happened.
        boolean hiddenByDefault = !spacesManager.isPackageInstalledInSpace(packageName, userHandle);
        if (hiddenByDefault) {
            Log.d(TAG, "Enabling " + packageName + " ...");
            spacesManager.setPackageEnabled(packageName, true, userHandle);
        }
        return hiddenByDefault;
    }

    /**
     * Checks the preconditions for creating a space and, if they hold, provisions
     * the space in the background. Errors are reported to the callback on the UI thread.
     */
    public static void startProvisioning(Activity activity,
                                         ProvisionCallback callback, SpaceDescriptorBuilder
                                                 spaceDescriptorBuilder) {

        SpaceManager spaceManager = SpaceAppLibrary.getSpaceManager(activity);

        // Checks run in this order, and the first failure decides the code: 3 if the spaces
        // manager is missing, 6 if the current user is not a space, 5 if restricted, and 1 if no
        // more users can be added.
        if (!isSsmInstalled(activity)) {
            reportProvisionError(activity, callback, 3);
        } else if (!isCurrentUserASpace(spaceManager)) {
            reportProvisionError(activity, callback, 6);
        } else if (!canAddSpaces(activity)) {
            reportProvisionError(activity, callback, 5);
        } else if (!spaceManager.canAddMoreUsers()) {
            reportProvisionError(activity, callback, 1);
        } else if (!spaceDescriptorBuilder.isUriSet() || isNetworkAvailable(activity)) {

            int accessRestrictedCount = countSpacesWithoutAccess(SpaceAppLibrary.getSpaceManager(activity));

            // Since the count cannot be negative, the task starts only when the count is 0; any
            // space with ss_no_space_access gives error 4.
            if (accessRestrictedCount < 1 && (SpaceAppLibrary.getSpaceManager(activity).isCurrentSpaceOwner()
                    || accessRestrictedCount <= 0)) {
                AsyncTask<Void, String, UserHandle> task = createProvisionTask(
                        activity, callback, spaceDescriptorBuilder
                );
                task.execute();
            } else {
                reportProvisionError(activity, callback, 4);
            }
        } else {
            reportProvisionError(activity, callback, 0);
        }
    }


    /**
     * Creates the error dialog for an error code.
     * 0 => no internet, 1 => space not ready, 3 => no spaces,
     * 5 => space creation disabled, 6 => user not a space,
     * any other code => generic error dialog.
     *
     * @param activity
     * @param errorCode
     * @return the error dialog
     */
    public static BaseErrorDialog getErrorDialog(Activity activity, int errorCode) {

        // Codes 4 and -1 have no case and fall through to the generic dialog.
        switch (errorCode) {
            case 0:
                return ErrorDialogFactory.createNoInternetErrorDialog(activity);
            case 1:
                return ErrorDialogFactory.createSpaceNotReadyDialog(activity);
            case 3:
                return ErrorDialogFactory.createNoSpacesErrorDialog(activity);
            case 5:
                return ErrorDialogFactory.createSpaceCreationDisabledDialog(activity);
            case 6:
                return ErrorDialogFactory.createUserNotASpaceDialog(activity);
            default:
                return ErrorDialogFactory.createDialog(activity);
        }
    }

    /**
     * Verifies that the SDK version, the sdk22 package and the spaces version
     * meet the requirements of the plus platform.
     */
    public static boolean isPlusPlatformCompatible(Context context) {
        // Returns false only when all three conditions hold; for example, SDK 24 returns true
        // without checking the feature or the version.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1
                && !hasSystemFeature(context, "com.lorvadex.android.sdk22")
                && !SpacesManager.getSsVersion().contains("5.3")) {
            Log.d(TAG, "isExamplePlusAndroidCompatible: " +
                    "isAndroidNMR1 = " + (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) + "\n" +
                    "isSdk22Available = " + (hasSystemFeature(context, "com.lorvadex.android.sdk22")) + "\n" +
                    "isSsVersion5.3.* = " + SpacesManager.getSsVersion().contains("5.3") + "\n" +
                    "ssVersion = " + SpacesManager.getSsVersion());
            return false;
        }
        return true;
    }

}
