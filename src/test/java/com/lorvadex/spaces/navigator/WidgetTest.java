/*
 * Drives the navigator home-screen widget under Robolectric. Each test places a widget of a given
 * minimum width by broadcasting an options change to NavWidgetProvider, then starts
 * NavWidgetService once for each service start those broadcasts queued, and reads the resulting
 * views back from the shadow widget manager. The WidgetHost shadow applies a provider-wide update
 * to each widget id of that provider, so views pushed for the provider become readable per id
 * through getViewFor. installDevice must run before placing, and view, buttons and spaces rely on
 * placeWidget having set app and widget.
 */
package com.lorvadex.spaces.navigator;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.UserManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RemoteViews;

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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

/** The home-screen widget: the spaces that fit its width, and its buttons. */
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(shadows = WidgetTest.WidgetHost.class)
public class WidgetTest extends AppTest {
    /**
     * Spaces service returned by StandInDevice.install; tests rename, add, remove and switch
     * spaces through it and read the current space back.
     */
    private SpacesService device;
    private Application app;
    /**
     * Id of the widget created by placeWidget; view() looks its views up by this id.
     */
    private int widget;

    /** The launcher's widget host: an update for a provider reaches each of its widgets. */
    @Implements(AppWidgetManager.class)
    public static class WidgetHost extends ShadowAppWidgetManager {
        /**
         * Resolves the provider to its widget ids and hands off to the id-based overload, so the
         * update is stored per id where getViewFor reads it.
         */
        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            updateAppWidget(getAppWidgetIds(provider), views);
        }
    }

    @Before
    public void installDevice() {
        device = StandInDevice.install();
        // Runs AsyncTask work on the calling thread, so background loading finishes while the main
        // looper is idled instead of on a pool thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void removeDevice() {
        StandInDevice.uninstall();
        // Restores the default executor so the inline one does not carry into other tests.
        ShadowPausedAsyncTask.reset();
    }

    private WidgetHost widgets() {
        return Shadow.extract(AppWidgetManager.getInstance(app));
    }

    /** Places the widget at a width and runs the service that each of its broadcasts starts. */
    private void placeWidget(int widthDp) throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Drops earlier starts so runService only delivers the starts that this placement's
        // broadcasts cause.
        shadowOf(app).clearStartedServices();
        widget = widgets().createWidget(NavWidgetProvider.class, R.layout.widget_spaces_navigator);
        Bundle options = new Bundle();
        // Only the minimum width is given; in the tests below 250 dp shows two spaces and 400 dp
        // shows three.
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, widthDp);
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED)
                .setClass(app, NavWidgetProvider.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widget)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, options));
        runService();
        // Waits for either space buttons or some visible text, because the more-spaces layout of
        // the third test shows text and no space buttons.
        NavigatorNotificationTest.await(() -> buttons().getChildCount() > 0 || Start.visibleTexts(view()).size() > 0);
    }

    /** Runs the widget service for each start that the widget's broadcasts made. */
    private void runService() {
        // Idling first lets the broadcast receivers run and queue their service starts before the
        // queue is drained.
        ShadowLooper.idleMainLooper();
        // One service instance is created and reused; each queued intent reaches it as its own
        // start command.
        ServiceController<NavWidgetService> service = Robolectric.buildService(NavWidgetService.class).create();
        // The queue is re-read after each command, so a start queued while a command runs is
        // delivered too.
        for (Intent sent; (sent = shadowOf(app).getNextStartedService()) != null; ) {
            service.withIntent(sent).startCommand(0, 1);
        }
    }

    private View view() {
        return widgets().getViewFor(widget);
    }

    private ViewGroup buttons() {
        return view().findViewById(R.id.space_buttons);
    }

    /**
     * Collects the buttons' content descriptions in child order into List.toString form, e.g.
     * "[Switch to Personal, Switch to Work]".
     */
    private String spaces() {
        List<CharSequence> spaces = new ArrayList<>();
        for (int i = 0; i < buttons().getChildCount(); i++) {
            spaces.add(buttons().getChildAt(i).getContentDescription());
        }
        return spaces.toString();
    }

    @Test
    public void theWidgetShowsTheSpacesThatFitAndItsButtonsSwitchAndOpenTheApp() throws Exception {
        placeWidget(250);
        assertEquals("[Switch to Personal, Switch to Work]", spaces());

        // The navigator button opens MainActivity tagged with the widget as launch origin.
        view().findViewById(R.id.navigator_button).performClick();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("EXTRA_NAVIGATOR_LAUNCH_ORIGIN_WIDGET", opened.getStringExtra("EXTRA_NAVIGATOR_LAUNCH_ORIGIN"));

        // The second button is Work's; its click only queues a NotificationService start, so the
        // service is built with that intent and run by hand before waiting for the switch to space
        // 10.
        buttons().getChildAt(1).performClick();
        Intent sent = shadowOf(app).getNextStartedService();
        Robolectric.buildService(NotificationService.class, sent).create().startCommand(0, 1);
        NavigatorNotificationTest.await(() -> device.getCurrentSpace().getIdentifier() == 10);
    }

    /** The platform's space broadcasts reach the placed widget, which shows the spaces anew. */
    @Test
    public void renamingAddingAndRemovingASpaceUpdateTheWidget() throws Exception {
        placeWidget(400);
        assertEquals("[Switch to Personal, Switch to Work, Switch to Travel]", spaces());
        // Each change is followed by runService because the change's broadcast makes the provider
        // start the service again to redraw.
        device.setSpaceName(10, "Office");
        runService();
        NavigatorNotificationTest.await(() -> spaces().contains("Office"));
        device.createSpace("Family", 0);
        runService();
        NavigatorNotificationTest.await(() -> spaces().contains("Family"));
        device.removeSpace(11);
        runService();
        NavigatorNotificationTest.await(() -> !spaces().contains("Travel"));
        // A renamed space keeps its place, a new space is appended and a removed one drops out.
        assertEquals("[Switch to Personal, Switch to Office, Switch to Family]", spaces());
    }

    @Test
    public void inAnotherSpaceWithAMoreSpacesTitleTheTextButtonOpensMoreSpaces() throws Exception {
        // Starting from space 10 with a more-spaces title set as an app restriction makes the
        // widget show only the text button.
        device.switchSpace(10);
        Bundle restrictions = new Bundle();
        restrictions.putString("space_section_more_title", "More spaces");
        // The app is fetched here because the restrictions must be set before placeWidget assigns
        // it.
        app = RuntimeEnvironment.getApplication();
        shadowOf(app.getSystemService(UserManager.class)).setApplicationRestrictions(app.getPackageName(), restrictions);
        placeWidget(250);
        assertEquals("[More spaces]", Start.visibleTexts(view()).toString());

        view().findViewById(R.id.spaces_button).performClick();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("more_spaces", opened.getStringExtra("extra_fragment"));
    }
}
