package com.lorvadex.android.ssm.namedipc;

import android.os.Parcel;
import android.os.Parcelable;

import java.lang.reflect.Array;

/**
 * Wraps data for a remote procedure call on the LorvaDex service.
 */
public class SpacesNamedIpcData implements Parcelable {

  /** Method Name to call on LorvaDex service. */
  String methodName;
  /** Method Parameters. */
  Object[] args;

  /** Possible Exception that was thrown by LorvaDex service. Null if no exception occurred. */
  Exception exception;
  /** Result value of remote call. */
  Object result;

  // #######
  // PARCELABLE INTERFACE
  // #######

  public SpacesNamedIpcData(String methodName, Object... args) {
    this.methodName = methodName;
    this.args = args;
    this.exception = null;
    this.result = null;
  }

  protected SpacesNamedIpcData(Parcel in) {
    readFromParcel(in);
  }


  public Exception getException() {
    return exception;
  }

  public Object getResult() {
    return result;
  }


  @SuppressWarnings("unchecked")
  public void readFromParcel(Parcel in) {
    // Fields are read in the order writeToParcel writes them: name, args, exception, result.
    // Changing one side requires changing the other.
    methodName = in.readString();
    args = in.readArray(getClass().getClassLoader());

    // arrays of parcelable objects need to be handled differently,
    // otherwise a ClassCastException is thrown!
    // we need to cast it ourselves
    if (args != null) {
      for (int i = 0; i < args.length; i++) {
        Object o = args[i];
        if (o instanceof Parcelable[]) {
          args[i] = convertParcelableArray(o);
        }
      }
    }

    // The exception travels via Java serialization, so everything it references must be
    // serializable too.
    exception = (Exception) in.readSerializable();

    // fix casting errors for parcelable arrays in the result
    result = in.readValue(getClass().getClassLoader());
    if (result instanceof Parcelable[]){
      result = convertParcelableArray(result);
    }
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(methodName);
    dest.writeArray(args);
    dest.writeSerializable(exception);
    dest.writeValue(result);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  public static final Creator<SpacesNamedIpcData> CREATOR = new SpacesNamedIpcDataCreator();

  private Object convertParcelableArray(Object o){
    Parcelable[] inputParcelArray = (Parcelable[])o;
    Object[] retArr = null;

    // An empty array turns into null, not an empty typed array.
    if(inputParcelArray.length < 1){
      return retArr;
    }

    // Get the class of the first entry from it
    Class<?> arrClass = inputParcelArray[0].getClass();

    // Create new array of the same
    retArr = (Object[]) Array.newInstance(arrClass, inputParcelArray.length);

    // Copy over
    for(int i = 0; i < inputParcelArray.length; i++){
      // The element type comes from the first entry, so every entry must be an instance of that
      // class or the cast fails.
      retArr[i] = arrClass.cast(inputParcelArray[i]);
    }

    return retArr;
  }
}
