package com.lorvadex.spaces.spaces;

import com.lorvadex.android.ssm.SpaceAttributes;
import com.lorvadex.spaces.analytics.EventReporter;
import com.lorvadex.spaces.datasource.SpacesDataSource;
import com.lorvadex.spaces.datasource.SpacesListener;
import com.lorvadex.spaces.datasource.impl.SpaceItem;
import com.lorvadex.spaces.features.SpaceFeatures;
import com.lorvadex.spaces.shortcuts.ShortcutEntry;
import com.lorvadex.spaces.ssrmurl.SsrmUrlSource;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NavigatorPresenter implements SpacesListener, SpacesContract.Presenter {

    private static final String TAG = NavigatorPresenter.class.getSimpleName();


    private final SpacesContract.SpacesView view;
    private final SpacesDataSource navigator;
    private final EventReporter analytics;
    private final SpaceFeatures spaceState;
    private final SsrmUrlSource ssrmUrlSource;


    /** Constructor
     * Creates a new instance which uses the given params to create views, get space information
     * and report analytics events
     * @param view view which will be changed the visibility of views
     * @param navigator data source to get information about the spaces on the device
     * @param analytics a analytics event reporter
     * @param spaceState state which contains information about the capabilities of the current space
     * @param ssrmUrlSource source of recommended space urls, may be null
     */
    public NavigatorPresenter(
            SpacesContract.SpacesView view,
            SpacesDataSource navigator,
            EventReporter analytics,
            SpaceFeatures spaceState,
            SsrmUrlSource ssrmUrlSource) {
        this.view = view;
        this.navigator = navigator;
        this.navigator.addListener(this);
        this.analytics = analytics;
        this.spaceState = spaceState;
        this.ssrmUrlSource = ssrmUrlSource;
    }

    @Override
    public void loadSpaces() {
        navigator.loadSpaces();
        if (spaceState.isSpaceSupported()) {
            view.showShortcuts(navigator.getShortcuts());
        }
    }


    @Override
    public void onSpacesLoaded(List<SpaceItem> spaceItems) {
        view.showSpaces(spaceItems);
        boolean visibleShortcuts = spaceState.isSpaceSupported() && hasActiveSpace(spaceItems);
        view.setShortcutsVisible(visibleShortcuts);
    }

    @Override
    public void onCreateSpace() {
        if(navigator.isSingleSpace()) {
            view.showNoSpaces();
        } else {
            view.openConfigureShortcuts();
        }
    }

    @Override
    public void onShortcutLongPress(ShortcutEntry entry) {
        view.confirmRemoveShortcut(entry);
    }

    @Override
    public void removeShortcut(ShortcutEntry entry) {
        navigator.removeShortcut(entry);
        view.showShortcuts(navigator.getShortcuts());
    }

    @Override
    public void launchShortcut(ShortcutEntry entry) {
        navigator.launchShortcut(entry);
        view.finishActivity();
    }

    @Override
    public void refreshSpaces() {
        navigator.loadSpaces();
    }

    @Override
    public void onAddSpace() {
        if(ssrmUrlSource != null && ssrmUrlSource.getUrls().size() > 0) {
            view.showError(ssrmUrlSource.getUrls().get(0));
        } else {
            view.showError("http://vendor.example/generateSpace?server=https%3A%2F%2Fsss1500.vendor.example&token=YOUR_TOKEN&sscm=sscm-6.vendor.example&noPersistentConnection=true");
        }
    }

    // The first item is skipped
    private boolean hasActiveSpace(List<SpaceItem> listSpaceItem){
        if (listSpaceItem.size() > 1) {
            for (int i = 1; i < listSpaceItem.size(); i++) {
                if (listSpaceItem.get(i).space.isAccessible()) {
                    return true;
                }
            }
        }
        return false;
    }

    // Disable a space
    @Override
    public void stopSpace(SpaceItem item) {
        navigator.stopSpace(item);
    }

    /**
     * Asks the view to show the options of the given space.
     *
     * @param spaceItem the {@link SpaceItem} that was pressed
     */
    @Override
    public void onSpaceLongPress(SpaceItem spaceItem) {
        view.showSpaceOptions(spaceItem);
    }

    @Override
    public void openSpaceSettings() {
        view.startSpaceCreation();
    }

    /**
     * Returns if the number of spaces is unlimited. This information is provided by
     * {@link SpaceFeatures#hasDualSpaceMode()}
     *
     * @return true if the number of spaces is unlimited
     */
    @Override
    public boolean isUnlimited() {
        return spaceState.hasDualSpaceMode();
    }


    @Override
    public void onSpaceRemoved(int spaceId) {
        refreshSpaces();
        if(spaceState.isSpaceSupported()) {
            view.showShortcuts(navigator.getShortcuts());
        }
    }

    @Override
    public void onSpaceStopped(int spaceId) {

    }

    @Override
    public void onSpaceStarted(int spaceId) {

    }

    @Override
    public void onSpaceSelected(SpaceAttributes space){
        // space id 0 is the owner space
        boolean ownerSpace = space.getSpaceId() == 0;
        if((space.isAccessible() || ownerSpace) && navigator.getActiveSpaceId() != space.getSpaceId()) {
            Map<String, String> eventValues = new HashMap<>();
            String spaceSwitchType = navigator.isSpacesSupported() ? "Space_Switch_Type_From_Owner" : (ownerSpace ? "Space_Switch_Type_To_Owner" : "Space_Switch_Type_SToS");
            eventValues.put("Space_Switch_Type", spaceSwitchType);
            analytics.logEvent("Navigator_Space_Switch", eventValues);

            navigator.switchToSpace(space.getUserHandle());
        }
    }

    /**
     * Asks the view to confirm the removal of the given {@link SpaceItem} if it is deletable
     * and is not the owner space.
     *
     * @param space the {@link SpaceItem} that should be confirmed for removal
     */
    @Override
    public void onDeleteSpace(SpaceItem space) {
        //Filter for owner space.
        if(space.space.isDeletable() && space.space.getSpaceId() != 0) {
            view.confirmRemoveSpace(space);
        }
    }


    @Override
    public void removeSpace(SpaceItem space) {
        navigator.removeSpace(space);
        navigator.loadSpaces();
        if(spaceState.isSpaceSupported()) {
            view.showShortcuts(navigator.getShortcuts());
        }
    }
}
