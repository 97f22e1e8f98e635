/*
 * Exercises HiddenClockActivity as a widget configuration screen. Before each test the
 * StandInDevice and its SsrmServer store are installed, and the store's featured page is given two
 * links. configure resolves the configure intent for widget 7 through the package manager, starts
 * the activity and presses start to reach the PIN pad. enter clicks digit keys and advances the
 * looper 300 ms so the PIN check runs, while prompt and savedPin read the visible prompt and the
 * stored PIN. createButton chooses a PIN, runs the device's jobs to fetch the links and waits
 * until the create button is enabled.
 */
package com.lorvadex.spaces.clock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Button;
import android.widget.TextView;

import com.lorvadex.android.ssm.service.SpacesService;
import com.lorvadex.spaces.AppTest;
import com.lorvadex.spaces.R;
import com.lorvadex.spaces.StandInDevice;
import com.lorvadex.spaces.Start;
import com.lorvadex.ssrm.server.SsrmServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** The hidden clock's configuration: choosing the PIN, checking the stored one, creating the space. */
@LazyApplication(LazyApplication.LazyLoad.ON)
public class HiddenClockTest extends AppTest {
    private static final int WIDGET = 7;
    private static final String LINK = "https://vendor.example/registerSpace?server=b";

    private SpacesService device;
    private SsrmServer store;
    private HiddenClockActivity clock;

    @Before
    public void installDevice() {
        device = StandInDevice.install();
        store = StandInDevice.installStore();
        // The first anchor points elsewhere and LINK comes second; the create test expects LINK to
        // be the one chosen.
        store.setPage("featured", "<a href=\"https://vendor.example/generateSpace?server=a\">A</a>"
                + "<a href=\"" + LINK + "\">B</a>");
    }

    @After
    public void removeDevice() {
        StandInDevice.uninstall();
    }

    /** Starts the activity that the system finds for the widget's configuration, and its start button. */
    private void configure() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, WIDGET).setPackage(app.getPackageName());
        // Resolving through the package manager checks that the app declares an activity for the
        // configure action; the found class is then set on the intent explicitly.
        ResolveInfo found = app.getPackageManager().resolveActivity(intent, 0);
        intent.setClassName(found.activityInfo.packageName, found.activityInfo.name);
        clock = Robolectric.buildActivity(HiddenClockActivity.class, intent).setup().get();
        clock.findViewById(R.id.hidden_clock_button_start).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Types the digits on the PIN pad and lets the check run. */
    private void enter(String pin) {
        for (char digit : pin.toCharArray()) {
            // Each digit maps to a view whose id name is key_ followed by that digit, so the PIN
            // string drives the pad directly.
            clock.findViewById(clock.getResources().getIdentifier("key_" + digit, "id", clock.getPackageName())).performClick();
        }
        // 300 ms of looper time lets the pending PIN check run; the back test depends on that
        // check not having run yet when back is pressed.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
    }

    private String prompt() {
        return ((TextView) clock.findViewById(R.id.auth_code_prompt)).getText().toString();
    }

    private String savedPin() {
        // Null while no PIN has been saved, which the mismatch and back tests assert.
        return ClockPreferences.getPreferences(clock).getString("saved_password", null);
    }

    /** Configures with a chosen PIN, runs the links' fetch and waits for the create button. */
    private Button createButton() throws InterruptedException {
        configure();
        enter("1234");
        enter("1234");
        Button create = clock.findViewById(R.id.hidden_clock_button_create);
        // The button stays disabled until the links arrive, and the fetch only happens once
        // runJobs executes the scheduled jobs.
        assertFalse(create.isEnabled());
        StandInDevice.runJobs(clock);
        waitFor("the links", create::isEnabled);
        return create;
    }

    private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // 1000 rounds of 50 ms give the 10 s in the message, half of CreateSpaceTest's limit.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
        assertTrue("no " + what + " within 10 s", condition.getAsBoolean());
    }

    @Test
    public void aPinIsChosenAndConfirmed() {
        configure();
        assertEquals("Choose a 4-digit PIN", prompt());
        enter("1234");
        assertEquals("Enter the PIN again", prompt());
        enter("1234");
        assertEquals("1234", savedPin());
        assertTrue(clock.findViewById(R.id.hidden_clock_button_create).isShown());
    }

    @Test
    public void aWrongConfirmationIsRefusedWithItsError() {
        configure();
        enter("1234");
        enter("5678");
        assertEquals("The PINs do not match", prompt());
        assertNull(savedPin());
        // The next entry is a new first PIN.
        enter("5678");
        assertEquals("Enter the PIN again", prompt());
    }

    /** Back before the fourth digit's check runs leaves the PIN pad for the intro; the check is dropped. */
    @Test
    public void backRightAfterTheFourthDigitLeavesThePad() {
        configure();
        enter("123");
        // The fourth digit is clicked without idling the looper, so its check is still pending
        // when back is pressed.
        clock.findViewById(R.id.key_4).performClick();
        clock.onBackPressed();
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertTrue(clock.findViewById(R.id.hidden_clock_button_start).isShown());
        assertNull(savedPin());
    }

    @Test
    public void theStoredPinIsVerifiedBeforeANewOne() {
        // With a stored PIN and only_set_password, the activity first asks for the current PIN
        // before letting a new one be chosen.
        ClockPreferences.getPreferences(RuntimeEnvironment.getApplication()).edit().putString("saved_password", "1234").commit();
        clock = Robolectric.buildActivity(HiddenClockActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                HiddenClockActivity.class).putExtra("only_set_password", true)).setup().get();
        assertEquals("Enter your current PIN", prompt());
        enter("4321");
        assertEquals("The PINs do not match", prompt());
        enter("1234");
        assertEquals("Choose a 4-digit PIN", prompt());
        enter("5678");
        enter("5678");
        assertEquals("5678", savedPin());
        // In only_set_password mode the activity finishes as soon as the new PIN is saved.
        assertTrue(clock.isFinishing());
    }

    @Test
    public void createStartsTheCreationWithTheSecondLink() throws InterruptedException {
        createButton().performClick();
        Intent creation = shadowOf(clock).getNextStartedActivity();
        assertEquals(ActivityCreateHiddenSpace.class.getName(), creation.getComponent().getClassName());
        assertEquals(LINK, creation.getStringExtra("space_url"));
        // A widget configuration screen must return RESULT_OK with the widget id so that the host
        // keeps the widget.
        assertEquals(Activity.RESULT_OK, shadowOf(clock).getResultCode());
        assertEquals(WIDGET, shadowOf(clock).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        assertTrue(clock.isFinishing());

        // Building the host from the recorded intent runs the creation, and the new space 12 must
        // carry LINK as its provision URI.
        Robolectric.buildActivity(ActivityCreateHiddenSpace.class, creation).setup();
        waitFor("the new space", () -> LINK.equals(device.getProvisionUri(12)));
    }

    @Test
    public void withoutLinksTheBuiltInOneIsUsedAndOfflineNothingStarts() throws InterruptedException {
        // With the store stopped the fetch brings no links, yet the create button is still
        // enabled, since a built-in link is used instead.
        store.stop();
        Button create = createButton();
        ConnectivityManager connectivity = clock.getSystemService(ConnectivityManager.class);
        // The current network is kept so that it can be restored before the second click.
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        create.performClick();
        assertTrue(Start.visibleTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains("No internet connection"));
        // Offline, only the dialog appears and no activity is started.
        assertNull(shadowOf(clock).getNextStartedActivity());

        shadowOf(connectivity).setActiveNetworkInfo(online);
        create.performClick();
        // The built-in link is checked by its prefix only.
        assertTrue(shadowOf(clock).getNextStartedActivity().getStringExtra("space_url")
                .startsWith("http://spaces.example/generateSpace?"));
    }
}
