package com.lorvadex.android.ssm;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.UserHandle;

import java.util.ArrayList;
import java.util.List;

/**
 * A SpaceInfo describes a space with it's attributes by the {@link SpaceAttributes} interface.
 */
public class SpaceInfo implements Parcelable, SpaceAttributes {

    /**
     * The number pool of space ids.
     */
    public int spaceId;
    /**
     * The readable name of the space
     */
    public String name;
    /**
     * As save location for the bitmap pixels and later rendering.
     */
    public String iconPath;
    /**
     * Flags of the space to express state of user and more..
     */
    private int flags;
    /**
     * Serial number of the space.
     */
    public int serialNumber;
    /**
     * Creation time of the space.
     */
    public long creationTime;
    /**
     * Last time the space was logged in.
     */
    public long lastLoggedInTime;
    /**
     * user is only partially created
     */
    public boolean partial;
    /**
     * profile group id of the space
     */
    public int profileGroupId;
    public boolean guestToRemove;
    /**
     * state of the space like running, locked, stopped, ...
     */
    public int statusCode;
    /**
     * restrictions of the space.
     */
    public List<String> restrictions;

    /**
     * All restrictions which are modifiable by current space.
     */
    public List<String> modifiableRestrictions;

    /**
     * Badge color of the space.
     */
    public int badgeColor;

    /**
     * @return hidden
     */
    public boolean isHidden() {
        // Same bit value that SpaceDescriptor.Builder.setHidden sets.
        return (flags & 0x40000000) == 0x40000000;
    }

    /**
     * Checks if this is the owner space.
     *
     * @return true, if it is the owner space.
     */
    public boolean isOwnerSpace() {
        // Requires both space id 0 and flag 0x2000000; id 0 alone is not enough.
        return spaceId == 0 && (flags & 0x2000000) == 0x2000000;
    }

    /**
     * @param restriction String
     * @return boolean, true if space contains given restriction.
     */
    @Override
    public boolean hasRestriction(String restriction) {
        // An unknown restriction list means no restriction is set.
        if (restrictions == null) {
            return false;
        }

        // The name is expanded through Restrictions.expandRestriction, and every resulting entry
        // must be present.
        return hasAllRestrictions(Restrictions.expandRestriction(restriction));
    }

    /**
     * @param restrictions
     * @return true, if all given restrictions exist.
     */
    private boolean hasAllRestrictions(String[] restrictions) {
        // An empty array yields true.
        boolean result = true;

        for (String restriction : restrictions) {
            result = result && this.restrictions != null && this.restrictions.contains(restriction);
        }

        return result;
    }

    /**
     * @param flag
     * @return True, if flag is set.
     */
    public boolean hasFlags(int flag) {
        // Every bit of flag must be set, so 0 is always true.
        return (flags & flag) == flag;
    }

    /**
     * @return true, if high flag is set.
     */
    public boolean hasHighFlag() {
        // Integer.MIN_VALUE is 0x80000000, the bit SpaceDescriptor.Builder.setSystem sets.
        return hasFlags(Integer.MIN_VALUE);
    }

    /**
     * Restricted flag.
     * @return true, if restricted flag is set.
     */
    @Override
    public boolean isRestricted() {
        // 536870912 is 0x20000000, the bit SpaceDescriptor.Builder.setRestricted sets.
        return hasFlags(536870912);
    }

    /**
     * @param restriction
     * @return boolean
     */
    public boolean canModify(String restriction) {
        // Shortcut for not set restrictions
        if (restriction == null) {
            return true;
        }

        return canModifyAll(Restrictions.expandRestriction(restriction));
    }

    /**
     * Checks, if the restrictions are modifiable.
     *
     * @return true, if modifiable restrictions are unknown or contain all given ones
     */
    private boolean canModifyAll(String[] restrictions) {
        boolean result = true;

        for (String restriction : restrictions) {
            // An unknown modifiable list allows everything. An empty expansion also returns true.
            if (modifiableRestrictions == null) {
                return true;
            } else {
                result = result && modifiableRestrictions.contains(restriction);
            }
        }

        return result;
    }

    @Override
    public int getSpaceId() {
        return spaceId;
    }

    @Override
    public int getSerialNumber() {
        return this.serialNumber;
    }

    @Override
    public void setSerialNumber(int serialNumber) {
        this.serialNumber = serialNumber;
    }

    /**
     * @return UserHandle
     */
    public UserHandle getUserHandle() {
        // Creates a new handle on every call.
        return new UserHandle(spaceId);
    }

    public SpaceInfo() {
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return "SpaceInfo{" +
                spaceId +
                ":" + name +
                ":" + Integer.toHexString(flags) +
                "}";
    }

    @Override
    public boolean isAccessible() {
        return !hasRestriction("ss_no_space_access");
    }

    /**
     * @return true once the space can be used: it has access
     */
    public boolean isReady() {
        return isAccessible();
    }

    @Override
    public boolean isDeletable() {
        return !hasRestriction("ss_space_no_delete");
    }

    /**
     * @return isVisible
     */
    public boolean isVisible() {
        // Visible if flag 0x400000 is set. Otherwise only a space other than id 0 that lacks the
        // high bit is visible. Example: id 0 with no flags is not visible.
        return hasFlags(4194304) || (!hasFlags(Integer.MIN_VALUE) && spaceId != 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Keys must match the Parcel constructor below.
        Bundle bundle = new Bundle();
        bundle.putInt("id", this.spaceId);
        bundle.putString("name", this.name);
        bundle.putString("iconPath", this.iconPath);
        bundle.putInt("flags", this.flags);
        bundle.putInt("serialNumber", this.serialNumber);
        bundle.putLong("creationTime", this.creationTime);
        bundle.putLong("lastLoggedInTime", this.lastLoggedInTime);
        bundle.putBoolean("partial", this.partial);
        bundle.putInt("profileGroupId", this.profileGroupId);
        bundle.putBoolean("guestToRemove", this.guestToRemove);
        bundle.putInt("statusCode", this.statusCode);
        // Both lists must be ArrayList or null, or the cast throws ClassCastException.
        bundle.putStringArrayList("restrictions", (ArrayList<String>) this.restrictions);
        bundle.putStringArrayList("modifiableRestrictions", (ArrayList<String>) this.modifiableRestrictions);
        bundle.putInt("badgeColor", this.badgeColor);

        out.writeBundle(bundle);
    }

    public static final Parcelable.Creator<SpaceInfo> CREATOR = new SpaceInfoCreator();

    /**
     * Provides the reading function by parcelable.
     *
     * @param in
     */
    SpaceInfo(Parcel in) {
        // A missing key gives 0, false or null rather than failing.
        Bundle bundle = in.readBundle();

        this.spaceId = bundle.getInt("id");
        this.name = bundle.getString("name");
        this.iconPath = bundle.getString("iconPath");
        this.flags = bundle.getInt("flags");
        this.serialNumber = bundle.getInt("serialNumber");
        this.creationTime = bundle.getLong("creationTime");
        this.lastLoggedInTime = bundle.getLong("lastLoggedInTime");
        this.partial = bundle.getBoolean("partial");
        this.profileGroupId = bundle.getInt("profileGroupId");
        this.guestToRemove = bundle.getBoolean("guestToRemove");
        this.statusCode = bundle.getInt("statusCode");
        this.restrictions = bundle.getStringArrayList("restrictions");
        this.modifiableRestrictions = bundle.getStringArrayList("modifiableRestrictions");
        this.badgeColor = bundle.getInt("badgeColor");
    }
}
