package com.lorvadex.android.ssm;

import android.content.Context;
import android.content.pm.FeatureInfo;

/**
 * Utility class for easy interaction with the Android feature system.
 */
public class SystemFeatureUtils {

  /**
   * Check if the specified system feature is available.
   */
  public static boolean hasFeature(Context ctx, String feature) {
    return ctx.getPackageManager().hasSystemFeature(feature);
  }

  /**
   * Get the Space SDK version that is available in the system.
   *
   * @return the highest SDK version found if LorvaDex is available, -1 otherwise
   */
  public static int getSdkVersion(Context context) {
    FeatureInfo[] features = context.getPackageManager().getSystemAvailableFeatures();
    int sdkVersion = -1;

    // With features ending in sdk17 and sdk19, the result is 19. If no feature matches, the result
    // stays -1.
    for (FeatureInfo featureInfo : features) {
      if (featureInfo == null || featureInfo.name == null || !featureInfo.name.startsWith("com.lorvadex.android.sdk")) {
        continue;
      }
      int sdkTmp;
      try {
        // A suffix that is empty or not numeric, such as the bare prefix, counts as -1 and cannot
        // raise the maximum.
        sdkTmp = Integer.parseInt(featureInfo.name.substring("com.lorvadex.android.sdk".length(), featureInfo.name.length()));
      } catch(Exception ignored) {
        // not a correct feature name
        sdkTmp = -1;
      }

      sdkVersion = Math.max(sdkTmp, sdkVersion);
    }
    return sdkVersion;
  }
}
