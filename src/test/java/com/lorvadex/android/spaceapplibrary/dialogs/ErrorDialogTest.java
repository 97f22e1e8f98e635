/*
 * Shows each error dialog that ErrorDialogFactory builds over a plain Robolectric Activity, clicks
 * its continue button and checks the effect: a started activity, a space switch, or the app made
 * available in the owner space. installDevice installs the StandInDevice and keeps its
 * SpacesService, which the tests set up and then read back; removeDevice uninstalls it.
 * pressContinue shows the dialog, clicks the button and idles the main looper so that work posted
 * by the click runs before any assertion.
 */
package com.lorvadex.android.spaceapplibrary.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.UserHandle;
import android.provider.Settings;

import com.lorvadex.android.spaceapplibrary.AppResources;
import com.lorvadex.android.ssm.service.SpacesService;
import com.lorvadex.spaces.AppTest;
import com.lorvadex.spaces.StandInDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowLooper;

/** The error dialogs' continue buttons do what they say, on the stand-in device. */
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ErrorDialogTest extends AppTest {
    private SpacesService device;
    private Activity activity;

    @Before
    public void installDevice() {
        device = StandInDevice.install();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void removeDevice() {
        StandInDevice.uninstall();
    }

    private void pressContinue(BaseErrorDialog dialog) {
        dialog.show();
        dialog.findViewById(AppResources.Id.continueButton).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void theNetworkAndWebsiteButtonsOpenTheWifiSettingsAndTheWebsite() {
        BaseErrorDialog noInternet = ErrorDialogFactory.createNoInternetErrorDialog(activity);
        pressContinue(noInternet);
        // getNextStartedActivity returns recorded intents in start order, so this call reads the
        // no-internet dialog's intent and the next one reads the website dialog's.
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        assertFalse(noInternet.isShowing());

        pressContinue(ErrorDialogFactory.createNoSpacesErrorDialog(activity));
        Intent website = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, website.getAction());
        // The expected link comes from the same string resource, so the test follows any change to
        // it.
        assertEquals(activity.getString(AppResources.Strings.website_secure_spaces), website.getDataString());
    }

    @Test
    public void theSwitchButtonSwitchesToTheOwner() throws InterruptedException {
        // Space 10 is made current first, so the switch back to the owner, id 0, can be observed.
        device.switchSpace(10);
        pressContinue(ErrorDialogFactory.createWrongSpaceDialog(activity));
        // The switch is not finished when the looper idles, so the loop polls every 10 ms for at
        // most 500 rounds, about 5 s, and the assertion below fails if it never happens.
        for (int i = 0; i < 500 && device.getCurrentSpace().getIdentifier() != 0; i++) {
            Thread.sleep(10);
        }
        assertEquals(0, device.getCurrentSpace().getIdentifier());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theInstallButtonMakesTheAppAvailableInTheOwner() {
        String app = activity.getPackageName();
        // Disabling the app in space 0 first means the installed check afterwards can only pass
        // because of the button.
        device.setPackageEnabled(app, false, 0);
        pressContinue(ErrorDialogFactory.createInstallInOwnerErrorDialog(activity));
        assertTrue(device.isPackageInstalledInSpace(app, UserHandle.USER_SYSTEM));
    }
}
