// Stand-in for the Crashlytics crash-report kit, a service that cannot be reached here.
// A plain stand-in: it accepts the keys that the app records and sends nothing.
package com.crashlytics.android;

import io.fabric.sdk.android.Fabric;

public class Crashlytics extends Fabric.Kit {
    public static void setUserIdentifier(String identifier) {
    }

    public static void setInt(String key, int value) {
    }

    public static void setString(String key, String value) {
    }

    public static void setBool(String key, boolean value) {
    }
}
