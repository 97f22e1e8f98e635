/*
 * Drives the app's settings tab through Robolectric against the device that StandInDevice
 * installs, which has an owner space and spaces 10 ("Work") and 11 ("Travel"). Each test starts
 * from openSettingsTab, which installs the device, marks the intro as run, makes AsyncTask work
 * run inline and switches to the settings tab. The tests then call preference listeners directly
 * and idle the main looper so that posted fragment changes and broadcasts take effect. The helpers
 * page, rows and click all read the fragment currently in R.id.content, so they follow whichever
 * page is showing.
 */
package com.lorvadex.spaces.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceGroup;

import com.lorvadex.android.ssm.service.SpacesService;
import com.lorvadex.spaces.AppTest;
import com.lorvadex.spaces.R;
import com.lorvadex.spaces.SpacesFactory;
import com.lorvadex.spaces.StandInDevice;
import com.lorvadex.spaces.Start;
import com.lorvadex.spaces.main.MainActivity;
import com.lorvadex.spaces.navigator.NotificationService;
import com.lorvadex.spaces.settings.details.SpaceDetailsFragment;
import com.lorvadex.spaces.shortcuts.ShortcutEntry;
import com.lorvadex.spaces.shortcuts.ShortcutStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

/** The settings tab: a row per space with its actions, the navigator switch and the platform version. */
@LazyApplication(LazyApplication.LazyLoad.ON)
public class SettingsTabTest extends AppTest {
    /**
     * The device installed for each test, so assertions read what the settings page changed on it.
     */
    private SpacesService device;
    private MainActivity activity;

    @Before
    public void openSettingsTab() {
        // Installed before the launch so the app finds the spaces when it starts.
        device = StandInDevice.install();
        // commit writes synchronously, so the flag is stored before Start.launch runs.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("intro_run", true).commit();
        // AsyncTask bodies run on the calling thread, so idling the main looper is enough for
        // their results to arrive.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        activity = (MainActivity) Start.launch();
        activity.findViewById(R.id.tab_settings).performClick();
        ShadowLooper.idleMainLooper();
    }

    @After
    public void removeDevice() {
        StandInDevice.uninstall();
        // Restores the default AsyncTask executor so the next test does not inherit the inline
        // one.
        ShadowPausedAsyncTask.reset();
    }

    private PreferenceFragmentCompat page() {
        // Always whatever fragment holds R.id.content now, so after a navigation it returns the
        // new page.
        return (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    private List<String> rows() {
        PreferenceGroup main = (PreferenceGroup) page().findPreference("pref_main_category");
        List<String> keys = new ArrayList<>();
        for (int i = 0; i < main.getPreferenceCount(); i++) {
            // Each entry is "key=title". A space's keys end in its id, for example
            // pref_stop_space10 for space 10.
            keys.add(main.getPreference(i).getKey() + "=" + main.getPreference(i).getTitle());
        }
        return keys;
    }

    private void click(String key) {
        Preference preference = page().findPreference(key);
        // Calls the listener directly rather than tapping a view. The idle then runs the fragment
        // transactions and dialogs that the listener posts.
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void eachSpacesRowsStandUnderItsHeaderWhichOpensItsDetails() {
        assertTrue(page() instanceof SpaceSettingsFragment);
        // The owner is a single row (pref_space_item0), while spaces 10 and 11 each get a header
        // followed by three actions.
        assertEquals("[pref_space_item0=Personal, pref_space_category10=Work settings, "
                + "pref_pass_recovery10=Password recovery, pref_stop_space10=Stop space, "
                + "pref_delete_space10=Delete space, pref_space_category11=Travel settings, "
                + "pref_pass_recovery11=Password recovery, pref_stop_space11=Stop space, "
                + "pref_delete_space11=Delete space]", rows().toString());
        assertTrue(page().findPreference("pref_about").getTitle().toString()
                .startsWith("Spaces platform " + StandInDevice.VERSION + " "));
        click("pref_space_category10");
        Fragment details = activity.getSupportFragmentManager().findFragmentById(R.id.content);
        assertTrue(details instanceof SpaceDetailsFragment);
        assertEquals("Work", ((PreferenceFragmentCompat) details).findPreference("pref_space_name").getSummary());

        // Back pops the details page off the stack and returns to the settings list.
        activity.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertTrue(page() instanceof SpaceSettingsFragment);
    }

    @Test
    public void theNavigatorSwitchKeepsItsSettingAndStartsTheNotificationService() {
        Preference navigator = page().findPreference("pref_show_navigator_notification");
        // Clears the services started at launch, so getNextStartedService returns the one that the
        // switch starts.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        // Calling the listener by hand does not persist anything through the Preference. The false
        // read below, against a default of true, shows that the listener stored the value under
        // its own key.
        assertTrue(navigator.getOnPreferenceChangeListener().onPreferenceChange(navigator, false));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getBoolean("show_navigator_notification", true));
        assertEquals(NotificationService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void stopStopsTheSpaceAndDeleteAsksFirst() {
        assertTrue(device.isSpaceRunning(10));
        // Stopping takes effect at once, with no confirmation.
        click("pref_stop_space10");
        assertFalse(device.isSpaceRunning(10));

        click("pref_delete_space11");
        // The space still exists after the click, which shows that deletion waits for the dialog.
        assertNotNull(device.getSpace(11));
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertNull(device.getSpace(11));
    }

    @Test
    public void leavingTheMainScreenAfterTheSettingsTabKeepsItsSpaceBroadcasts() {
        // Adds a shortcut into space 10, so that removing that space must clear it.
        ShortcutStore shortcuts = SpacesFactory.createShortcutStore(activity);
        shortcuts.addShortcut(new ShortcutEntry("com.example.mail", "com.example.mail.Inbox", 10, "Mail"));
        // A second MainActivity built from the same intent replaces the field, so the lifecycle
        // steps below act on it.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, activity.getIntent()).setup();
        activity = main.get();
        activity.findViewById(R.id.tab_settings).performClick();
        activity.findViewById(R.id.tab_spaces).performClick();
        // The home button, and back to the main screen.
        main.pause().stop().restart().start().resume();
        // The removal broadcast must reach both the shortcut store and the spaces grid after the
        // pause-to-resume cycle.
        device.removeSpace(10);
        ShadowLooper.idleMainLooper();
        assertTrue(shortcuts.getShortcuts().isEmpty());
        assertFalse(Start.visibleTexts(activity.findViewById(R.id.spaces_grid)).contains("Work"));
    }
}
