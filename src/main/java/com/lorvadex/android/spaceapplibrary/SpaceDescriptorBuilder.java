package com.lorvadex.android.spaceapplibrary;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import com.lorvadex.android.ssm.SpaceDescriptor;

/**
 * For building space descriptors and provisioning options of a new space on the device.
 */
public class SpaceDescriptorBuilder {

    /**
     * MODE_URI is entered by setUri, MODE_ACCOUNT by setPayload, and both are left by resetUri.
     * isOverwriteMode is true only in MODE_ACCOUNT.
     */
    public static final int MODE_EMPTY = 0;
    public static final int MODE_URI = 1;
    public static final int MODE_ACCOUNT = 2;

    /**
     * The array passed to setPayload is stored by reference, not copied.
     */
    byte[] payload;
    private boolean autoLaunch;
    private boolean secure;
    private int mode = MODE_EMPTY;
    private boolean payloadSet;
    /**
     * Starts empty rather than null, so build() always passes Uri.parse a string.
     */
    private String uri = "";
    private String label;
    private String payloadName;
    private Bitmap icon;

    /**
     * Auto launch starts enabled. shouldAutoLaunch still returns false on owner devices.
     */
    public SpaceDescriptorBuilder(String label) {
        // auto launch is enabled by default
        this.label = label;
        setAutoLaunch(true);
    }

    public SpaceDescriptor build(Context ctx) {
        SpaceDescriptor.Builder builder = new SpaceDescriptor.Builder(ctx);

        // A registration URI is always set. With no URI it is the parse of "".
        builder.setIcon(getIcon()).setRegistrationUri(Uri.parse(getUri()));

        // A null label leaves the descriptor's name at its builder default.
        if (getLabel() != null) {
            builder.setName(getLabel());
        }
        if (shouldAutoLaunch()) {
            builder.setHidden();
        }
        if (isUriActive()) {
            builder.setSystem();
        }
        if (isSecure()) {
            builder.setRestricted();
        }

        return builder.build();
    }

    /**
     * Set account and payload of the space.
     * @param payloadName name of the payload
     * @param payload byte array with the payload
     * @return this builder
     */
    public SpaceDescriptorBuilder setPayload(String payloadName, byte[] payload) {
        // hasPayload becomes true even if payloadName or payload is null.
        this.payloadSet = true;
        this.payloadName = payloadName;
        this.payload = payload;
        mode = MODE_ACCOUNT;
        return this;
    }

    // Set whether AutoLaunch is enabled (default true)
    public SpaceDescriptorBuilder setAutoLaunch(boolean autoLaunch) {
        this.autoLaunch = autoLaunch;
        return this;
    }

    public SpaceDescriptorBuilder setSecure(boolean secure) {
        this.secure = secure;
        return this;
    }

    /**
     * Set the registration Uri of the space
     * @param uri
     * @return this builder
     */
    public SpaceDescriptorBuilder setUri(String uri) {
        this.uri = uri;
        mode = MODE_URI;
        return this;
    }

    /**
     * Clears both the URI and the mode, so isUriSet and isUriActive both become false.
     */
    public SpaceDescriptorBuilder resetUri() {
        uri = "";
        mode = MODE_EMPTY;
        return this;
    }

    // Set the icon of the space
    public SpaceDescriptorBuilder setIcon(Bitmap icon) {
        this.icon = icon;
        return this;
    }

    public String getLabel() {
        return label;
    }

    public Bitmap getIcon() {
        return icon;
    }

    public String getUri() {
        return uri;
    }

    public boolean hasPayload() {
        return payloadSet;
    }

    public String getPayloadName() {
        return payloadName;
    }

    public byte[] getPayload() {
        return payload;
    }

    public boolean isUriSet() {
        return mode == MODE_URI;
    }

    /**
     * True in MODE_URI and MODE_ACCOUNT alike.
     */
    public boolean isUriActive() {
        return mode != MODE_EMPTY;
    }

    public boolean isSecure() {
        return secure;
    }

    public boolean isOverwriteMode() {
        return mode == MODE_ACCOUNT;
    }

    public boolean shouldAutoLaunch() {
        // Owner devices never auto launch, whatever setAutoLaunch received.
        return autoLaunch && !DeviceInfo.isOwnerDevice();
    }
}
