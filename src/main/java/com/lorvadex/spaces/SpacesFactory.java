/*
 * Static construction points that pair each interface used elsewhere with its concrete class, so
 * callers see SpaceManager, ShortcutStore, SpaceCapabilities and the presenter contracts rather
 * than the implementations. The create methods build a new object on every call. The get variants
 * for the space manager and shortcut store, and createCapabilities, only forward to their create
 * counterparts, so nothing is cached. getSsrmUrlSource instead returns whatever
 * SsrmUrlManager.getInstance gives. getCompatibilityManager hands out a new SpaceAppLibrary in its
 * CompatibilityManager role.
 */
package com.lorvadex.spaces;

import android.content.Context;

import com.google.common.base.Preconditions;
import com.lorvadex.android.spaceapplibrary.CompatibilityManager;
import com.lorvadex.android.spaceapplibrary.SpaceAppLibrary;
import com.lorvadex.android.ssm.SpaceManager;
import com.lorvadex.android.ssm.SpacesManager;
import com.lorvadex.spaces.analytics.EventReporter;
import com.lorvadex.spaces.datasource.SpacesDataSource;
import com.lorvadex.spaces.datasource.impl.SpaceItem;
import com.lorvadex.spaces.features.DualToggle;
import com.lorvadex.spaces.features.SpaceFeatures;
import com.lorvadex.spaces.features.impl.ToggleStateImpl;
import com.lorvadex.spaces.settings.SettingsContract.SpaceListPresenter;
import com.lorvadex.spaces.settings.SettingsContract.SpaceListView;
import com.lorvadex.spaces.settings.SettingsPresenter;
import com.lorvadex.spaces.shortcuts.ShortcutDatabase;
import com.lorvadex.spaces.shortcuts.ShortcutStore;
import com.lorvadex.spaces.spaces.NavigatorPresenter;
import com.lorvadex.spaces.spaces.SpaceCapabilities;
import com.lorvadex.spaces.spaces.SpaceCapabilitiesImpl;
import com.lorvadex.spaces.spaces.SpacesContract;
import com.lorvadex.spaces.ssrmurl.SsrmUrlManager;
import com.lorvadex.spaces.ssrmurl.SsrmUrlSource;

import java.util.ArrayList;
import java.util.List;

public class SpacesFactory {
    public static SpaceManager createSpaceManager(Context context) {
        // Only this method checks its context; it fails fast with a NullPointerException instead
        // of passing null to SpacesManager.
        Preconditions.checkNotNull(context);
        return new SpacesManager(context);
    }

    /**
     * Despite the name, this returns a fresh SpacesManager on each call, so callers that need one
     * shared instance must keep their own reference.
     */
    public static SpaceManager getSpaceManager(Context context) {
        return createSpaceManager(context);
    }

    /**
     * Each call constructs a new SpaceAppLibrary, which serves as the CompatibilityManager.
     */
    public static CompatibilityManager getCompatibilityManager(Context context) {
        return createSpaceAppLibrary(context);
    }

    public static SpaceAppLibrary createSpaceAppLibrary(Context context) {
        return new SpaceAppLibrary(context);
    }

    public static DualToggle createDualToggle() {
        return new ToggleStateImpl();
    }

    public static SpaceListPresenter createSettingsPresenter(SpaceListView view, SpacesDataSource dataSource, SpaceFeatures spaceFeatures) {
        return new SettingsPresenter(view, dataSource, spaceFeatures);
    }

    public static ShortcutStore createShortcutStore(Context context) {
        return new ShortcutDatabase(context);
    }

    public static ShortcutStore getShortcutStore(Context context) {
        return createShortcutStore(context);
    }

    public static SpacesContract.Presenter createNavigatorPresenter(
            SpacesContract.SpacesView spacesView,
            SpacesDataSource dataSource,
            EventReporter reporter,
            SpaceFeatures spaceFeatures,
            SsrmUrlSource ssrmUrlSource) {
        // The arguments pass to NavigatorPresenter's constructor in the same order.
        return new NavigatorPresenter(spacesView, dataSource, reporter, spaceFeatures, ssrmUrlSource);
    }

    public static SpaceCapabilities createSpaceCapabilities(
            Context context, SpaceItem spaceItem) {
        return new SpaceCapabilitiesImpl(context, spaceItem);
    }

    public static SpaceCapabilities createCapabilities(Context context, SpaceItem spaceItem) {
        // Plain alias of createSpaceCapabilities with the same arguments.
        return createSpaceCapabilities(context, spaceItem);
    }

    public static SsrmUrlSource getSsrmUrlSource(Context context) {
        return SsrmUrlManager.getInstance(context);
    }

    /**
     * Returns a new mutable list on each call, so a caller can change it without affecting other
     * callers. These are the broadcast action names for space removal, stop and start.
     */
    public static List<String> getSpaceActions() {
        List<String> spaceActions = new ArrayList<>(3);
        spaceActions.add("com.lorvadex.android.intent.ACTION_SPACE_REMOVED");
        spaceActions.add("com.lorvadex.android.intent.ACTION_SPACE_STOPPED");
        // The spelling here, intent.action. in lowercase, differs from the two lines above; each
        // string must match its sender exactly.
        spaceActions.add("com.lorvadex.android.intent.action.SPACE_STARTED");

        return spaceActions;
    }
}
