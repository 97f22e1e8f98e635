// Stand-in for the Fabric SDK entry point of the crash-report service, which cannot be reached here.
// A plain stand-in: starting kits does nothing.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    /** A service kit such as Crashlytics. */
    public abstract static class Kit {
    }

    public static void with(Context context, Kit... kits) {
    }
}
