/*
 * Pairs a view that confirms downloads and opens space URLs with its driving presenter.
 */
package com.lorvadex.spaces.webview;

public interface WebViewContract {
    interface WebViewContractView {
        void showDownloadDialog(String url);
        void handleSpaceUrl(String url);
    }

    interface WebViewContractPresenter {
        void onDownloadRequested(String url);
        void onCreateConfirmed(String url);
    }
}
