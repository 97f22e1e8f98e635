/*
 * Rebuilds PhoneHandle objects from a Parcel and allocates arrays of them, so Android can
 * unmarshal this type through its Parcelable machinery.
 */
package com.lorvadex.android.ssm;

import android.os.Parcel;
import android.os.Parcelable;

final class PhoneHandleCreator implements Parcelable.Creator {
  /**
   * The untyped interface methods only delegate to the typed helpers, so both paths give the same
   * result.
   */
  @Override
  public Object createFromParcel(Parcel source) {
    return createPhoneHandle(source);
  }

  @Override
  public Object[] newArray(int size) {
    return createPhoneHandleArray(size);
  }

  public PhoneHandle createPhoneHandle(Parcel source) {
    return new PhoneHandle(source);
  }

  public PhoneHandle[] createPhoneHandleArray(int size) {
    return new PhoneHandle[size];
  }
}
