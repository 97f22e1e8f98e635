package com.lorvadex.spaces.main;

import android.support.v4.app.Fragment;

import com.lorvadex.spaces.intro.IntroContract;

/**
 * What the main screen's tab fragments ask of their host, the MainActivity.
 */
public interface MainActivity2 {
    /** Creates a new space. */
    void startSpaceCreation();

    /** Tells the user that a space cannot be added here. */
    void showErrorScreen();

    /** The first-run intro's presenter. */
    IntroContract.IntroPresenter createIntroPresenter(IntroContract.IntroView view);

    /** Leaves the intro for the store, the more-spaces tab. */
    void openMoreSpaces();

    /** Leaves the intro and creates a space from a link that generates or registers one. */
    void openSpaceUrl(String url);

    /** Shows a settings page in place of the current page; back returns to it. */
    void showFragment(Fragment fragment);
}
