package com.lorvadex.spaces.intro;

public interface IntroContract {

    interface IntroView {
        /**
         * Shows the terms and conditions view
         */
        void showTermsView();

        /**
         * Loads the intro page
         */
        void loadPage();

        /**
         * Enables or disables the continue button on the terms page.
         */
        void setAcceptEnabled(boolean enable);

        /**
         * Checks if the terms have been accepted.
         */
        boolean isTermsAccepted();
    }

    interface IntroPresenter {
        /**
         * Called when the view was started.
         */
        void onViewStarted();

        /**
         * Called when the user clicks the continue button
         */
        void onContinueClicked();

        /**
         * Called when the users clicks the "Show more spaces" link
         */
        void onMoreSpacesClicked();

        /**
         * Called when the "on page loaded" event was fired on the intro page.
         */
        void onPageLoaded();

        /**
         * Returns the URL of the intro page.
         */
        String getIntroUrl();

        /**
         * Should be called when the user navigates to a URL.
         */
        void onUrlNavigated(String url);
    }
}
