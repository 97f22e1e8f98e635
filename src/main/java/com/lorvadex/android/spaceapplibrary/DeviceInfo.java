package com.lorvadex.android.spaceapplibrary;

import android.net.Uri;
import android.os.Build;

import com.lorvadex.android.ssm.SystemPropertyUtils;

/**
 * Static facts about the device the app runs on.
 */
public final class DeviceInfo {

    /**
     * Web page that explains how to enable Spaces. Opened by the browser, so it must stay a
     * browsable http(s) URI (not the content URI of SpacesManager).
     */
    public static final Uri SPACES_URI = Uri.parse("https://www.vendor.example/spaces/enable");

    private DeviceInfo() {
    }

    /**
     * @return Build.MANUFACTURER, or "" when unknown; never null
     */
    public static String getManufacturer() {
        return Build.MANUFACTURER == null ? "" : Build.MANUFACTURER;
    }

    /**
     * @return the device code name (Build.DEVICE), or "" when unknown; never null
     */
    public static String getDeviceName() {
        return Build.DEVICE == null ? "" : Build.DEVICE;
    }

    /**
     * An owner device keeps the user in the owner space: new spaces are never launched
     * automatically. Set by the platform through the system property ro.ss.owner_device.
     */
    public static boolean isOwnerDevice() {
        return SystemPropertyUtils.getIntProperty("ro.ss.owner_device", 0) == 1;
    }

    /**
     * A restricted device build disables vendor services such as Xiaomi password recovery. Set by
     * the platform through the system property ro.ss.restricted.
     */
    public static boolean isRestricted() {
        return SystemPropertyUtils.getIntProperty("ro.ss.restricted", 0) == 1;
    }
}
