package com.lorvadex.android.ssm;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable creator for SpaceDescriptor; the untyped interface methods delegate to the typed ones
 * below.
 */
final class SpaceDescriptorCreator implements Parcelable.Creator {
  @Override
  public Object createFromParcel(Parcel source) {
    return createSpaceDescriptor(source);
  }

  @Override
  public Object[] newArray(int size) {
    return createSpaceDescriptorArray(size);
  }

  public SpaceDescriptor createSpaceDescriptor(Parcel source) {
    return new SpaceDescriptor(source);
  }

  public SpaceDescriptor[] createSpaceDescriptorArray(int size) {
    return new SpaceDescriptor[size];
  }
}
