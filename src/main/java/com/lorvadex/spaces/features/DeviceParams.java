package com.lorvadex.spaces.features;

import android.net.Uri;
import android.os.Build;

import java.util.Locale;

/**
 * The device's details as a query suffix for the space store: "&device=…&model=…&sdk=…&locale=…",
 * each value URL-encoded. It is never null, and is appended after the other query parameters.
 */
public class DeviceParams {

    @Override
    public String toString() {
        return "&device=" + Uri.encode(Build.DEVICE)
                + "&model=" + Uri.encode(Build.MODEL)
                + "&sdk=" + Build.VERSION.SDK_INT
                + "&locale=" + Uri.encode(Locale.getDefault().toLanguageTag());
    }
}
