/*
 * Rebuilds SpaceInfo objects from a Parcel and allocates arrays of them, so Android can unmarshal
 * this type.
 */
package com.lorvadex.android.ssm;

import android.os.Parcel;
import android.os.Parcelable;

final class SpaceInfoCreator implements Parcelable.Creator {
  @Override
  public Object createFromParcel(Parcel source) {
    return createSpaceInfo(source);
  }

  @Override
  public Object[] newArray(int size) {
    return createSpaceInfoArray(size);
  }

  public SpaceInfo createSpaceInfo(Parcel source) {
    return new SpaceInfo(source);
  }

  /**
   * Every slot of the returned array starts null, and a negative size throws
   * NegativeArraySizeException.
   */
  public SpaceInfo[] createSpaceInfoArray(int size) {
    return new SpaceInfo[size];
  }
}
