package com.lorvadex.spaces.main;

/**
 * The main screen's two views, as MainPresenter drives them.
 */
interface MainContract {

    /** The activity side: tabs, store pages and the space broadcasts. */
    interface MainActivityView {
        void resetTabs();

        void setLoadingDelay(long delay);

        void loadUrl(String url);

        void showFeatured();

        void hideFeatured();

        void hideMoreSpacesTab();

        /** Sets the label of the tab with this id. */
        void setTabLabel(int tabId, String label);

        void showMoreTab();

        void showSharedTab();

        void attach();

        void detach();

        void onSpaceRemoved(int spaceId);

        void onTabChanged();
    }

    /** The pages: which tab is shown. */
    interface MainView {
        void showSpaces();

        void showMoreSpaces();

        void showSettings();

        boolean isSharedFilesVisible();

        void showTab(int position);

        void showSharing();

        void showSharedFiles();
    }
}
