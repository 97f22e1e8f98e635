/*
 * Drives space creation from end to end on the StandInDevice. start installs the device, marks the
 * intro as run and launches MainActivity; create hands a link to it and builds the
 * ActivityCreateHiddenSpace host from the intent that it starts. Because creation finishes on
 * other threads, tests poll with waitFor, which advances the main looper's clock and sleeps in
 * real time between checks. createAndTrack also returns the SpaceCreationService intent that the
 * creation started, so a test can change the device first and then run the service by hand. Every
 * test except the last calls start, directly or through createAndTrack.
 */
package com.lorvadex.spaces.clock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.UserHandle;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.lorvadex.android.spaceapplibrary.SpaceDescriptorBuilder;
import com.lorvadex.android.spaceapplibrary.SpaceHelper;
import com.lorvadex.android.spaceapplibrary.spacecreation.SpaceCreationService;
import com.lorvadex.android.ssm.service.SpacesService;
import com.lorvadex.spaces.AppTest;
import com.lorvadex.spaces.R;
import com.lorvadex.spaces.StandInDevice;
import com.lorvadex.spaces.Start;
import com.lorvadex.spaces.main.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Creating a space from a registration link: progress, the switch, the background tracking, refusals. */
@LazyApplication(LazyApplication.LazyLoad.ON)
public class CreateSpaceTest extends AppTest {
    private static final String LINK = "https://vendor.example/registerSpace?server=sss5.vendor.example";
    /**
     * Id that these tests expect the device to give the space they create, used to read it back.
     */
    private static final int NEW_SPACE = 12;

    private SpacesService device;
    private MainActivity main;

    private void start() {
        device = StandInDevice.install();
        // commit writes synchronously, so the flag is stored before the launch reads it; with
        // intro_run set, Start.launch is expected to land on MainActivity, as the cast requires.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("intro_run", true).commit();
        main = (MainActivity) Start.launch();
    }

    @After
    public void removeDevice() {
        StandInDevice.uninstall();
    }

    /** What the main screen does with a space link: it starts the creation host with it. */
    private Activity create(String link) {
        main.openSpaceUrl(link);
        // openSpaceUrl only records the intent under Robolectric, so the host is built from it by
        // hand and gets the extras the app set.
        Intent creation = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(ActivityCreateHiddenSpace.class, creation).setup().get();
    }

    /** Lets the device's time run, 50 ms at a time, until the condition holds or 20 s have passed. */
    public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // 2000 rounds of 50 ms of looper time give the 20 s in the message; the 10 ms sleep lets
        // the other threads make real progress between checks.
        for (int i = 0; i < 2000 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
        assertTrue("no " + what + " within 20 s", condition.getAsBoolean());
    }

    @Test
    public void aLinkCreatesTheSpaceShowsItsProgressAndSwitchesToIt() throws InterruptedException {
        start();
        Activity host = create(LINK);
        Dialog progress = ShadowDialog.getLatestDialog();
        TextView percent = progress.findViewById(com.lorvadex.android.spaceapplibrary.R.id.percent_text);
        // The progress dialog and its percent view are captured before waiting, because later
        // dialogs replace what getLatestDialog returns.
        waitFor("100 %", () -> "100%".contentEquals(percent.getText()));
        waitFor("the end of the creation", host::isFinishing);

        assertEquals("Personal space", device.getSpace(NEW_SPACE).name);
        // A registration link: the system flag of a link, and not hidden (no auto launch).
        assertTrue(device.getSpace(NEW_SPACE).hasFlags(0x90000000));
        assertFalse(device.getSpace(NEW_SPACE).isHidden());
        assertNotNull(device.getSpaceIcon(NEW_SPACE));
        assertEquals(LINK, device.getProvisionUri(NEW_SPACE));
        // The switch and the new grid tile arrive after the host finishes, so each is waited for
        // rather than asserted at once.
        waitFor("the switch", () -> device.getCurrentSpace().getIdentifier() == NEW_SPACE);
        assertTrue(device.isSpaceRunning(NEW_SPACE));
        waitFor("the new tile", () -> Start.visibleTexts(main.findViewById(R.id.spaces_grid)).contains("Personal space"));
    }

    /** A host recreated (e.g. rotated) before the device has made the space shows the creation again. */
    @Test
    public void aRecreatedHostShowsTheCreationStillRunning() {
        start();
        List<Runnable> provisioning = new ArrayList<>();
        // Queuing the provisioning tasks instead of running them keeps the device from making the
        // space, so the host is recreated while creation is still in progress.
        ShadowPausedAsyncTask.overrideExecutor(provisioning::add);
        main.openSpaceUrl(LINK);
        ActivityController<ActivityCreateHiddenSpace> host = Robolectric.buildActivity(
                ActivityCreateHiddenSpace.class, shadowOf(main).getNextStartedActivity()).setup();
        Dialog first = ShadowDialog.getLatestDialog();
        host.recreate();
        assertNotSame(first, ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Clears the executor override, so the queued tasks never run and later tests get normal
        // AsyncTask execution.
        ShadowPausedAsyncTask.reset();
    }

    /** A space for an account, made from its payload, is a registered space as a link's is. */
    @Test
    public void anAccountPayloadCreatesARegisteredSpace() throws InterruptedException {
        start();
        List<UserHandle> created = new ArrayList<>();
        // Goes through SpaceHelper instead of a link; the callback collects the new handle and
        // fails the test on any error code.
        SpaceHelper.startProvisioning(main, new SpaceHelper.ProvisionCallback() {
            @Override
            public void onProvisionSuccess(UserHandle userHandle) {
                created.add(userHandle);
            }

            @Override
            public void onProvisionError(int errorCode) {
                fail("error " + errorCode);
            }
        }, new SpaceDescriptorBuilder("Work account").setPayload("com.example.account", new byte[]{1, 2}));
        waitFor("the new space", () -> !created.isEmpty());
        assertEquals("Work account", device.getSpace(NEW_SPACE).name);
        // The payload's space is expected to carry 0x80000000, where the link's space is checked
        // for 0x90000000.
        assertTrue(device.getSpace(NEW_SPACE).hasFlags(0x80000000));
    }

    /** Creates a space from the link and returns the tracking that its creation started, not yet run. */
    private Intent createAndTrack() throws InterruptedException {
        start();
        Activity host = create(LINK);
        waitFor("the end of the creation", host::isFinishing);
        // Started services come back in start order, so the loop skips any other service started
        // during creation until it reaches SpaceCreationService's intent.
        Intent track = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        while (!SpaceCreationService.class.getName().equals(track.getComponent().getClassName())) {
            track = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        }
        return track;
    }

    @Test
    public void theServiceNotifiesTheProgressUntilTheSpaceIsReady() throws InterruptedException {
        Intent track = createAndTrack();
        // Denying access to the new space keeps its creation in progress, so progress
        // notifications keep coming until the restriction is cleared below.
        device.addSpaceRestriction("ss_no_space_access", NEW_SPACE);
        // Delivers the tracking intent with no flags and start id 1.
        SpaceCreationService service = Robolectric.buildService(SpaceCreationService.class, track).create()
                .startCommand(0, 1).get();
        NotificationManager notifications = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);

        // progress gives -1 while notification 5948 is absent, so the wait needs a posted progress
        // notification above 2 before the foreground title is checked.
        waitFor("a progress notification", () -> progress(shadowOf(notifications).getNotification(5948)) > 2);
        assertEquals("Creating your space", shadowOf(service).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));
        device.clearSpaceRestriction("ss_no_space_access", NEW_SPACE);
        waitFor("the ready notification", () -> shadowOf(notifications).getNotification(5949) != null);
        Notification ready = shadowOf(notifications).getNotification(5949);
        assertEquals("Your space is ready", ready.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void aFailedCreationLeavesItsNoticeAfterTheServiceStops() throws InterruptedException {
        Intent track = createAndTrack();
        // Removing the space before the service runs makes the tracked creation fail.
        device.removeSpace(NEW_SPACE);
        SpaceCreationService service = Robolectric.buildService(SpaceCreationService.class, track).create()
                .startCommand(0, 1).get();
        NotificationManager notifications = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);

        waitFor("the service's stop", () -> shadowOf(service).isStoppedBySelf());
        waitFor("the failure notification", () -> shadowOf(notifications).getNotification(5949) != null);
        assertEquals("Your space could not be created",
                shadowOf(notifications).getNotification(5949).extras.getString(Notification.EXTRA_TITLE));
        // After the service stops, the failure notice 5949 remains while progress notification
        // 5948 has been removed.
        assertEquals(null, shadowOf(notifications).getNotification(5948));
    }

    /**
     * Returns -1 for a missing notification, so a progress check on an absent id stays false
     * instead of throwing.
     */
    private static int progress(Notification notification) {
        return notification == null ? -1 : notification.extras.getInt(Notification.EXTRA_PROGRESS);
    }

    /** Starts a creation that the device refuses; returns the texts of its dialog, which ends the host. */
    private List<String> refusal(String link) {
        Activity host = create(link);
        // The refusal dialog appears only after posted work runs, so the looper is idled before
        // the latest dialog is read.
        ShadowLooper.idleMainLooper();
        Dialog dialog = ShadowDialog.getLatestDialog();
        List<String> texts = Start.visibleTexts(dialog.getWindow().getDecorView());
        // Dismissing, not cancelling, must also end the host, which the assertion below checks.
        dialog.dismiss();
        ShadowLooper.idleMainLooper();
        assertTrue(host.isFinishing());
        return texts;
    }

    @Test
    public void eachRefusalShowsItsDialog() {
        start();
        // Each restriction is cleared right after its check, so only one refusal cause is active
        // for each call; this one is set on space 0, the next on space 11.
        device.addSpaceRestriction("ss_disallow_add_space", 0);
        assertTrue(refusal(LINK).contains("Space creation disabled"));
        device.clearSpaceRestriction("ss_disallow_add_space", 0);

        device.addSpaceRestriction("ss_no_space_access", 11);
        // The generic dialog, without a title or message.
        assertEquals(Arrays.asList("Cancel", "OK"), refusal(LINK));
        device.clearSpaceRestriction("ss_no_space_access", 11);

        // Connectivity is not restored, so it is still off for the last case.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertTrue(refusal(LINK).contains("No internet connection"));

        // With a space carrying the link's flags already present, a null link is refused as not
        // ready.
        device.createSpace("Family", 0x90000000);
        assertTrue(refusal(null).contains("Space not ready"));
    }

    @Test
    public void withoutTheSpacesServiceTheCreationIsRefused() {
        // No device is installed and start is not called here, so the host is built directly with
        // a space_url extra.
        Activity host = Robolectric.buildActivity(ActivityCreateHiddenSpace.class,
                new Intent().putExtra("space_url", LINK)).setup().get();
        ShadowLooper.idleMainLooper();
        assertTrue(Start.visibleTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains("Spaces not available"));
        ShadowDialog.getLatestDialog().dismiss();
        ShadowLooper.idleMainLooper();
        assertTrue(host.isFinishing());
    }
}
