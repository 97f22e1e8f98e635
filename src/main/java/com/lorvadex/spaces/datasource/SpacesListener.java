/*
 * Callbacks for space lifecycle events, each keyed by an integer space id, plus delivery of a
 * newly loaded space list.
 */
package com.lorvadex.spaces.datasource;

import com.lorvadex.spaces.datasource.impl.SpaceItem;

import java.util.List;

public interface SpacesListener {
    void onSpaceStarted(int spaceId);

    void onSpaceStopped(int spaceId);

    void onSpaceRemoved(int spaceId);

    void onSpacesLoaded(List<SpaceItem> spaceItemList);
}
