package com.lorvadex.spaces.navigator;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.util.SparseArray;

import com.lorvadex.android.ssm.SpaceInfo;
import com.lorvadex.android.ssm.SpaceManager;
import com.lorvadex.android.ssm.UserHandleUtils;
import com.lorvadex.spaces.R;

import java.util.List;

/**
 * Maintains a local in-memory cache of spaces available on the system.
 */
class SpaceCache {


    /**
     * Cached entries of spaces keyed by spaceId .
     */
    final SparseArray<SpaceEntry> entries;

    private final Context context;
    private final SpaceManager spaceManager;
    private final int iconSize;

    /**
     * Create the space cache.
     *
     * @param spaceManager space manager to use
     * @param context      context to use for retrieving resources
     */
    SpaceCache(SpaceManager spaceManager, Context context) {
        this.context = context;
        this.spaceManager = spaceManager;

        entries = new SparseArray<>();

        iconSize = (int) context.getResources().getDimension(R.dimen.navigator_icon_size);

        refresh();
    }

    /**
     * Reload the cache from space manager.
     */
    void refresh() {
        final List<SpaceInfo> spaces = NavigatorUtils.getSpaces(spaceManager);

        if (spaces == null) {
            Log.e("SpaceCache", "Could not get spaces!");
            return;
        }

        entries.clear();

        for (final SpaceInfo info : spaces) {
            putSpace(info);
        }
    }

    /**
     * Update he cache from space manager.
     *
     * @return true if the spaces could be retrieved, otherwise false
     */
    boolean update() {
        final List<SpaceInfo> spaces = NavigatorUtils.getSpaces(spaceManager);

        if (spaces == null) {
            Log.e("SpaceCache", "Could not get spaces!");
            return false;
        }

        for (final SpaceInfo info : spaces) {
            final SpaceEntry entry = entries.get(info.spaceId);

            if (entry == null) {
                putSpace(info);
            } else {
                final boolean running = spaceManager.isSpaceRunning(info.getUserHandle());

                if (entry.enabled != running) {
                    entry.enabled = running;
                }
            }
        }

        return true;
    }

    /**
     * Add space to the cache from space manager.
     *
     * @param spaceId space id of space to add
     * @return always true
     */
    boolean addSpaceById(int spaceId) {
        putSpace(spaceManager.getSpaceInfo(UserHandleUtils.getUserHandle(spaceId)));
        return true;
    }

    /**
     * Remove space from the cache.
     *
     * @param spaceId space id of space to remove
     * @return true if the space was removed, false if the space was not in the cache
     */
    boolean removeSpace(int spaceId) {
        boolean removed = false;

        if (entries.get(spaceId) != null) {
            entries.remove(spaceId);
            removed = true;
        }

        return removed;
    }

    /**
     * Refresh space in local cache.
     *
     * @param spaceId space id of space to refresh
     * @return true if the space was added or its state changed, otherwise false
     */
    boolean refreshSpace(int spaceId) {
        boolean refreshed = false;

        SpaceEntry entry = entries.get(spaceId);
        if (entry != null) {
            boolean running = spaceManager.isSpaceRunning(UserHandleUtils.getUserHandle(spaceId));
            if (entry.enabled != running) {
                entry.enabled = running;
                refreshed = true;
            }
        } else {
            putSpace(spaceManager.getSpaceInfo(UserHandleUtils.getUserHandle(spaceId)));
            refreshed = true;
        }

        return refreshed;
    }

    /**
     * Signal that space access has been granted.
     *
     * @param spaceId space if of space for which access is granted
     * @return true if access was granted successfully
     */
    boolean grantSpaceAccess(int spaceId) {

        SpaceEntry entry = entries.get(spaceId);
        if (entry == null) {
            putSpace(spaceManager.getSpaceInfo(UserHandleUtils.getUserHandle(spaceId)));
        } else {
            entry.hasAccess = true;
        }

        return true;
    }

    /**
     * Reload the information for a specific space
     *
     * @param spaceId space id the space to load
     */
    boolean reloadSpace(int spaceId) {
       putSpace(spaceManager.getSpaceInfo(UserHandleUtils.getUserHandle(spaceId)));
        return true;
    }

    // put space to cache, opt-in filter.
    private void putSpace(final SpaceInfo spaceInfo) {
        if (spaceInfo == null || spaceInfo.partial || spaceInfo.isRestricted() ||
                spaceInfo.spaceId == 99) { // skip partial, restricted and space 99
            return;
        }

        entries.put(spaceInfo.spaceId, new SpaceEntry(spaceInfo));
    }

    /**
     * An entry in the space cache that stores the information from a space.
     */
    class SpaceEntry {

        int spaceId;
        boolean isOwner;
        long serialNumber;
        boolean enabled;
        String name;
        Bitmap icon;
        boolean hasAccess;
        boolean hasMultipleNotifications;
        int unreadCount;
        int switchState;

        SpaceEntry (SpaceInfo spaceInfo) {
            spaceId = spaceInfo.spaceId;
            isOwner = spaceId == 0;
            serialNumber = spaceInfo.serialNumber;
            name = spaceInfo.name;
            enabled = spaceManager.isSpaceRunning(spaceInfo.getUserHandle());
            hasAccess = spaceInfo.restrictions != null && !spaceInfo.restrictions.contains("ss_no_space_access");
            switchState = spaceManager.getCrossSpaceNotificationState(UserHandleUtils.getUserHandle(spaceInfo.spaceId));
            hasMultipleNotifications = switchState > 1;
            unreadCount = spaceManager.getNotificationCount(spaceInfo.getUserHandle());
            setScaledIcon(NavigatorUtils.getSpaceIcon(spaceManager, spaceInfo.getUserHandle()));
        }

        private void setScaledIcon(Bitmap icon) {
            if (icon == null) {
                icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.personal_space_1);
            }

            this.icon = Bitmap.createScaledBitmap(icon, iconSize, iconSize, false);
        }
    }
}
