/*
 * Drives the main activity's more-spaces tab in Robolectric against a local store server, checking
 * the page it loads, how its WebViewClient answers requests and links, and how it handles popups.
 * Setup installs the device and store, marks the intro as already run, makes AsyncTasks run
 * inline, launches the activity and selects the tab. It then keeps the tab's WebView and client in
 * fields that every test reads. Each test calls the client directly, as WebView would, by
 * intercepting requests, reporting errors or overriding URLs, and the device is removed after each
 * test.
 */
package com.lorvadex.spaces.featured;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lorvadex.android.spaceapplibrary.AppInstallService;
import com.lorvadex.android.spaceapplibrary.InstalledPackageTracker;
import com.lorvadex.spaces.AppTest;
import com.lorvadex.spaces.R;
import com.lorvadex.spaces.StandInDevice;
import com.lorvadex.spaces.Start;
import com.lorvadex.spaces.clock.ActivityCreateHiddenSpace;
import com.lorvadex.spaces.main.MainActivity;
import com.lorvadex.ssrm.server.SsrmServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

/** The more-spaces tab: the store page, its offline page, its APK links and its create links. */
@LazyApplication(LazyApplication.LazyLoad.ON)
public class StoreTabTest extends AppTest {
    /**
     * The create link placed on the store page; the popup test follows this same string and
     * expects it back unchanged as the creation intent's space_url extra.
     */
    private static final String CREATE = "https://vendor.example/generateSpace?server=sss1.vendor.example&token=t1";

    /**
     * Set before each test; besides serving the page and the APK, the store records the paths it
     * was asked for, which the install test reads.
     */
    private SsrmServer store;
    private MainActivity activity;
    private WebView web;
    private WebViewClient client;

    @Before
    public void openStoreTab() {
        StandInDevice.install();
        store = StandInDevice.installStore();
        // The page is registered under the key "all", and the tab's URL carries view=all; it holds
        // one APK link and one create link that opens in a new window (target _blank).
        store.setPage("all", "<html><body><a href=\"" + store.url("/apps/notes.apk") + "\">Notes</a>"
                + "<a href=\"" + CREATE + "\" target=\"_blank\">Work space</a></body></html>");
        // The bytes behind the APK link; the install test only checks that this path was
        // requested.
        store.putFile("/apps/notes.apk", "PK-notes".getBytes(StandardCharsets.UTF_8));
        // With the intro marked as run, launch goes to the main screen rather than the first-run
        // intro, so the tab can be clicked.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("intro_run", true).commit();
        // Runs every AsyncTask on the calling thread so that loads finish before the asserts;
        // removeDevice resets it so later tests get the default executor.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        activity = (MainActivity) Start.launch();
        activity.findViewById(R.id.tab_more_spaces).performClick();
        // Lets the tab switch and anything it posted to the main looper run before the WebView is
        // looked up.
        ShadowLooper.idleMainLooper();
        web = activity.findViewById(R.id.recommended_view);
        client = shadowOf(web).getWebViewClient();
    }

    @After
    public void removeDevice() {
        StandInDevice.uninstall();
        ShadowPausedAsyncTask.reset();
    }

    @Test
    public void showsTheStoresRecommendedPageAndKeepsItForOffline() throws IOException {
        assertTrue(activity.findViewById(R.id.tab_more_spaces).isSelected());
        String url = shadowOf(web).getLastLoadedUrl();
        // Only the prefix is checked; the device parameter closes the URL and its value is left
        // open.
        assertTrue(url, url.startsWith(store.url(SsrmServer.RECOMMENDED
                + "?layout=grid&cols=4&rows=2&view=all&device=")));
        // The page is fetched through the client's interception rather than by the WebView, and it
        // must carry the store's APK link.
        assertTrue(read(client.shouldInterceptRequest(web, request(url))).contains("notes.apk"));
        // The object the page's JavaScript sees as "Android" answers whether a package is
        // installed; the device installed here has the SSM package.
        InstalledPackageTracker bridge = (InstalledPackageTracker) shadowOf(web).getJavascriptInterface("Android");
        assertTrue(bridge.isPackageInstalled(StandInDevice.SSM_PACKAGE));

        // With the store stopped, the same URL still returns the kept copy, while a URL never
        // fetched returns null, which leaves the WebView to load it itself.
        store.stop();
        assertTrue(read(client.shouldInterceptRequest(web, request(url))).contains("notes.apk"));
        assertNull(client.shouldInterceptRequest(web, request(store.url("/never-seen.css"))));
    }

    @Test
    public void anUnreachableStoreShowsTheOfflinePage() {
        assertEquals(View.GONE, activity.findViewById(R.id.layout_network_accept).getVisibility());
        // Reports a failed host lookup for the loaded page; the client then shows the network
        // layout and hides the featured one.
        client.onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "host lookup", shadowOf(web).getLastLoadedUrl());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_network_accept).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.layout_featured_spaces).getVisibility());
    }

    @Test
    public void anApkLinkAsksForStorageThenHandsTheDownloadToThePackageInstaller() {
        String apk = store.url("/apps/notes.apk");
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).clearStartedServices();
        // true means the client takes the APK link over instead of letting the WebView load it,
        // and it first asks for storage permission.
        assertTrue(client.shouldOverrideUrlLoading(web, apk));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Only after the grant is reported back does the activity start the install service with
        // the URL.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});

        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(AppInstallService.class.getName(), start.getComponent().getClassName());
        assertEquals(apk, start.getStringExtra("extra_download_url"));
        // The service is built from the captured intent and started by hand, because Robolectric
        // records started services but does not run them.
        AppInstallService service = Robolectric.buildService(AppInstallService.class, start).create()
                .startCommand(0, 1).get();
        // The service works on its own looper, read by reflection; idling that looper runs the
        // download and opens the install session.
        shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();

        assertTrue(store.requests().contains("/apps/notes.apk"));
        PackageInstaller installer = app.getPackageManager().getPackageInstaller();
        // One APK link gives exactly one install session.
        assertEquals(1, installer.getAllSessions().size());
        // The session was committed: the installer's answer comes back to the service.
        shadowOf(installer).setSessionSucceeds(installer.getAllSessions().get(0).getSessionId());
        assertEquals(AppInstallService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void anOrdinaryLinkOpensInThePage() {
        // A link that is neither an APK nor a create link stays in the WebView, so the client
        // returns false.
        assertFalse(client.shouldOverrideUrlLoading(web, store.url("/about.html")));
    }

    @Test
    public void aCreateLinkIsConfirmedThenStartsTheCreationOfASpaceWithIt() {
        // onCreateWindow hands the new WebView back through the WebViewTransport in the message's
        // obj, so the test reads the popup from the transport afterwards.
        Message message = Message.obtain(new android.os.Handler(Looper.getMainLooper()));
        WebView.WebViewTransport transport = web.new WebViewTransport();
        message.obj = transport;
        shadowOf(web).getWebChromeClient().onCreateWindow(web, false, true, message);
        WebView popup = transport.getWebView();
        // A target _blank link reaches the app through the popup's client, not through the tab's
        // WebView.
        shadowOf(popup).getWebViewClient().shouldOverrideUrlLoading(popup, CREATE);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Create this space?", shadowOf(dialog).getTitle().toString());
        // Confirming the dialog and idling the main looper lets the activity start the creation
        // activity.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        Intent creation = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityCreateHiddenSpace.class.getName(), creation.getComponent().getClassName());
        assertEquals(CREATE, creation.getStringExtra("space_url"));
    }

    /**
     * A main-frame GET with no headers, enough for the client's interception to work from the URL
     * alone.
     */
    private static WebResourceRequest request(final String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /**
     * Reads the whole body as UTF-8; a null response would throw here, so it is only used where a
     * page is expected.
     */
    private static String read(WebResourceResponse response) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = response.getData()) {
            in.transferTo(out);
        }
        return out.toString(StandardCharsets.UTF_8.name());
    }
}
