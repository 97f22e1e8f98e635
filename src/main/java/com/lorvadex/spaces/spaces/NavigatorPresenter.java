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
    private final SpacesDataSource dataSource;
    private final EventReporter analytics;
    private final SpaceFeatures spaceFeatures;
    private final SsrmUrlSource ssrmUrlSource;


    /** Constructor
     * Creates a new instance which uses the given params to create views, get space information
     * and report analytics events
     * @param view view which will be changed the visibility of views
     * @param dataSource data source to get information about the spaces on the device
     * @param analytics a analytics event reporter
     * @param spaceFeatures state which contains information about the capabilities of the current space
     * @param ssrmUrlSource source of recommended space urls, may be null
     */
    public NavigatorPresenter(
            SpacesContract.SpacesView view,
            SpacesDataSource dataSource,
            EventReporter analytics,
            SpaceFeatures spaceFeatures,
            SsrmUrlSource ssrmUrlSource) {
        this.view = view;
        this.dataSource = dataSource;
        this.dataSource.addListener(this);
        this.analytics = analytics;
        this.spaceFeatures = spaceFeatures;
        this.ssrmUrlSource = ssrmUrlSource;
    }

    @Override
    public void loadSpaces() {
        dataSource.loadSpaces();
        if (spaceFeatures.isSpaceSupported()) {
            view.showShortcuts(dataSource.getShortcuts());
        }
    }


    @Override
    public void onSpacesLoaded(List<SpaceItem> spaceItems) {
        view.showSpaces(spaceItems);
        boolean visibleShortcuts = spaceFeatures.isSpaceSupported() && hasActiveSpace(spaceItems);
        view.setShortcutsVisible(visibleShortcuts);
    }

    @Override
    public void onCreateSpace() {
        if(dataSource.isSingleSpace()) {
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
        dataSource.removeShortcut(entry);
        view.showShortcuts(dataSource.getShortcuts());
    }

    @Override
    public void launchShortcut(ShortcutEntry entry) {
        dataSource.launchShortcut(entry);
        view.finishActivity();
    }

    @Override
    public void refreshSpaces() {
        dataSource.loadSpaces();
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
        dataSource.stopSpace(item);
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
        return spaceFeatures.hasDualSpaceMode();
    }


    @Override
    public void onSpaceRemoved(int spaceId) {
        refreshSpaces();
        if(spaceFeatures.isSpaceSupported()) {
            view.showShortcuts(dataSource.getShortcuts());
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
        if((space.isAccessible() || ownerSpace) && dataSource.getActiveSpaceId() != space.getSpaceId()) {
            Map<String, String> eventValues = new HashMap<>();
            String spaceSwitchType = dataSource.isSpacesSupported() ? "Space_Switch_Type_From_Owner" : (ownerSpace ? "Space_Switch_Type_To_Owner" : "Space_Switch_Type_SToS");
            eventValues.put("Space_Switch_Type", spaceSwitchType);
            analytics.logEvent("Navigator_Space_Switch", eventValues);

            dataSource.switchToSpace(space.getUserHandle());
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
        dataSource.removeSpace(space);
        dataSource.loadSpaces();
        if(spaceFeatures.isSpaceSupported()) {
            view.showShortcuts(dataSource.getShortcuts());
        }
    }
}
