/*
 * Lets the permission manager request permissions and query rationale through its owner.
 */
package com.lorvadex.spaces.permission;

public interface PermissionRequester {
    void requestPermission(String permission, int code);

    boolean shouldShowRationale(String permission);
}
