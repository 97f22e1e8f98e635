/*
 * Hosts a white-themed web view for featured spaces and serves as the view half of the
 * featured-spaces presenter pair. onCreateView hands the QR presenter to the web view and onResume
 * calls refresh, so both presenters should be set before those run. The presenter answers refresh
 * by pushing a URL back through loadUrl. The hasError flag records whether the latest event was a
 * network error, so a resume does not cover the error page with the featured spaces. Permission
 * requests from the web view go out through this fragment, and results come back to the web view
 * once it exists.
 */
package com.lorvadex.spaces.featured;

import android.os.Bundle;
import android.support.v7.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lorvadex.spaces.R;
import com.lorvadex.spaces.common.ScrollToTopFragment;
import com.lorvadex.spaces.qrcode.QRCodeContract;
import com.lorvadex.spaces.webview.WebViewWithError;

public class FeaturedSpacesFragment extends ScrollToTopFragment implements FeaturedSpacesContract.FeaturedSpacesView {
    private WebViewWithError webView;
    private boolean hasError = false;
    private FeaturedSpacesContract.FeaturedSpacesPresenter presenter;
    private QRCodeContract.Presenter qrPresenter;

    public static FeaturedSpacesFragment newInstance() {
        return new FeaturedSpacesFragment();
    }

    public void setPresenter(FeaturedSpacesContract.FeaturedSpacesPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflating through a clone of the inflater wrapped in the white-background theme applies
        // that theme to this layout only.
        LayoutInflater themedInflater = inflater.cloneInContext(new ContextThemeWrapper(getActivity(), R.style.WhiteBackgroundTheme));
        final View view = themedInflater.inflate(R.layout.fragment_more_spaces, container, false);
        checkRootView(view);
        webView = view.findViewById(R.id.more_spaces_view);
        webView.setParentView(this);
        webView.setQrPresenter(qrPresenter);
        // A freshly created view starts without an error, so the next resume shows the featured
        // spaces.
        hasError = false;
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!hasError) {
            webView.showFeaturedSpaces();
        }
        presenter.refresh();
    }

    @Override
    public void loadUrl(String url) {
        hasError = false;
        webView.loadUrl(url);
    }

    @Override
    public void onNetworkError() {
        // Just display error message in webview
        hasError = true;
        webView.showNetworkError();
    }

    public void setQrPresenter(QRCodeContract.Presenter qrPresenter) {
        this.qrPresenter = qrPresenter;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (webView != null) {
            webView.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void requestPermission(String permission, int code) {
        requestPermissions(new String[] { permission }, code);
    }

    @Override
    public boolean shouldShowRationale(String permission) {
        return shouldShowRequestPermissionRationale(permission);
    }
}
