/*
 * Checks the notification that NotificationService posts for the navigator: its per-space buttons
 * and badge counts, what those buttons start, when it is cancelled, and the separate notification
 * for a space being created. Creating the application starts the service, and startService finds
 * that start and runs it through a ServiceController. Each tap or setting change is then handed
 * back to the same controller as a new start command. The service does its work on a worker, so
 * tests wait for results with await instead of checking them at once.
 */
package com.lorvadex.spaces.navigator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.os.UserHandle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.lorvadex.android.spaceapplibrary.progress.SharedPrefsSpaceState;
import com.lorvadex.android.ssm.service.SpacesService;
import com.lorvadex.spaces.AppTest;
import com.lorvadex.spaces.R;
import com.lorvadex.spaces.StandInDevice;
import com.lorvadex.spaces.Start;
import com.lorvadex.spaces.main.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** The navigator notification: a button per space, its badges and what its buttons do. */
@LazyApplication(LazyApplication.LazyLoad.ON)
public class NavigatorNotificationTest extends AppTest {
    /**
     * The id the navigator notification is posted with, under an empty tag.
     */
    private static final int NAVIGATOR = 195932983;
    private SpacesService device;
    private Application app;

    @Before
    public void installDevice() {
        // The device the tests post notifications on, provision and remove spaces on, and read the
        // current space from.
        device = StandInDevice.install();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void removeDevice() {
        StandInDevice.uninstall();
        ShadowPausedAsyncTask.reset();
    }

    /** Runs the main looper and the service's worker until the condition holds. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // At most 200 rounds, each sleeping 10 ms to give the worker thread time and advancing the
        // main looper by 50 ms, before the final assert decides.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Creates the app, which starts the service, and runs the service as the system does. */
    private ServiceController<NotificationService> startService() {
        app = RuntimeEnvironment.getApplication();
        Intent started = shadowOf(app).getNextStartedService();
        // The app's creation must already have started the service.
        assertEquals(NotificationService.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildService(NotificationService.class, started).create().startCommand(0, 1);
    }

    private Notification navigator() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification("", NAVIGATOR);
    }

    private ViewGroup buttons() {
        // The notification's RemoteViews are inflated into a real view so that its buttons can be
        // read and clicked.
        View view = navigator().contentView.apply(app, new FrameLayout(app));
        return view.findViewById(R.id.space_buttons);
    }

    private List<String> badges() {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < buttons().getChildCount(); i++) {
            // Each entry joins the button's content description and its visible texts, for example
            // "Switch to Work [2]".
            texts.add(buttons().getChildAt(i).getContentDescription() + " "
                    + Start.visibleTexts(buttons().getChildAt(i)));
        }
        return texts;
    }

    /** Taps a view and hands the service what its PendingIntent started (not the widget's earlier refreshes). */
    private void tap(ServiceController<NotificationService> service, View view) {
        shadowOf(app).clearStartedServices();
        view.performClick();
        Intent sent = shadowOf(app).getNextStartedService();
        assertNotNull(sent);
        // Start id 2 follows the 1 used for the first start.
        service.withIntent(sent).startCommand(0, 2);
    }

    @Test
    public void buttonsSwitchTheSpaceAndItsNotificationsWithTheCountsOnTheBadges() throws Exception {
        // Two notifications are posted for user 10 and its cross-space state is set to 2; below,
        // only the second button shows a badge, and it reads 2.
        device.notifyAsUser("mail", 1, new Notification(), UserHandle.of(10));
        device.notifyAsUser("mail", 2, new Notification(), UserHandle.of(10));
        device.setCrossSpaceNotificationState(10, 2);
        ServiceController<NotificationService> service = startService();
        await(() -> navigator() != null && navigator().contentView != null);
        assertEquals("[Switch to Personal [], Switch to Work [2], Switch to Travel []]", badges().toString());

        // The second button's space button switches to space 10; its badge frame then moves the
        // notification stack there.
        tap(service, buttons().getChildAt(1).findViewById(R.id.space_button));
        await(() -> device.getCurrentSpace().getIdentifier() == 10);

        tap(service, buttons().getChildAt(1).findViewById(R.id.badge_switch_btn_frame));
        await(() -> device.getNotificationStackCurrentSpace().getIdentifier() == 10);

        // Inflated again from the current notification; its navigator button opens the main
        // activity marked as launched from the notification.
        View view = navigator().contentView.apply(app, new FrameLayout(app));
        view.findViewById(R.id.navigator_button).performClick();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("EXTRA_NAVIGATOR_LAUNCH_ORIGIN_NOTIF", opened.getStringExtra("EXTRA_NAVIGATOR_LAUNCH_ORIGIN"));
    }

    @Test
    public void theSettingOrTheOwnerAloneCancelsTheNotification() throws Exception {
        ServiceController<NotificationService> service = startService();
        await(() -> navigator() != null);
        // The updates that the service's worker has queued end before the setting changes.
        shadowOf((Looper) ReflectionHelpers.getField(service.get(), "workerLooper")).idle();

        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("show_navigator_notification", false).commit();
        // A plain start of the service with the setting off removes the notification at once, with
        // no waiting.
        service.withIntent(new Intent(app, NotificationService.class)).startCommand(0, 2);
        assertNull(navigator());

        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("show_navigator_notification", true).commit();
        service.withIntent(new Intent(app, NotificationService.class)).startCommand(0, 3);
        await(() -> navigator() != null);
        // Removing spaces 10 and 11 also cancels the notification, with the setting still on.
        device.removeSpace(10);
        device.removeSpace(11);
        await(() -> navigator() == null);
    }

    @Test
    public void theSpaceBeingCreatedGetsItsInitializedNotificationUntilItIsOpenedOrRemoved() throws Exception {
        ServiceController<NotificationService> service = startService();
        // Marks user 11 as the space being created, so only provisioning 11 brings the ready
        // notification.
        SharedPrefsSpaceState creation = new SharedPrefsSpaceState(app);
        creation.setUser(UserHandle.of(11));
        creation.setCreating(true);
        NotificationManager notifications = app.getSystemService(NotificationManager.class);

        device.provisionSpace("uri", 10);
        ShadowLooper.idleMainLooper();
        // Provisioning space 10 posts nothing for it.
        assertNull(shadowOf(notifications).getNotification(10));
        device.provisionSpace("uri", 11);
        await(() -> shadowOf(notifications).getNotification(11) != null);
        Notification ready = shadowOf(notifications).getNotification(11);
        assertEquals("Your space is ready", ready.extras.getString(Notification.EXTRA_TITLE));

        shadowOf(app).clearStartedServices();
        // Tapping the ready notification starts the service; passing that intent on switches to
        // 11, clears the notification and ends the creating flag.
        ready.contentIntent.send();
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        await(() -> device.getCurrentSpace().getIdentifier() == 11);
        await(() -> shadowOf(notifications).getNotification(11) == null);
        assertFalse(creation.isCreating());

        // Provisioning 11 again brings the ready notification back, and removing the space clears
        // it.
        device.provisionSpace("uri", 11);
        await(() -> shadowOf(notifications).getNotification(11) != null);
        device.removeSpace(11);
        await(() -> shadowOf(notifications).getNotification(11) == null);
    }
}
