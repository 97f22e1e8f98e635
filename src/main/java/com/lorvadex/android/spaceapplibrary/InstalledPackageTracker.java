package com.lorvadex.android.spaceapplibrary;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.webkit.JavascriptInterface;

import java.util.ArrayList;
import java.util.List;

/**
 * This class tracks installed packages and exposes this information
 * to JavaScript.
 */
public class InstalledPackageTracker {
    /**
     * installedPackages holds names reported through JavaScript, which are checked after the
     * system's list.
     */
    private PackageManager packageManager;
    private ArrayList<String> installedPackages;

    /**
     * Construct an InstalledPackageTracker object
     *
     * @param context The context
     */
    public InstalledPackageTracker(Context context) {
        packageManager = context.getPackageManager();
        installedPackages = new ArrayList<>();
    }

    /**
     * Add a newly installed package to the installedPackages collection.
     *
     * @param packageName The name of the package
     */
    @JavascriptInterface
    public void addInstalledPackage(String packageName) {
        // Names are appended without checking for duplicates, and are never removed.
        installedPackages.add(packageName);
    }

    /**
     * Check if an app is installed.
     *
     * @param packageName The name of the package
     * @return TRUE if installed, FALSE otherwise
     */
    @JavascriptInterface
    public boolean isPackageInstalled(String packageName) {
        // The full installed list is queried again on every call.
        List<PackageInfo> installedApps = packageManager.getInstalledPackages(0);
        for (PackageInfo info : installedApps) {
            if (info.packageName.equals(packageName)) {
                return true;
            }
        }
        // Reached only when the system list lacks the name. A name reported through
        // addInstalledPackage still counts as installed.
        return installedPackages.contains(packageName);
    }
}
