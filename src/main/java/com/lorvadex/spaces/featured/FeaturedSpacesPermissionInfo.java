/*
 * Carries the URL of a requested download through the permission flow, so the grant callback can
 * read it back with getUrl.
 */
package com.lorvadex.spaces.featured;

import com.lorvadex.spaces.permission.PermissionInfo;

public class FeaturedSpacesPermissionInfo implements PermissionInfo {
    private String mUrl;

    FeaturedSpacesPermissionInfo(String url) {
        mUrl = url;
    }

    public String getUrl() {
        return mUrl;
    }

    @Override
    public String toString() {
        return "FeaturedSpacesViewPermissionInfo{" +
                "mUrl='" + mUrl + '\'' +
                '}';
    }
}
