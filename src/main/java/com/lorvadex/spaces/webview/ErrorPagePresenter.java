/*
 * Turns web view events into view actions: a download request opens a confirmation dialog, and a
 * confirmed URL goes back to the view.
 */
package com.lorvadex.spaces.webview;

public class ErrorPagePresenter implements WebViewContract.WebViewContractPresenter {

    private WebViewContract.WebViewContractView view;

    public ErrorPagePresenter(WebViewContract.WebViewContractView view) {
        this.view = view;
    }

    @Override
    public void onDownloadRequested(String url) {
        view.showDownloadDialog(url);
    }

    @Override
    public void onCreateConfirmed(String url) {
        view.handleSpaceUrl(url);
    }
}
