/*
 * Keeps one process-wide map from package name to application icon. An icon is loaded through
 * PackageManager the first time its package is requested, and the stored Drawable is returned on
 * later calls.
 */
package com.lorvadex.spaces.shortcuts;

import android.content.ComponentName;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

import java.util.HashMap;

public class ShortcutIconCache {

    private static ShortcutIconCache instance;
    HashMap<String, Drawable> cache = new HashMap<>();

    public static ShortcutIconCache getInstance() {
        if (instance == null) {
            instance = new ShortcutIconCache();
        }
        return instance;
    }

    private ShortcutIconCache() {}

    /**
     * Both overloads key by package name alone, so every activity of a package gets the same
     * application icon.
     */
    public Drawable getIcon(ActivityInfo activityInfo, PackageManager pm) {
        return getIcon(activityInfo.packageName, pm);
    }

    public Drawable getIcon(ComponentName componentName, PackageManager pm) {
        return getIcon(componentName.getPackageName(), pm);
    }

    public Drawable getIcon(String packageName, PackageManager pm) {
        Drawable appIcon = null;
        if (cache.containsKey(packageName)) {
            appIcon = cache.get(packageName);
        } else {
            try {
                PackageInfo packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_UNINSTALLED_PACKAGES);
                appIcon = pm.getApplicationIcon(packageInfo.applicationInfo);
                cacheIcon(packageName, appIcon);
            } catch (PackageManager.NameNotFoundException e) {
                // A package that cannot be found yields null and nothing is cached, so the lookup
                // is retried on the next call.
                e.printStackTrace();
            }
        }
        return appIcon;
    }

    private void cacheIcon(String packageName, Drawable icon) {
        cache.put(packageName, icon);
    }
}
