/*
 * Builds an about row. Its title joins the about message, the SpacesManager version and the build
 * type, and its summary is the app's versionName with a suffix added.
 */
package com.lorvadex.spaces.settings;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v7.preference.Preference;
import android.util.AttributeSet;

import com.lorvadex.android.ssm.SpacesManager;
import com.lorvadex.spaces.R;

public class InfoPreference extends Preference {

   public InfoPreference(Context context, AttributeSet attrs) {
      super(context, attrs);
      setLayoutResource(R.layout.preference_app_info);
      setTitle(context.getString(R.string.dialog_about_ss_message)
            + " "
            + SpacesManager.getSsVersion()
            + " "
            + Build.TYPE);

      try {
         String appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
         // A versionName containing "dev" gets "-rev2" and any other gets ".2", so "1.4-dev"
         // becomes "1.4-dev-rev2" and "1.4" becomes "1.4.2".
         if(appVersion.contains("dev")) {
            setSummary(context.getString(R.string.dialog_about_ss_app_version) + " " +appVersion + "-rev2");
         } else {
            setSummary(context.getString(R.string.dialog_about_ss_app_version) + " " + appVersion + ".2");
         }
      } catch (PackageManager.NameNotFoundException e) {
         e.printStackTrace();
      }
   }
}
