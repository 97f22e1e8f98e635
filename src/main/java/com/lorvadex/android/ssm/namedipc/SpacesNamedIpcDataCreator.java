/*
 * Serves as SpacesNamedIpcData.CREATOR, turning a Parcel that carries a named IPC call or its
 * reply back into a call record, and allocating arrays of such records.
 */
package com.lorvadex.android.ssm.namedipc;

import android.os.Parcel;
import android.os.Parcelable;

final class SpacesNamedIpcDataCreator implements Parcelable.Creator {
  @Override
  public Object createFromParcel(Parcel source) {
    return createSpacesNamedIpcData(source);
  }

  @Override
  public Object[] newArray(int size) {
    return createSpacesNamedIpcDataArray(size);
  }

  /**
   * The protected constructor runs readFromParcel, which reads the name, arguments, exception and
   * result in the order writeToParcel wrote them.
   */
  public SpacesNamedIpcData createSpacesNamedIpcData(Parcel source) {
    return new SpacesNamedIpcData(source);
  }

  public SpacesNamedIpcData[] createSpacesNamedIpcDataArray(int size) {
    return new SpacesNamedIpcData[size];
  }
}
