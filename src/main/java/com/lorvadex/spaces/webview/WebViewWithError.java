/*
 * Frame layout that shows either a network-error panel or a web view of featured spaces, switched
 * by showNetworkError and showFeaturedSpaces. loadUrl configures the web view and then loads the
 * page. Links that the page opens in new windows are caught: space links go through
 * ErrorPagePresenter to a confirmation dialog and, once confirmed, to the QR presenter through
 * handleSpaceUrl, while other links open in an external viewer. setParentView must come before
 * loadUrl, because the web client captures it during setup, and setQrPresenter must come before
 * any confirmation.
 */
package com.lorvadex.spaces.webview;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.lorvadex.android.spaceapplibrary.InstalledPackageTracker;
import com.lorvadex.spaces.R;
import com.lorvadex.spaces.analytics.AnalyticsReporter;
import com.lorvadex.spaces.featured.FeaturedSpacesWebViewClient;
import com.lorvadex.spaces.qrcode.QRCodeContract;
import com.lorvadex.spaces.common.SpaceEventListener;

public class WebViewWithError extends FrameLayout implements WebViewContract.WebViewContractView{

    private Context context;
    private WebView webView;
    private QRCodeContract.Presenter qrPresenter;
    private View networkErrorView;
    private View featuredView;
    private WebViewContract.WebViewContractPresenter presenter;
    private InstalledPackageTracker androidBridge;
    private FeaturedSpacesWebViewClient webClient;
    private SpaceEventListener parentView;

    public void setParentView(SpaceEventListener parentView) {
        this.parentView = parentView;
    }

    /**
     * In the layout editor the constructor returns early, leaving context and every view null.
     */
    public WebViewWithError(Context context, AttributeSet attrs){
        super(context, attrs);
        setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        if(isInEditMode()) {
            return;
        }
        this.context = context;

        // With attachToRoot true, inflate returns this layout itself, so the lookups below search
        // its new children.
        View firstGroup = LayoutInflater.from(context).inflate(R.layout.view_web_view_error, this, true);

        networkErrorView = firstGroup.findViewById(R.id.layout_network_accept);
        featuredView = firstGroup.findViewById(R.id.layout_featured_spaces);
        webView = featuredView.findViewById(R.id.recommended_view);

        androidBridge = new InstalledPackageTracker(this.context);
    }

    /**
     * Each call replaces any presenter given through setPresenter with a fresh ErrorPagePresenter,
     * and builds a new web client with the current parentView.
     */
    private void setUpWebView() {
        presenter = new ErrorPagePresenter(this);
        setPresenter(presenter);
        webClient = new FeaturedSpacesWebViewClient(context, parentView);
        webView.setWebViewClient(webClient);
        // Each requested window becomes a zero-height child WebView that the page never visibly
        // renders into; it exists only so its client can intercept the first navigation.
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture, Message resultMsg) {
                WebView newWebView = new WebView(view.getContext());
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        0);

                newWebView.setLayoutParams(params);

                view.addView(newWebView);

                ((WebView.WebViewTransport)resultMsg.obj).setWebView(newWebView);
                resultMsg.sendToTarget();

                newWebView.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        // Returns true for every URL, empty ones included, so the popup never
                        // loads anything itself.
                        if(!TextUtils.isEmpty(url)) {
                            // Space generate or register links are logged and turned into the
                            // download dialog instead of being followed.
                            if(url.contains("vendor.example/generateSpace") || url.contains("vendor.example/registerSpace")) {
                                AnalyticsReporter.getInstance(context).logEvent("More_Spaces_Download_Space");
                                presenter.onDownloadRequested(url);
                            } else {
                                Intent intent = new Intent(
                                        Intent.ACTION_VIEW, Uri.parse(url));
                                context.startActivity(intent);
                            }
                        }
                        return true;
                    }
                });

                return true;
            }
        });
        webView.setInitialScale(100);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        // Consuming only move events stops the page from being dragged or scrolled, while taps
        // still reach it.
        webView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return (event.getAction() == MotionEvent.ACTION_MOVE);
            }
        });
        // Exposes the package tracker to page scripts as the global "Android"; this works only
        // because JavaScript is enabled below, before loadUrl loads the page.
        webView.addJavascriptInterface(androidBridge, "Android");
        WebSettings settings = webView.getSettings();
        // Serves cached content even if stale and uses the network only when nothing is cached.
        settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        // Without multiple-window support the WebView never calls onCreateWindow, so popup links
        // would not be intercepted.
        settings.setSupportMultipleWindows(true);
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // Together with the wide viewport, lays the page out at its declared width and zooms out
        // to fit the view.
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
    }

    /**
     * Setup runs on every call, so each load starts with a fresh client and presenter.
     */
    public void loadUrl(String url) {
        setUpWebView();
        webView.loadUrl(url);
    }

    public void showNetworkError() {
        featuredView.setVisibility(GONE);
        networkErrorView.setVisibility(VISIBLE);
    }

    public void showFeaturedSpaces() {
        featuredView.setVisibility(VISIBLE);
        networkErrorView.setVisibility(GONE);
    }

    public void setPresenter(WebViewContract.WebViewContractPresenter presenter) {
        this.presenter = presenter;
    }

    /**
     * Does nothing when the QR presenter reports that no space can be created.
     */
    @Override
    public void handleSpaceUrl(String url) {
        if(qrPresenter.checkCanCreateSpace()) {
            qrPresenter.openSpaceUrl(url);
        }
    }

    @Override
    public void showDownloadDialog(final String url) {
        // Context is null only after the layout-editor early return, so the dialog is skipped
        // there.
        if(context != null) {
            AlertDialog.Builder alert = new AlertDialog.Builder(context);
            alert.setTitle(R.string.dialog_download_space_title);
            alert.setPositiveButton(R.string.dialog_download_space_create, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    // ErrorPagePresenter routes this back to handleSpaceUrl on this view.
                    presenter.onCreateConfirmed(url);
                }
            });
            alert.setNegativeButton(R.string.dialog_download_space_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    // Canceled.
                }
            });
            final AlertDialog dialog = alert.create();
            dialog.show();
            // The window's width is read after show(). MATCH_PARENT and WRAP_CONTENT are negative,
            // so they also count as narrow. On a 1080-pixel-wide screen, 1080 - 50 = 1030 exceeds
            // 800 and the dialog becomes 800 wide; on a 720-pixel screen it keeps its width.
            if (dialog.getWindow() != null) {
                android.view.WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
                if ( params.width < 800)
                {
                    // get the size of the screen
                    WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                    Display display = wm.getDefaultDisplay();
                    Point size = new Point();
                    display.getSize(size);

                    // if the default width is too small, widen to a fixed width when the screen allows it
                    if ( 800 < size.x-50 ) {
                        dialog.getWindow().setLayout(800, params.height);
                    }
                }
            }
        }
    }

    public void setQrPresenter(QRCodeContract.Presenter qrPresenter) {
        this.qrPresenter = qrPresenter;
    }

    /**
     * webClient is created only in setUpWebView, so this relies on loadUrl having run first.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        webClient.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
