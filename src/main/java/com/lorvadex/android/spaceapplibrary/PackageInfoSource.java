package com.lorvadex.android.spaceapplibrary;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * Source of package information, so that callers do not depend on the PackageManager directly.
 */
public interface PackageInfoSource {

    /**
     * @param packageName The name of the package
     * @param flags PackageManager flags
     * @return the PackageInfo, never null
     * @throws PackageManager.NameNotFoundException if the package is not installed
     */
    PackageInfo getPackageInfo(String packageName, int flags) throws PackageManager.NameNotFoundException;
}
