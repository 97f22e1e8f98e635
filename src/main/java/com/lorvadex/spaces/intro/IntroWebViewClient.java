/*
 * Forwards web view events to the intro presenter; returning true from shouldOverrideUrlLoading
 * stops any link from loading in the web view, leaving navigation to the presenter.
 */
package com.lorvadex.spaces.intro;

import android.webkit.WebView;
import android.webkit.WebViewClient;

public class IntroWebViewClient extends WebViewClient {

    private IntroContract.IntroPresenter presenter;

    public IntroWebViewClient(IntroContract.IntroPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        presenter.onUrlNavigated(url);
        return true;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        if (presenter != null) {
            presenter.onPageLoaded();
        }
    }

}
