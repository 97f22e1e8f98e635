/*
 * Abstracts permission requests: callers name a permission, an info object and a request code,
 * then feed system results back, and can open the app's settings.
 */
package com.lorvadex.spaces.permission;

import android.content.Intent;

import com.lorvadex.spaces.permission.fragment.PermissionManager;

public interface PermissionHandler {

    void setListeners(PermissionRequester requester, PermissionManager.PermissionCallbacks callbacks);

    void requestPermissionIfNeeded(String permission, PermissionInfo info, int requestCode);

    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);

    Intent getSettingsIntent();

    void openAppSettings();
}
