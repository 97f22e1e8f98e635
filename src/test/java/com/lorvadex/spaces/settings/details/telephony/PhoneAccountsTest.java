/*
 * Drives the SIM card pages reached from Work's details page against a device with two phones. The
 * tests assign a SIM to a space, route its SMS and react to changes in the subscription list.
 * openSimCards adds phone "1" labelled "SIM 2", opens the cross-space SIM row, grants
 * READ_PHONE_STATE through the permission request and confirms that PhoneAccountListFragment is
 * showing. The tests then move between the list and PhoneConfigFragment with click, and set list
 * values with choose, reading the results back through the device's phone queries. The last test
 * checks through reflection that leaving the pages removes their subscription listeners.
 */
package com.lorvadex.spaces.settings.details.telephony;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceCategory;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.Toolbar;
import android.telecom.TelecomManager;
import android.telephony.SubscriptionManager;

import com.lorvadex.android.ssm.PhoneHandle;
import com.lorvadex.android.ssm.service.SpacesService;
import com.lorvadex.spaces.AppTest;
import com.lorvadex.spaces.R;
import com.lorvadex.spaces.StandInDevice;
import com.lorvadex.spaces.Start;
import com.lorvadex.spaces.main.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** A space's SIM cards, from Work's details page, on the stand-in device with two SIM cards. */
@LazyApplication(LazyApplication.LazyLoad.ON)
public class PhoneAccountsTest extends AppTest {
    private static final int WORK = 10;

    private SpacesService device;
    private MainActivity activity;

    /** Opens Work's details page, taps "Cross-space SIM cards" and grants the phone state. */
    private void openSimCards() {
        device = StandInDevice.install();
        // A second phone with id "1" and label "SIM 2", so the list shows two rows.
        device.addPhone("1", "SIM 2", StandInDevice.sim(2, "SIM 2"));
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("intro_run", true).commit();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        activity = (MainActivity) Start.launch();
        activity.findViewById(R.id.tab_settings).performClick();
        ShadowLooper.idleMainLooper();
        click(page().findPreference("pref_space_category" + WORK));
        click(page().findPreference("pref_cross_space_sim_cards"));
        // The first tap only requests the permission. The grant and the delivered result are what
        // open the SIM list.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_PHONE_STATE, request.requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        ShadowLooper.idleMainLooper();
        assertTrue(page() instanceof PhoneAccountListFragment);
    }

    @After
    public void removeDevice() {
        StandInDevice.uninstall();
        ShadowPausedAsyncTask.reset();
    }

    private PreferenceFragmentCompat page() {
        return (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    private void click(Preference preference) {
        // Uses the listener when a row has one. Otherwise performClick lets the row's own handling
        // open its page.
        if (preference.getOnPreferenceClickListener() != null) {
            preference.getOnPreferenceClickListener().onPreferenceClick(preference);
        } else {
            preference.performClick();
        }
        ShadowLooper.idleMainLooper();
    }

    /** The titles of the SIM rows, in their order. */
    private List<String> simRows() {
        PreferenceCategory accounts = (PreferenceCategory) page().findPreference("key_phone_accounts");
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < accounts.getPreferenceCount(); i++) {
            titles.add(accounts.getPreference(i).getTitle().toString());
        }
        return titles;
    }

    /** A choice in a list: the listener first, then the new value. */
    private void choose(String key, String value) {
        ListPreference list = (ListPreference) page().findPreference(key);
        assertTrue(list.getOnPreferenceChangeListener().onPreferenceChange(list, value));
        // The listener was called by hand, so the list's value is set here to match.
        list.setValue(value);
    }

    private PhoneHandle phone(String phoneId) {
        for (PhoneHandle phone : device.getPhones()) {
            if (phone.getPhoneId().equals(phoneId)) {
                return phone;
            }
        }
        // Fails the test with the missing id rather than returning null.
        throw new AssertionError(phoneId);
    }

    @Test
    public void aSimCardIsGivenToASpaceAndItsSmsToAllSpaces() {
        openSimCards();
        assertEquals(List.of("SIM 1", "SIM 2"), simRows());
        // This row opens the config page for phone "1", whose title shows "SIM 2".
        click(page().findPreference("key_phone_account_101"));
        assertTrue(page() instanceof PhoneConfigFragment);
        assertEquals("SIM 2", page().findPreference("key_phone_config_title").getTitle().toString());

        choose("key_assigned_space", String.valueOf(WORK));
        // The assignment is read back from the platform by phone handle.
        assertEquals(WORK, device.getAssignedSpaceForPhone(phone("1")));
        assertEquals("Work", page().findPreference("key_assigned_space").getSummary().toString());
        choose("key_route_sms_to_space", "-1");
        // A route of -1 is shown as "All spaces".
        assertEquals(-1, device.getSpaceForPhoneSms(phone("1")));
        assertEquals("All spaces", page().findPreference("key_route_sms_to_space").getSummary().toString());
        // Phone "0" keeps its assignment of 0, so only the chosen phone changed.
        assertEquals(0, device.getAssignedSpaceForPhone(phone("0")));

        // Help, from the action bar's menu.
        Toolbar bar = activity.findViewById(R.id.action_bar);
        // The help item opens a dialog instead of navigating away.
        assertTrue(bar.getMenu().performIdentifierAction(R.id.help_action_item, 0));
        ShadowLooper.idleMainLooper();
        AlertDialog help = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("SIM cards in spaces", shadowOf(help).getTitle().toString());
        help.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        click(page().findPreference("key_system_call_settings"));
        assertEquals(TelecomManager.ACTION_SHOW_CALL_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void aChangeOfSimCardsLeavesTheSimCardForTheListOfEachOnce() {
        openSimCards();
        click(page().findPreference("key_phone_account_100"));
        // Replacing the active subscriptions while the config page is open sends the page back to
        // the list, which shows each SIM once.
        shadowOf(activity.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfoList(
                List.of(StandInDevice.sim(1, "SIM 1"), StandInDevice.sim(2, "SIM 2")));
        ShadowLooper.idleMainLooper();
        assertTrue(page() instanceof PhoneAccountListFragment);
        assertEquals(List.of("SIM 1", "SIM 2"), simRows());
    }

    @Test
    public void aSimCardWithoutALabelYetIsListedAndTheSimPagesStopListeningWhenLeft() {
        openSimCards();
        // A phone with no label and no SIM is added while the list is showing.
        device.addPhone("2", null, null);
        click(page().findPreference("key_phone_account_100"));
        activity.onBackPressed();
        ShadowLooper.idleMainLooper();
        // It appears first, titled "Unknown SIM card", after returning from a config page.
        assertEquals(List.of("Unknown SIM card", "SIM 1", "SIM 2"), simRows());

        activity.onBackPressed();
        ShadowLooper.idleMainLooper();
        // Reads the subscription listeners kept by the SubscriptionManager shadow. The list is
        // empty after leaving both SIM pages.
        assertTrue(((List<?>) ReflectionHelpers.getField(
                shadowOf(activity.getSystemService(SubscriptionManager.class)), "listeners")).isEmpty());
    }
}
