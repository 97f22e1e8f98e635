package com.lorvadex.spaces.main;

import android.support.v4.app.Fragment;

import com.lorvadex.spaces.intro.IntroContract;
import com.lorvadex.spaces.settings.SettingsContract;
import com.lorvadex.spaces.settings.details.DetailsContract;

/**
 * What the main screen's tab fragments ask of their host, the MainActivity.
 */
public interface MainHost {
    /** Creates a new space. */
    void startSpaceCreation();

    /** The first-run intro's presenter. */
    IntroContract.IntroPresenter createIntroPresenter(IntroContract.IntroView view);

    /** Leaves the intro for the store, the more-spaces tab. */
    void openMoreSpaces();

    /** Leaves the intro and creates a space from a link that generates or registers one. */
    void openSpaceUrl(String url);

    /** Shows a settings page over the current one; back returns to it. */
    void showFragment(Fragment fragment);

    /** The settings screen's presenter. */
    SettingsContract.SpaceListPresenter createPresenter(SettingsContract.SpaceListView view);

    /** The presenter of the details page of the space that was last selected. */
    DetailsContract.DetailsPresenter createDetailsPresenter(DetailsContract.DetailsView view);

    /** A space was selected in the settings: its details page opens. */
    void notifySpaceSwitched(int spaceId);
}
