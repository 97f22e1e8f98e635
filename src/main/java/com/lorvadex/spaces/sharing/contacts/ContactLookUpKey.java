/*
 * Wraps a single key string so it can be passed between Android components as a Parcelable; the
 * parcel carries only that one string.
 */
package com.lorvadex.spaces.sharing.contacts;

import android.os.Parcel;
import android.os.Parcelable;

public class ContactLookUpKey implements Parcelable {

    private String key;

    public static ContactLookUpKey create(String key) {
        return new ContactLookUpKey(key);
    }

    public ContactLookUpKey(String key) {
        this.key = key;
    }

    /**
     * Reads exactly the one string that writeToParcel writes, so any field added later must be
     * written and read in the same order.
     */
    protected ContactLookUpKey(Parcel parcel) {
        key = parcel.readString();
    }

    public String getKey() {
        return key;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getKey());
    }

    public static final Parcelable.Creator<ContactLookUpKey> CREATOR = new Parcelable.Creator<ContactLookUpKey>() {
        @Override
        public ContactLookUpKey createFromParcel(Parcel source) {
            return new ContactLookUpKey(source);
        }

        @Override
        public ContactLookUpKey[] newArray(int size) {
            return new ContactLookUpKey[size];
        }
    };
}
