/*
 * Handles page events for the featured-spaces web view. Links ending in .apk are held back and,
 * once storage permission is granted, passed to an install service, while each resource request
 * goes through a ResourceInterceptor. The PermissionManager built in the constructor does the
 * permission bookkeeping and uses this client as its requester, and the client forwards those
 * requests and rationale checks to the parent view. The parent must relay permission results back
 * through onRequestPermissionsResult so the manager can fire the grant callback.
 */
package com.lorvadex.spaces.featured;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lorvadex.android.spaceapplibrary.AppInstallService;
import com.lorvadex.spaces.common.SpaceEventListener;
import com.lorvadex.spaces.features.ResourceInterceptor;
import com.lorvadex.spaces.permission.PermissionHandler;
import com.lorvadex.spaces.permission.PermissionInfo;
import com.lorvadex.spaces.permission.PermissionRequester;
import com.lorvadex.spaces.permission.fragment.PermissionManager;

public class FeaturedSpacesWebViewClient extends WebViewClient implements PermissionRequester{
    private Context context;
    private SpaceEventListener parentView;
    private PermissionHandler permissionHandler;

    public FeaturedSpacesWebViewClient(Context context, SpaceEventListener view) {
        this.context = context;
        this.parentView = view;
        permissionHandler = new PermissionManager(this, new PermissionManager.PermissionCallbacks() {
            @Override
            public void onPermissionGranted(int requestCode, PermissionInfo permissionInfo) {
                // Request code 89 is the one passed when an APK link is held back, so only that
                // grant starts an install; the cast relies on the info passed with that request.
                switch(requestCode) {
                    case 89:
                        FeaturedSpacesPermissionInfo permission = (FeaturedSpacesPermissionInfo) permissionInfo;
                        startApkInstall(permission.getUrl());
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onPermissionDeniedPermanently() {
                // Fires after a second denial in a row without a rationale, so the app details
                // settings page is opened instead of asking again.
                permissionHandler.openAppSettings();
            }
        }, context);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // A failed host lookup is reported to the parent as a network error; any other error only
        // hides the web view.
        if(errorCode == ERROR_HOST_LOOKUP) {
            if (parentView != null) {
                parentView.onNetworkError();
            } else {
                Log.w("FtrdSpacesViewClnt", "parentView is null");
            }
        } else {
            // This hides the "web page not available" page
            view.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // APK links are handed to the install service once storage permission is granted; other links load in the page
        if(url.endsWith(".apk")) {
            permissionHandler.requestPermissionIfNeeded("android.permission.READ_EXTERNAL_STORAGE", new FeaturedSpacesPermissionInfo(url), 89);
            return true;
        }
        return false;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        String url = request.getUrl().toString();
        // Whatever the interceptor returns is handed back; a null response lets the web view load
        // the resource itself.
        ResourceInterceptor interceptor = new ResourceInterceptor(context);
        return interceptor.intercept(url);
    }

    @Override
    public void requestPermission(String permission, int code) {
        parentView.requestPermission(permission, code);
    }

    @Override
    public boolean shouldShowRationale(String permission) {
        return parentView.shouldShowRationale(permission);
    }

    /**
     * Starts the install service for the APK at the given URL.
     */
    private void startApkInstall(String url) {
        Intent intent = new Intent(context, AppInstallService.class);
        intent.putExtra("extra_download_url", url);
        context.startService(intent);
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        permissionHandler.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
