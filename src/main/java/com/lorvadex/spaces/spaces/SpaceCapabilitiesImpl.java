/*
 * Decides for one space which entries the long-press menu shows, using the space's user handle,
 * restrictions and running state, the current user, and a system feature check.
 */
package com.lorvadex.spaces.spaces;

import android.content.Context;

import com.lorvadex.android.spaceapplibrary.SpaceHelper;
import com.lorvadex.android.ssm.SpacesManager;
import com.lorvadex.android.ssm.UserHandleUtils;
import com.lorvadex.spaces.datasource.impl.SpaceItem;

public class SpaceCapabilitiesImpl implements SpaceCapabilities {
    private Context context;
    private SpaceItem space;

    public SpaceCapabilitiesImpl(Context context, SpaceItem space) {
        this.context = context;
        this.space = space;
    }

    @Override
    public boolean canConfigure() {
        // Never true for the owner's space; otherwise the owner may configure any space, and any
        // other user only the space it is in. Example: current user 10 may configure space 10 but
        // not space 11.
        return !UserHandleUtils.isOwner(space.space.getUserHandle()) &&
                (UserHandleUtils.isCurrentUserOwner() ||
                        space.space.getSpaceId() == UserHandleUtils.getCurrentUserId());
    }

    @Override
    public boolean canStop() {
        // Requires the sdk19 package and a non-owner space, other than the current one, that is
        // running and accessible.
        return SpaceHelper.hasSystemFeature(context, "com.lorvadex.android.sdk19")
                && !UserHandleUtils.isOwner(space.space.getUserHandle()) &&
                space.space.getSpaceId() != UserHandleUtils.getCurrentUserId() &&
                space.running &&
                space.space.isAccessible();
    }

    @Override
    public boolean canDelete() {
        // A new SpacesManager is built on each call; deletion also needs the current user to be
        // free of the no_remove_user restriction.
        SpacesManager mgr = new SpacesManager(context);
        return !UserHandleUtils.isOwner(space.space.getUserHandle()) &&
                !space.space.hasRestriction("ss_space_no_delete") &&
                  !mgr.getSpaceInfo(mgr.getCurrentUser()).hasRestriction("no_remove_user");
    }
}
