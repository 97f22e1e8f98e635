package com.lorvadex.android.ssm;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.telephony.SubscriptionInfo;

/**
 * PhoneHandle wraps the possible attributes of a SIM card. The data shape is provided using a {@link Bundle}.
 */
public class PhoneHandle implements Parcelable {

    /**
     * All attributes are read from this Bundle. Missing keys give null, or 0 for numbers.
     */
    private final Bundle extras;

    /**
     * The component behind the phone.
     *
     * @return component behind the sim, may be null
     */
    public ComponentName getComponent() {
        return extras.getParcelable("KEY_COMPONENT");
    }

    /**
     * Phone ID of sim
     *
     * @return phone id
     */
    public String getPhoneId() {
        return extras.getString("KEY_PHONE_ID");
    }

    /**
     * Label of the sim
     * @return label
     */
    public CharSequence getLabel() {
        return extras.getCharSequence("KEY_LABEL");
    }

    /**
     * Icon of sim
     * @param context
     * @return icon, null if none is set
     */
    public Drawable getIcon(Context context) {
        final Bitmap bitmap = extras.getParcelable("KEY_ICON");
        // A new drawable is created on every call.
        return bitmap != null ? new BitmapDrawable(context.getResources(), bitmap) : null;
    }

    public boolean hasCapability(int capability) {
        // True only if every bit of capability is set. Capability 0 is always true; with no
        // KEY_CAPABILITIES stored, nothing else is.
        return (extras.getInt("KEY_CAPABILITIES") & capability) == capability;
    }

    public SubscriptionInfo getSubscriptionInfo() {
        return extras.getParcelable("KEY_SUBSCRIPTION_INFO");
    }

    public int getAssignedSpace() {
        return extras.getInt("KEY_ASSIGNED_SPACE");
    }

    public Intent getConfigIntent() {
        return extras.getParcelable("KEY_CONFIG_INTENT");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Written in Bundle form and read back with Parcel.readBundle in the constructor, so the
        // two must stay paired.
        extras.writeToParcel(out, flags);
    }

    public static final Parcelable.Creator<PhoneHandle> CREATOR
            = new PhoneHandleCreator();

    PhoneHandle(Parcel in) {
        extras = in.readBundle();
    }
}
