package com.lorvadex.android.spaceapplibrary;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * This class provides basic mechanisms for retrieving package information.
 */
public class PackageInfoProvider implements PackageInfoSource {
    /**
     * Fetched once in the constructor and reused for every lookup.
     */
    private PackageManager packageManager;

    /**
     * Construct a package info provider with a context object.
     *
     * @param context The context
     */
    public PackageInfoProvider(Context context) {
        packageManager = context.getPackageManager();
    }

    /**
     * Retrieves package information.
     *
     * @param packageName The name of the package
     * @param flags Additional option flags
     * @return The PackageInfo object
     * @throws android.content.pm.PackageManager.NameNotFoundException
     */
    @Override
    public PackageInfo getPackageInfo(String packageName, int flags) throws PackageManager.NameNotFoundException {
        // Throws NameNotFoundException for a missing package rather than returning null.
        return packageManager.getPackageInfo(packageName, flags);
    }
}
