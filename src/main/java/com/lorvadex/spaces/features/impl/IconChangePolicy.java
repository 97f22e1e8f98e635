/*
 * Decides whether the icon of a given user's space may be changed. It asks the space manager,
 * fetched once at construction, whether that user carries the ss_disallow_icon_change restriction.
 */
package com.lorvadex.spaces.features.impl;

import android.content.Context;

import com.lorvadex.android.ssm.SpaceManager;
import com.lorvadex.android.ssm.UserHandleUtils;
import com.lorvadex.spaces.SpacesFactory;
import com.lorvadex.spaces.features.IconChangeable;

/**
 * Icon Change Policy
 *
 */
public class IconChangePolicy implements IconChangeable {

    private final Context context;
    private final SpaceManager spaceManager;
    private final int userId;

    public IconChangePolicy(Context context, int userId) {
        this.context = context;
        spaceManager = SpacesFactory.getSpaceManager(this.context);
        this.userId = userId;
    }
    /**
     * Can the Space Icon be changed
     * @return true if changeable
     */
    @Override
    public boolean isIconChangeable() {
        // The icon is changeable when that restriction is absent for the user id given at
        // construction.
        return !spaceManager.hasSpaceRestriction("ss_disallow_icon_change", UserHandleUtils.getUserHandle(userId));
    }

}
