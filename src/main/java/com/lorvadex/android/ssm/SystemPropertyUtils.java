package com.lorvadex.android.ssm;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.SystemProperties;
import android.text.TextUtils;
import android.util.Log;

public class SystemPropertyUtils {
  private static final String tag = SystemPropertyUtils.class.getSimpleName();

  /**
   * Check if LorvaDex debugging is enabled.
   */
  public static boolean isDebugEnabled() {
    // Returns false when the property is unset.
    return SystemProperties.getBoolean("persist.sys.ssmdebug", false);
  }

  /**
   * Create a new Intent to access a QR code scanning functionality in the system.
   *
   * @param context Activity context
   * @param promptMessage the message to pass to the barcode QR code scanner
   * @return A new Intent leading to QR code recognition activity or null if no QR code scanner was found
   */
  public static Intent createQrScanIntent(Context context, String promptMessage) {
    Intent intent;

    // The order sets preference: the system scanner is tried before the ZXing one, and the first
    // that resolves is returned.
    for (String action : new String[]{"com.lorvadex.android.settings.SCAN", "com.google.zxing.client.android.SCAN"}) {
      intent = new Intent(action);
      intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
      intent.putExtra("PROMPT_MESSAGE", promptMessage);
      intent.putExtra("SCAN_WIDTH", 450);
      intent.putExtra("SCAN_HEIGHT", 450);

      // MATCH_DEFAULT_ONLY limits matches to activities accepting CATEGORY_DEFAULT, which
      // startActivity requires for implicit intents.
      if (context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
        return intent;
      }
    }

    Log.w(tag, "No QR code scanner found");

    return null;
  }

  public static String getProperty(String key, String defaultValue) {
    return SystemProperties.get(key, defaultValue);
  }

  public static int getIntProperty(String key, int defaultValue) {
    return SystemProperties.getInt(key, defaultValue);
  }

  /**
   * Get android_id of the current spaces OS.
   * @return android_id or an empty string
   */
  public static String getSpaceAndroidId() {
    // Returns an empty string, not null, when the property is unset.
    return SystemProperties.get("persist.sys.ss_android_id");
  }

  /**
   * Detect system is a Xiaomi device.
   * @return true if the manufacturer is "Xiaomi"
   */
  public static boolean isXiaomiDevice() {
    return TextUtils.equals(Build.MANUFACTURER, "Xiaomi");
  }

  public static boolean isFileEncrypted() {
    // TextUtils.equals tolerates null; any crypto type other than "file" yields false.
    return TextUtils.equals(SystemProperties.get("ro.crypto.type"), "file");
  }
}
