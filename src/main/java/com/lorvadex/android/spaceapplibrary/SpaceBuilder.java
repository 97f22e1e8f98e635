/*
 * Collects the settings for one Space (name, icon, URI, persistence, notification and auto-start)
 * through chained setters. The result can be turned into a SpaceDescriptor with buildDescriptor,
 * stored as a SpaceEntity through toEntity and fromEntity, or sent across processes as a
 * Parcelable. The URI kind is kept in mode and is changed only together with the URI string by
 * setLocalUri, setRemoteUri and clearUri.
 */
package com.lorvadex.android.spaceapplibrary;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.lorvadex.android.spaceapplibrary.spacecreation.room.SpaceEntity;
import com.lorvadex.android.ssm.SpaceDescriptor;

import java.io.ByteArrayOutputStream;

/**
 * Helper class for creating Spaces.
 */
public class SpaceBuilder implements Parcelable {

    /**
     * The icon of the Space.
     */
    private Bitmap icon;
    /**
     * The name of the Space.
     */
    private String name;
    /**
     * The URI the Space is created with.
     */
    private String uri = "";
    /**
     * Whether the Space is persistent.
     */
    private boolean persistent;
    /**
     * Whether a notification is shown.
     */
    private boolean showNotification;
    /**
     * Whether the Space is started automatically.
     */
    private boolean autoStart;
    /**
     * 0 for no URI, 1 for a local URI, 2 for a remote URI.
     */
    private int mode;

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing either side without
     * the other corrupts every later field.
     */
    protected SpaceBuilder(Parcel in) {
        persistent = in.readByte() != 0;
        showNotification = in.readByte() != 0;
        autoStart = in.readByte() != 0;
        name = in.readString();
        uri = in.readString();
        mode = in.readInt();
        icon = in.readParcelable(Bitmap.class.getClassLoader());
    }

    /**
     * Creates a SpaceBuilder for a Space with the given name, with auto start enabled.
     */
    public SpaceBuilder(String name) {
        // Persistence and notification start off false and the URI empty, with auto start on.
        mode = 0;
        this.name = name;
        setAutoStart(true);
    }

    /**
     * Builds a SpaceDescriptor from the settings of this builder.
     * @param context The context used to access system services.
     * @return An instance of SpaceDescriptor.
     */
    public SpaceDescriptor buildDescriptor(Context context) {
        SpaceDescriptor.Builder builder = new SpaceDescriptor.Builder(context);

        // The URI is always set, even in mode 0 where it parses the empty string; only enableUri
        // below signals that it is meant to be used.
        builder.setIcon(getIcon()).setUri(Uri.parse(getUri()));

        if (getName() != null) {
            builder.setName(getName());
        }
        // Uses the effective value, so a global auto-start block overrides the builder's own flag
        // here.
        if (shouldAutoStart()) {
            builder.enableAutoStart();
        }
        if (hasUri()) {
            builder.enableUri();
        }
        if (isShowNotification()) {
            builder.enableNotification();
        }

        return builder.build();
    }

    public SpaceBuilder enablePersistent() {
        persistent = true;
        return this;
    }

    public SpaceBuilder setAutoStart(boolean enabled) {
        autoStart = enabled;
        return this;
    }

    public SpaceBuilder setShowNotification(boolean enabled) {
        showNotification = enabled;
        return this;
    }

    /**
     * Stores the string as given; mode 2 marks it remote so isRemoteUri and hasUri become true.
     */
    public SpaceBuilder setRemoteUri(String uri) {
        this.uri = uri;
        mode = 2;
        return this;
    }

    public SpaceBuilder setLocalUri(String uri) {
        this.uri = uri;
        mode = 1;
        return this;
    }

    /**
     * Resets both the string and the mode so hasUri reports false again.
     */
    public SpaceBuilder clearUri() {
        uri = "";
        mode = 0;
        return this;
    }

    public SpaceBuilder setIcon(Bitmap icon) {
        this.icon = icon;
        return this;
    }

    public String getName() {
        return name;
    }

    public Bitmap getIcon() {
        return icon;
    }

    public String getUri() {
        return uri;
    }

    public boolean isPersistent() {
        return persistent;
    }

    public boolean isLocalUri() {
        return mode == 1;
    }

    public boolean hasUri() {
        return mode != 0;
    }

    public boolean isShowNotification() {
        return showNotification;
    }

    public boolean isRemoteUri() {
        return mode == 2;
    }

    /**
     * @return true if flag autoStart is set and auto start is not blocked.
     */
    public boolean shouldAutoStart() {
        // Combines the builder flag with the global capability check; the raw flag is what gets
        // parceled and stored.
        return autoStart && !SpaceCapabilities.isAutoStartBlocked();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (persistent ? 1 : 0));
        dest.writeByte((byte) (showNotification ? 1 : 0));
        dest.writeByte((byte) (autoStart ? 1 : 0));
        dest.writeString(name);
        dest.writeString(uri);
        dest.writeInt(mode);
        // The icon is written last and may be null.
        dest.writeParcelable(icon, flags);
    }

    public static final Creator<SpaceBuilder> CREATOR = new Creator<SpaceBuilder>() {
        @Override
        public SpaceBuilder createFromParcel(Parcel in) {
            return new SpaceBuilder(in);
        }

        @Override
        public SpaceBuilder[] newArray(int size) {
            return new SpaceBuilder[size];
        }
    };

    /**
     * Stores the raw autoStart flag rather than shouldAutoStart, so a later lifted block restores
     * auto start.
     */
    public SpaceEntity toEntity() {
        SpaceEntity spaceEntity = new SpaceEntity();
        spaceEntity.setPersistent(persistent);
        spaceEntity.setAutoStart(autoStart);
        spaceEntity.setShowNotification(showNotification);
        spaceEntity.setMode(mode);
        spaceEntity.setUri(uri);

        spaceEntity.setName(name);

        if (icon != null) {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            icon.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
            spaceEntity.setIcon(byteArrayOutputStream.toByteArray());
        }

        return spaceEntity;
    }

    public static SpaceBuilder fromEntity(SpaceEntity spaceEntity) {
        // The constructor's default auto-start is overwritten just below by the stored flag.
        SpaceBuilder builder = new SpaceBuilder(spaceEntity.getName());

        builder.persistent = spaceEntity.isPersistent();
        builder.autoStart = spaceEntity.isAutoStart();
        builder.showNotification = spaceEntity.isShowNotification();
        // The stored mode is copied as is, so values other than 0, 1 and 2 make hasUri true while
        // isLocalUri and isRemoteUri are both false.
        builder.mode = spaceEntity.getMode();

        builder.name = spaceEntity.getName();
        builder.uri = spaceEntity.getUri();
        // Without stored icon bytes the icon stays null.
        if (spaceEntity.getIcon() != null) {
            builder.icon = BitmapFactory.decodeByteArray(spaceEntity.getIcon(), 0, spaceEntity.getIcon().length);
        }

        return builder;
    }
}
