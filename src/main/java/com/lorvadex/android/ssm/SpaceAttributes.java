package com.lorvadex.android.ssm;

import android.os.UserHandle;

/**
 *
 * Basic space information interface.
 */
public interface SpaceAttributes {

    /**
     * Get the id of the space, defined by its user handle.
     * @return int SpaceId / UserId
     */
    int getSpaceId();

    /**
     * Set the serial number.
     * @param serialNumber
     */
    void setSerialNumber(int serialNumber);

    /**
     * Check if a given restriction is set.
     *
     * @param restriction A restriction name.
     * @return boolean
     */
    boolean hasRestriction(String restriction);

    /**
     * @return  A serial identifier of the space
     */
    int getSerialNumber();

    /**
     * The space id as a user handle.
     * @return UserHandle
     */
    UserHandle getUserHandle();

    /**
     * The name of the space.
     * @return name
     */
    String getName();

    /**
     * @return true if the restricted flag is set.
     */
    boolean isRestricted();

    /**
     * @return true unless the space has the restriction <i>ss_space_no_delete</i>.
     */
    boolean isDeletable();

    /**
     * Does the space contain the restriction <i>ss_no_space_access</i>?
     *
     * @return false if that restriction is set.
     */
    boolean isAccessible();
}
