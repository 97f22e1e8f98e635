/*
 * Answers space feature questions from the platform, the package manager and a spaces data source
 * supplied at construction. Support depends on the API level, a system feature and the current
 * user being the owner. Registration depends on the provision URL and the current space loaded
 * from the data source, and it reuses isRegisterSpaceUri to exclude registration URLs.
 */
package com.lorvadex.spaces.features.impl;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import com.lorvadex.android.spaceapplibrary.SpaceHelper;
import com.lorvadex.android.ssm.SpaceAttributes;
import com.lorvadex.android.ssm.SystemFeatureUtils;
import com.lorvadex.android.ssm.UserHandleUtils;
import com.lorvadex.spaces.datasource.SpacesDataSource;
import com.lorvadex.spaces.features.SpaceFeatures;

import java.util.List;

public class SpaceFeaturesImpl implements SpaceFeatures {

    private final Context context;
    private final SpacesDataSource dataSource;

    public SpaceFeaturesImpl(Context context, SpacesDataSource dataSource) {

        this.context = context;
        this.dataSource = dataSource;
    }

    @Override
    public boolean isSpaceSupported() {
        boolean sdkAvailable;

        // Below Android N the SDK is taken as present without a check, while from N onward the
        // system feature must be declared.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            sdkAvailable = true;
        } else {
            sdkAvailable = SpaceHelper.hasSystemFeature(context, "com.lorvadex.android.sdk19");
        }

        return sdkAvailable && UserHandleUtils.isCurrentUserOwner();
    }

    @Override
    public boolean canRegisterSpace() {

        String provisionUrl = dataSource.loadProvisionUrl(context);
        SpaceAttributes space = dataSource.getCurrentSpace();

        // Every part must hold: a non-empty URL, a current space that is not restricted, and a URL
        // whose path is not /registerSpace.
        return provisionUrl != null && !provisionUrl.isEmpty() &&
                space != null && !space.isRestricted() && !isRegisterSpaceUri(provisionUrl);
    }

    @Override
    public boolean hasSharingActivity() {

        Intent shareActivity = new Intent("com.lorvadex.android.settings.outgoing.CMP_SHARING_OUTGOING_ACTIVITY");
        PackageManager packageManager = context.getPackageManager();
        List activities = packageManager.queryIntentActivities(shareActivity,0);
        return !activities.isEmpty();
    }

    @Override
    public boolean isRegisterSpaceUri(String uri) {

        Uri url = Uri.parse(uri);
        return url.getPath().equals("/registerSpace");
    }

    @Override
    public boolean hasDualSpaceMode() {

        return SystemFeatureUtils.hasFeature(context, "com.lorvadex.android.feature.dual_space_mode");
    }

}
