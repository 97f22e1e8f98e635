/*
 * Wraps a fragment ID as permission info, so a grant callback can tell which fragment asked for
 * the permission.
 */
package com.lorvadex.spaces.permission.fragment;

import com.lorvadex.spaces.permission.PermissionInfo;

public class FragmentPermissionInfo implements PermissionInfo {
    private int mFragmentId;

    public FragmentPermissionInfo(int fragmentId) {
        mFragmentId = fragmentId;
    }

    public int getFragmentId() {
        return mFragmentId;
    }

    @Override
    public String toString() {
        return "SpacePermissionInfo{" +
                "mFragmentId=" + mFragmentId +
                '}';
    }
}
