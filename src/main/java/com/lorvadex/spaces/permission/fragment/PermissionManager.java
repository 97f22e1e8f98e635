/*
 * Requests a permission through a PermissionRequester and remembers the info object of the latest
 * request. It reports a grant through PermissionCallbacks, either at once when the permission is
 * already held or after the system result comes in through onRequestPermissionsResult. A
 * shared-preferences flag per request code records whether the last denial came without a
 * rationale, and a second such denial in a row triggers onPermissionDeniedPermanently. The pending
 * info and preference key are overwritten on each request, so only one request is tracked at a
 * time. A requester must be set first, through the three-argument constructor or setListeners.
 */
package com.lorvadex.spaces.permission.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.support.v7.preference.PreferenceManager;

import com.google.common.base.Preconditions;
import com.lorvadex.spaces.permission.PermissionHandler;
import com.lorvadex.spaces.permission.PermissionInfo;
import com.lorvadex.spaces.permission.PermissionRequester;

public class PermissionManager implements PermissionHandler {
    private Context context;

    private PermissionRequester requester;
    private PermissionCallbacks callbacks;
    private PermissionInfo pendingPermission;
    private String prefKey;

    private SharedPreferences prefs;


    public PermissionManager(PermissionRequester requester, PermissionCallbacks callbacks, Context context) {
        this.requester = requester;
        this.callbacks = callbacks;
        this.context = context;
    }

    public PermissionManager(Context context) {
        this.context = context;
    }

    @Override
    public void setListeners(PermissionRequester requester, PermissionCallbacks callbacks) {
        this.callbacks = callbacks;
        this.requester = requester;
    }

    @Override
    public void requestPermissionIfNeeded(String permission, PermissionInfo permissionInfo, int requestCode) {
        Preconditions.checkNotNull(requester);
        // The key is built from the request code, e.g. code 89 gives deniedNeverAgain89, so each
        // code keeps its own denial flag.
        prefKey = "deniedNeverAgain" + requestCode;

        pendingPermission = permissionInfo;
        if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
            requester.requestPermission(permission, requestCode);
        } else {
            // Already granted: clear the denial flag and report the grant synchronously, without
            // asking the system.
            getPrefs()
                    .edit()
                    .putBoolean(prefKey, false)
                    .apply();
            if (callbacks != null) {
                callbacks.onPermissionGranted(requestCode, pendingPermission);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Preconditions.checkNotNull(requester);
        // Only the first result is checked; an empty result array, as from an interrupted request,
        // counts as not granted.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            getPrefs()
                    .edit()
                    .putBoolean(prefKey, false)
                    .apply();
            if (callbacks != null) {
                callbacks.onPermissionGranted(requestCode, pendingPermission);
            }
        } else if (permissions.length > 0){
            // No rationale after a denial: if the flag was already set by an earlier denial,
            // report permanent denial, then set the flag; with both arrays empty nothing changes.
            if (!requester.shouldShowRationale(permissions[0])) {
                if (getPrefs().getBoolean(prefKey, false) && callbacks != null) {
                    callbacks.onPermissionDeniedPermanently();
                }
                getPrefs()
                        .edit()
                        .putBoolean(prefKey, true)
                        .apply();
            } else {
                // A rationale would be shown again, so the user can still be asked and the flag is
                // cleared.
                getPrefs()
                        .edit()
                        .putBoolean(prefKey, false)
                        .apply();
            }
        }
    }

    @Override
    public Intent getSettingsIntent() {
        // Points at the system app-details screen for the fixed package name.
        Intent i = new Intent();
        i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        i.setData(Uri.fromParts("package", "com.lorvadex.spaces", null));
        return i;
    }

    @Override
    public void openAppSettings() {
        Intent i = new Intent();
        i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        i.setData(Uri.fromParts("package", "com.lorvadex.spaces", null));
        context.startActivity(i);
    }

    public static boolean hasPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    private SharedPreferences getPrefs() {
        // Preferences come from the context's default shared preferences, loaded on first use and
        // then kept.
        Preconditions.checkNotNull(requester);
        if (prefs == null) {
            prefs = PreferenceManager.getDefaultSharedPreferences(context);
        }
        return prefs;
    }

    public interface PermissionCallbacks {
        void onPermissionGranted(int requestCode, PermissionInfo info);

        void onPermissionDeniedPermanently();
    }
}
