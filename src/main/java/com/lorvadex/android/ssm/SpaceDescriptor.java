package com.lorvadex.android.ssm;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A descriptor describes the space which will be created.
 */
public class SpaceDescriptor implements Parcelable {

    /**
     * LOG_TAG
     */
    private static final String TAG = SpaceDescriptor.class.getSimpleName();

    /**
     * Default invitation Uri in LorvaDex
     */
    public static final Uri INVITATION_URI = Uri.parse("content://com.lorvadex.android.default.preconfigured").buildUpon().appendPath("personal").appendPath("invitation").build();

    /**
     * Name of Space. Default: <i>New Space</i>
     */
    public String name = "New Space";

    /**
     * The type of space.<br/>
     * Default: <i>0</i>
     */
    public int type = 0;

    /**
     * The icon of the space.<br/>
     * Default: <i>null</i>
     */
    public Bitmap icon = null;

    /**
     * The registration uri of the space.<br/>
     * Default: <i>INVITATION_URI</i>
     */
    public Uri registrationUri = INVITATION_URI;

    /**
     * The flags change behavior of the space.<br/>
     * Default: <i>-1879048192</i>
     */
    public int flags = 0x90000000;

    /**
     * Instances come only from the Builder or from CREATOR.
     */
    private SpaceDescriptor() {
    }

    public static class Builder {
        private Context context;
        private SpaceDescriptor descriptor;

        /**
         * Creates a builder for a new space descriptor.
         *
         * @param context
         */
        public Builder(Context context) {
            this.context = context;
            // Starts from the field defaults: "New Space", no icon, INVITATION_URI and flags
            // 0x90000000.
            this.descriptor = new SpaceDescriptor();
        }

        /**
         * Change the name of the space.
         *
         * @param name
         * @return builder
         */
        public Builder setName(String name) {
            descriptor.name = name;
            return this;
        }

        /**
         * Choose a custom icon for the space.
         *
         * @param icon
         * @return builder
         */
        public Builder setIcon(Bitmap icon) {
            descriptor.icon = icon;
            return this;
        }

        /**
         * Hides a space.
         *
         * @return builder
         */
        public Builder setHidden() {
            descriptor.flags |= 0x40000000;
            return this;
        }

        /**
         * Sets the system flag.
         *
         * @return builder
         */
        public Builder setSystem() {
            // Has no effect on the default flags 0x90000000, which already contain this bit.
            descriptor.flags |= 0x80000000;
            return this;
        }

        /**
         * Sets the restricted flag.
         *
         * @return builder
         */
        public Builder setRestricted() {
            descriptor.flags |= 0x20000000;
            return this;
        }

        /**
         * Change registration uri.
         *
         * @param uri
         * @return builder
         */
        public Builder setRegistrationUri(Uri uri) {
            descriptor.registrationUri = uri;
            return this;
        }

        /**
         * Build the space descriptor from parameters.
         *
         * @return SpaceDescriptor
         */
        public SpaceDescriptor build() {
            // Returns the builder's own instance, so setters called afterwards still change the
            // built descriptor.
            return descriptor;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // type is not written, so a parceled descriptor always comes back with type 0. Keys must
        // match the Parcel constructor.
        final Bundle bundle = new Bundle();
        bundle.putString("aidl_name", name);
        bundle.putParcelable("aidl_icon", icon);
        bundle.putParcelable("aidl_registrationUri", registrationUri);
        bundle.putInt("aidl_flags", this.flags);
        out.writeBundle(bundle);
    }

    public static final Parcelable.Creator<SpaceDescriptor> CREATOR
            = new SpaceDescriptorCreator();

    /**
     * Field defaults run first, but every parceled field is overwritten. A missing key gives null
     * or 0, not the default.
     */
    SpaceDescriptor(Parcel in) {
        final Bundle bundle = in.readBundle();
        name = bundle.getString("aidl_name");
        icon = bundle.getParcelable("aidl_icon");
        registrationUri = bundle.getParcelable("aidl_registrationUri");
        flags = bundle.getInt("aidl_flags");
    }
}
