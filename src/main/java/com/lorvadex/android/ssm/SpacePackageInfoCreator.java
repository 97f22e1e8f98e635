/*
 * Rebuilds SpacePackageInfo objects from a Parcel and allocates arrays of them, so Android can
 * unmarshal this type.
 */
package com.lorvadex.android.ssm;

import android.os.Parcel;
import android.os.Parcelable;

final class SpacePackageInfoCreator implements Parcelable.Creator {
  @Override
  public Object createFromParcel(Parcel source) {
    return createSpacePackageInfo(source);
  }

  @Override
  public Object[] newArray(int size) {
    return createSpacePackageInfoArray(size);
  }

  /**
   * All reading is left to the SpacePackageInfo constructor; this creator adds no checks of its
   * own.
   */
  public SpacePackageInfo createSpacePackageInfo(Parcel source) {
    return new SpacePackageInfo(source);
  }

  public SpacePackageInfo[] createSpacePackageInfoArray(int size) {
    return new SpacePackageInfo[size];
  }
}
