package com.lorvadex.android.ssm;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A representation of an installed package and its name, icon, and versionCode.
 */
public class SpacePackageInfo implements Parcelable, Comparable {

  /**
   * Internal data
   */
  private String name = "";
  private String packageName = "";
  private int flags;
  private Drawable icon;
  private int versionCode;

  /**
   * get name of the package (label)
   * @return name
   */
  public String getName() {
    return name;
  }

  /**
   * get package name
   * @return package name
   */
  public String getPackageName() {
    return packageName;
  }

  /**
   * get icon of the package.
   * @param context
   * @return icon
   */
  public Drawable getIcon(Context context) {
    // Loaded on first use. If loading failed, the next call tries again.
    if (icon == null) {
      loadIcon(context.getPackageManager());
    }

    return icon;
  }

  /**
   * Load icon by package manager.
   * @see PackageManager
   * @param packageManager
   */
  private void loadIcon(PackageManager packageManager) {
    try {
      // GET_UNINSTALLED_PACKAGES lets the lookup also find packages uninstalled with their data
      // kept.
      icon = packageManager.getApplicationIcon(
          packageManager.getPackageInfo(getPackageName(), PackageManager.GET_UNINSTALLED_PACKAGES).applicationInfo);
    } catch (PackageManager.NameNotFoundException e) {
      // On a missing package the icon stays null and null is returned.
      e.printStackTrace();
    }
  }

  private SpacePackageInfo() {
  }

  /**
   * The icon is not parceled, so it is loaded later through getIcon. A missing key leaves name or
   * packageName null.
   */
  SpacePackageInfo(Parcel in) {
    Bundle bundle = in.readBundle();
    this.name = bundle.getString("mName");
    this.packageName = bundle.getString("mPackageName");
    this.flags = bundle.getInt("mFlags");
    this.versionCode = bundle.getInt("mVersionCode");
  }

  @Override
  public int compareTo(Object another) {
    // Throws ClassCastException for any other type.
    return compareNames((SpacePackageInfo) another);
  }

  public int compareNames(SpacePackageInfo other) {
    // Case-insensitive. A null name on either side throws NullPointerException.
    return name.compareToIgnoreCase(other.name);
  }

  /**
   * Checks flag 0x10 of the package flags.
   *
   * @return boolean
   */
  public boolean isSystemPackage() {
    // 0x10 is 16, so this is true exactly when that bit is set.
    return (flags & 0x10) == 16;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel out, int flags) {
    Bundle bundle = new Bundle();
    bundle.putString("mName", this.name);
    bundle.putString("mPackageName", this.packageName);
    bundle.putInt("mFlags", this.flags);
    bundle.putInt("mVersionCode", this.versionCode);

    out.writeBundle(bundle);
  }

  public static final Parcelable.Creator<SpacePackageInfo> CREATOR = new SpacePackageInfoCreator();

  @Override
  public String toString() {
    return "SpacePackageInfo [mName=" + name + ", mPackageName=" + packageName + ", mFlags=" + flags + ", mIcon=" + icon + ", mVersionCode=" + versionCode + "]";
  }
}
