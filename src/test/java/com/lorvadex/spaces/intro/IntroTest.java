/*
 * Covers the first run of the main activity: the intro page, the step to the terms, and how
 * accepting the terms lets the store button or a create link go on. Setup installs the device and
 * store and launches without marking the intro as run, so the intro appears; AsyncTasks run inline
 * until teardown resets them.
 */
package com.lorvadex.spaces.intro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;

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
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The first run: the intro page, the terms, and where they lead. */
@LazyApplication(LazyApplication.LazyLoad.ON)
public class IntroTest extends AppTest {
    private SsrmServer store;
    private MainActivity activity;
    private WebView page;

    @Before
    public void startFirstRun() {
        StandInDevice.install();
        store = StandInDevice.installStore();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        activity = (MainActivity) Start.launch();
        page = activity.findViewById(R.id.webView);
    }

    @After
    public void removeDevice() {
        StandInDevice.uninstall();
        ShadowPausedAsyncTask.reset();
    }

    private boolean introShown() {
        // The intro counts as shown while a fragment occupies the intro container.
        return activity.getSupportFragmentManager().findFragmentById(R.id.intro) != null;
    }

    /** The intro page loads; continue leads to the terms. */
    private void continueToTerms() {
        View accept = activity.findViewById(R.id.button);
        // The accept button stays disabled until the intro page reports that it has finished
        // loading, which the test reports itself through the client.
        assertFalse(accept.isEnabled());
        shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
        assertTrue(accept.isEnabled());
        accept.performClick();
        // Accepting swaps the first view for the terms view.
        assertEquals(View.GONE, activity.findViewById(R.id.view1).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.view2).getVisibility());
    }

    @Test
    public void theIntroShowsTheFeaturedPageAndLeadsToTheStoreOnceTheTermsAreAccepted() {
        assertTrue(introShown());
        String url = shadowOf(page).getLastLoadedUrl();
        // The intro asks for the featured view, where the store tab asks for the all view.
        assertTrue(url, url.startsWith(store.url(SsrmServer.RECOMMENDED + "?layout=grid&cols=4&rows=2&view=featured")));
        continueToTerms();

        // With the terms box unchecked, the store button leaves the intro in place.
        activity.findViewById(R.id.more_spaces_button).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(introShown());

        ((CheckBox) activity.findViewById(R.id.page_checkbox_desc)).setChecked(true);
        // Once the box is checked, the same button closes the intro and selects the more-spaces
        // tab.
        activity.findViewById(R.id.more_spaces_button).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(introShown());
        assertTrue(activity.findViewById(R.id.tab_more_spaces).isSelected());

        // A second launch skips the intro, so the acceptance outlasts the first activity.
        activity = (MainActivity) Start.launch();
        assertFalse(introShown());
    }

    @Test
    public void aCreateLinkOnTheIntroPageStartsTheCreationOnceTheTermsAreAccepted() {
        String link = "https://vendor.example/registerSpace?server=sss2.vendor.example";
        continueToTerms();
        // Before the box is checked, the create link starts no activity.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, link);
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(activity).getNextStartedActivity());

        ((CheckBox) activity.findViewById(R.id.page_checkbox_desc)).setChecked(true);
        // After it is checked, the same link closes the intro and starts creation with the link
        // passed unchanged.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, link);
        ShadowLooper.idleMainLooper();
        assertFalse(introShown());
        Intent creation = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityCreateHiddenSpace.class.getName(), creation.getComponent().getClassName());
        assertEquals(link, creation.getStringExtra("space_url"));
    }
}
