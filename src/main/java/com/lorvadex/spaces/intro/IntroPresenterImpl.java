/*
 * Drives the intro screen. Starting loads the page, a finished page enables accepting, and
 * continue shows the terms. Once the terms checkbox is checked, the more-spaces button or a
 * navigation to certain space URLs marks the intro as shown in the data source and hands off to
 * the host activity.
 */
package com.lorvadex.spaces.intro;

import android.os.Handler;
import android.text.TextUtils;

import com.lorvadex.spaces.datasource.SpacesDataSource;
import com.lorvadex.spaces.main.MainHost;

public class IntroPresenterImpl implements IntroContract.IntroPresenter {

    private static final String TAG = IntroPresenterImpl.class.getSimpleName();

    private IntroContract.IntroView view;

    private MainHost activity;
    private SpacesDataSource dataSource;
    private static Handler handler;
    /**
     * Starts true; while false, onUrlNavigated ignores every URL until resetReadyRunnable sets it
     * back.
     */
    private boolean ready = true;

    public IntroPresenterImpl(IntroContract.IntroView view, MainHost activity, SpacesDataSource dataSource) {
        this.activity = activity;
        this.view = view;
        this.dataSource = dataSource;
        handler = new Handler();
    }

    @Override
    public void onViewStarted() {
        view.loadPage();
    }

    @Override
    public void onContinueClicked() {
        view.showTermsView();
    }

    @Override
    public void onMoreSpacesClicked() {
        // The null check covers a presenter built without a host; with the terms unchecked the
        // click does nothing.
        if (activity != null && view.isTermsAccepted()) {
            dataSource.setIntroShown();
            activity.openMoreSpaces();
        }
    }

    @Override
    public void onPageLoaded() {
        view.setAcceptEnabled(true);
    }

    @Override
    public String getIntroUrl() {
        return dataSource.getFeaturedUrl();
    }

    @Override
    public void onUrlNavigated(String url) {
        if (view.isTermsAccepted() && ready) {
            if (!TextUtils.isEmpty(url)) {
                if (url.contains("vendor.example/generateSpace") || url.contains("vendor.example/registerSpace")) {
                    dataSource.setIntroShown();
                    activity.openSpaceUrl(url);
                    // Ignore further navigations for a second
                    ready = false;
                    handler.postDelayed(resetReadyRunnable, 1000);
                }
            }
        }
    }

    private Runnable resetReadyRunnable = new Runnable() {
        @Override
        public void run() {
            ready = true;
        }
    };

}
