/*
 * Presenter that connects a spaces data source to an activity-level view and a child view, keeping
 * the chosen page navigator as shared state. The constructor registers it as a model listener.
 * updateView picks a navigator from the current space, the space features and model support,
 * resets the tabs, then either loads the featured and all URLs or hides featured content and shows
 * the more/shared tabs and the spaces list. Tab ids from onTabSelected go to the child view, and
 * then the activity is told the tab changed. setView must run before showSpaces, selectTab,
 * onTabSelected, hasSharedFiles or a non-primary updateView, since each of them dereferences view.
 */
package com.lorvadex.spaces.main;

import com.lorvadex.spaces.R;
import com.lorvadex.spaces.datasource.SpacesDataSource;
import com.lorvadex.spaces.datasource.SpacesListener;
import com.lorvadex.spaces.datasource.impl.SpaceItem;
import com.lorvadex.spaces.features.DualToggle;
import com.lorvadex.spaces.features.SpaceFeatures;
import com.lorvadex.spaces.features.SpaceIndexes;
import com.lorvadex.spaces.features.impl.SequentialSpaceIndexes;
import com.lorvadex.spaces.features.impl.SpaceIndexesSkipB;
import com.lorvadex.spaces.features.impl.SpaceIndexesSkipBD;
import com.lorvadex.spaces.features.impl.SpaceIndexesSkipC;
import com.lorvadex.spaces.main.MainContract.MainActivityView;
import com.lorvadex.spaces.main.MainContract.MainView;

import java.util.List;

/**
 * Presenter class to manage the shared state, model and the child views.
 */
class MainPresenter implements SpacesListener {

    private MainActivityView activityView;
    private SpacesDataSource model;
    private DualToggle dualToggle;
    private SpaceFeatures spaceFeatures;
    private SpaceIndexes navigator;
    private MainView view;

    /**
     * The navigator is not chosen here. canShowSharing, canShowSettings and getNavigator need
     * updateView to have run first, or they see a null navigator.
     */
    MainPresenter(MainActivityView activityView, SpacesDataSource model,
                  DualToggle dualToggle, SpaceFeatures spaceFeatures) {
        this.activityView = activityView;
        this.model = model;
        // Registration gives the model this presenter as its callback target; of the callbacks,
        // only removals reach the activity.
        this.model.addListener(this);
        this.dualToggle = dualToggle;
        this.spaceFeatures = spaceFeatures;

    }

    /**
     * Refresh the state of the whole screen.
     * Apply a delay to the content loading.
     */
    public void updateView() {
        // Choose the top level page navigator.
        chooseNavigator();
        // Reset the tab indexes.
        activityView.resetTabs();

        if (dualToggle.isPrimaryFlag() && !model.isSpacesSupported()) {
        }
        // The 2000 ms delay is set before any URL load or list display below, so it is already in
        // place when content starts loading.
        long delay = 2000;
        activityView.setLoadingDelay(delay);

        // On the primary flag, the featured URL is loaded before the featured section is shown,
        // and the all URL is loaded last.
        if (dualToggle.isPrimaryFlag()) {
            activityView.loadUrl(model.getFeaturedUrl());
            activityView.showFeatured();
            activityView.loadUrl(model.getAllUrl());

        } else {
            activityView.hideFeatured();
            activityView.hideMoreSpacesTab();
            String moreSpacesTitle = model.getMoreSpacesTitle();
            // The tab label is set only for a non-null, non-empty title. Otherwise the tab keeps
            // whatever label it already had.
            if (moreSpacesTitle != null && !moreSpacesTitle.isEmpty()) {
                activityView.setTabLabel(R.id.tab_more_spaces, moreSpacesTitle);
            }
            activityView.showMoreTab();
            activityView.showSharedTab();
            showSpaces();
        }
    }

    /**
     * Checks run in order and the first match wins. For example, with no current space the result
     * is SkipBD whatever the features say. An active space with a sharing activity, dual mode and
     * model support gives SkipC. Without dual mode it gives the sequential indexes.
     */
    private void chooseNavigator() {

        if (!hasActiveSpace()) {
            navigator = new SpaceIndexesSkipBD();

        } else if (!spaceFeatures.hasSharingActivity()) {
            navigator = new SpaceIndexesSkipB();

        } else if (spaceFeatures.hasDualSpaceMode()) {
            if (model.isSpacesSupported()) {
                navigator = new SpaceIndexesSkipC();

            } else {
                navigator = new SequentialSpaceIndexes();
            }

        } else {
            navigator = new SequentialSpaceIndexes();
        }
    }

    public boolean canShowSharing() {
        // An index of 0 or more means the navigator has that page, and -1 marks it as absent;
        // canShowSettings applies the same test to the third index.
        return navigator.getSecondIndex() > -1;
    }

    public boolean canShowSettings() {
        return navigator.getThirdIndex() > -1;
    }

    public void onStart() {
        activityView.attach();
    }

    public void onStop() {
        activityView.detach();
    }

    /**
     * This null check on the model's current space also decides the first branch of
     * chooseNavigator.
     */
    public boolean hasActiveSpace() {
        return model.getCurrentSpace() != null;
    }

    public SpaceIndexes getNavigator() {
        return navigator;
    }

    /** SpacesListener interface **/

    @Override
    public void onSpacesLoaded(List<SpaceItem> spaces) {

    }

    /**
     * Only removals are forwarded to the activity; the loaded, stopped and started callbacks do
     * nothing here.
     */
    @Override
    public void onSpaceRemoved(int position) {
        activityView.onSpaceRemoved(position);
    }

    @Override
    public void onSpaceStopped(int position) {

    }

    @Override
    public void onSpaceStarted(int position) {

    }

    public void setView(MainView view) {
        this.view = view;
    }

    public void showSpaces() {

        view.showSpaces();

    }

    public void showMoreSpaces() {
        view.showMoreSpaces();
    }

    public void showSettings() {
        view.showSettings();
    }

    public boolean hasSharedFiles() {
        return view.isSharedFilesVisible();
    }

    public void selectTab(int position) {

        view.showTab(position);

    }

    /**
     * React to a tab selection event
     *
     * @param selectTabValue id of the selected tab
     */
    public void onTabSelected(String selectTabValue) {
        // A null id is ignored. Unknown ids return before onTabChanged, so the activity is
        // notified only for the five known tabs. For example, "sharing" calls showSharing and then
        // onTabChanged, while "other" does neither.
        if (selectTabValue != null) {
            if (selectTabValue.equals("more_spaces")) {
                showMoreSpaces();

            } else if (selectTabValue.equals("settings")) {
                showSettings();

            } else if (selectTabValue.equals("spaces")) {
                view.showSpaces();

            } else if (selectTabValue.equals("sharing")) {
                view.showSharing();

            } else if (selectTabValue.equals("shared_files")) {
                view.showSharedFiles();

            } else {
                // do nothing
                return;
            }
            activityView.onTabChanged();
        }
    }
}
