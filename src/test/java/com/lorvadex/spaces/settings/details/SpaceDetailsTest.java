/*
 * Drives a single space's details page, reached from its row in the settings tab, and checks that
 * every action reaches the SpacesService that StandInDevice installs. Most tests call openWork,
 * which also stores a provisioning URL for the owner space and can optionally allow data deletion.
 * The remaining tests build MainActivity with an extra_space_id or an altered device to reach edge
 * cases: running inside a space, a removed space, an unregistered owner and unsupported features.
 * The helpers change, click and pressPositive each idle the main looper after acting, so
 * listeners, broadcasts and dialogs settle before the assertions run. removeDevice undoes the
 * installation and the AsyncTask executor after every test.
 */
package com.lorvadex.spaces.settings.details;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.admin.DevicePolicyManager;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.EditTextPreference;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.TwoStatePreference;
import android.widget.EditText;

import com.lorvadex.android.ssm.service.SpacesProvider;
import com.lorvadex.android.ssm.service.SpacesService;
import com.lorvadex.spaces.AppTest;
import com.lorvadex.spaces.R;
import com.lorvadex.spaces.StandInDevice;
import com.lorvadex.spaces.Start;
import com.lorvadex.spaces.main.MainActivity;
import com.lorvadex.spaces.passwordrecovery.PasswordRecoveryFragment;
import com.lorvadex.spaces.qrcode.QRCodeActivity;
import com.lorvadex.spaces.settings.SpaceSettingsFragment;
import com.lorvadex.spaces.settings.details.spaceicon.SpaceIconActivity;
import com.lorvadex.spaces.settings.details.telephony.PhoneAccountListFragment;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowProcess;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** A space's details page, opened from its row in the settings tab, on the stand-in device. */
@LazyApplication(LazyApplication.LazyLoad.ON)
public class SpaceDetailsTest extends AppTest {
    /**
     * The id of the space titled "Work" on the installed device, used in preference keys such as
     * pref_space_category10.
     */
    private static final int WORK = 10;

    private SpacesService device;
    private MainActivity activity;

    /** Opens Work's details page the way a user does: settings tab, then Work's row. */
    private void openWork() {
        openWork(false);
    }

    /** @param allowDataDeletion whether the platform lets Work's data be deleted */
    private void openWork(boolean allowDataDeletion) {
        device = StandInDevice.install();
        if (allowDataDeletion) {
            // Added before the launch, so the page sees the restriction when it is first built.
            device.addSpaceRestriction("ss_ensure_allow_delete_user_data", WORK);
        }
        // The owner's registration link, which the details page shares as a QR code.
        ContentValues provision = new ContentValues();
        provision.put("ssms_provision_url", "https://sss1.vendor.example/provision/owner");
        // Writes the URL into the owner's row (_id 0) of SpacesProvider. The share row tested
        // later depends on it.
        RuntimeEnvironment.getApplication().getContentResolver().update(
                Uri.parse("content://" + SpacesProvider.AUTHORITY + "/spaces"), provision, "_id=?", new String[]{"0"});
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("intro_run", true).commit();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        activity = (MainActivity) Start.launch();
        activity.findViewById(R.id.tab_settings).performClick();
        ShadowLooper.idleMainLooper();
        // Opens the page the way a user would: the row's listener first, then an idle so the
        // details fragment is committed.
        Preference row = page().findPreference("pref_space_category" + WORK);
        row.getOnPreferenceClickListener().onPreferenceClick(row);
        ShadowLooper.idleMainLooper();
        assertTrue(page() instanceof SpaceDetailsFragment);
    }

    @After
    public void removeDevice() {
        StandInDevice.uninstall();
        ShadowPausedAsyncTask.reset();
    }

    private PreferenceFragmentCompat page() {
        return (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    private Preference pref(String key) {
        return page().findPreference(key);
    }

    /** What a tap on a switch or a choice in a list does: the listener first, then the new state. */
    private void change(String key, Object value) {
        Preference preference = pref(key);
        // The listener must return true to accept the value. Because the listener is called by
        // hand, the Preference does not store the value itself, so the lines below set it.
        assertTrue(preference.getOnPreferenceChangeListener().onPreferenceChange(preference, value));
        if (preference instanceof TwoStatePreference) {
            ((TwoStatePreference) preference).setChecked((Boolean) value);
        } else if (preference instanceof ListPreference) {
            ((ListPreference) preference).setValue((String) value);
        }
        ShadowLooper.idleMainLooper();
    }

    private void click(String key) {
        Preference preference = pref(key);
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
        ShadowLooper.idleMainLooper();
    }

    private void pressPositive() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void renameRefusesAnEmptyNameAndCutsALongOne() {
        openWork();
        assertEquals("Work", pref("pref_space_name").getSummary());
        // Opens the name dialog the way a tap on the row would.
        page().onDisplayPreferenceDialog(pref("pref_space_name"));
        ShadowLooper.idleMainLooper();
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText name = dialog.findViewById(android.R.id.edit);
        name.getOnFocusChangeListener().onFocusChange(name, true);
        name.setText("");
        pressPositive();
        // An empty name is refused in the dialog, and the platform keeps "Work".
        assertEquals("Enter a name", name.getError().toString());
        assertEquals("Work", device.getSpace(WORK).name);

        // Builds a 200-character run of 'x'. The platform ends up with 128 characters, so the name
        // is cut to 128.
        name.setText(new String(new char[200]).replace('\0', 'x'));
        pressPositive();
        assertEquals(128, device.getSpace(WORK).name.length());
        // The page follows the platform's broadcast of the change.
        assertEquals(device.getSpace(WORK).name, pref("pref_space_name").getSummary());
    }

    @Test
    public void eachSettingIsKeptByThePlatform() {
        openWork();
        // A restriction switch: on means allowed for a plain restriction, applied for an "ensure" one.
        assertTrue(((TwoStatePreference) pref("no_outgoing_calls")).isChecked());
        // Unchecking the plain restriction switch adds the restriction, and checking it again
        // removes it.
        change("no_outgoing_calls", false);
        assertTrue(device.hasSpaceRestriction("no_outgoing_calls", WORK));
        change("no_outgoing_calls", true);
        assertFalse(device.hasSpaceRestriction("no_outgoing_calls", WORK));
        change("ss_ensure_stop_space_on_exit", true);
        assertTrue(device.hasSpaceRestriction("ss_ensure_stop_space_on_exit", WORK));

        ListPreference notifications = (ListPreference) pref("pref_cross_space_notifications");
        // The first entry value maps to a cross-space notification state of 0.
        change("pref_cross_space_notifications", notifications.getEntryValues()[0].toString());
        assertEquals(0, device.getCrossSpaceNotificationState(WORK));

        ListPreference exit = (ListPreference) pref("pref_exit_on_sleep");
        // The third entry value maps to an exit-on-sleep delay of 5.
        change("pref_exit_on_sleep", exit.getEntryValues()[2].toString());
        assertEquals(5, device.getSpaceExitOnSleepDelay(WORK));

        // The string "Blocked" sets both the camera restriction and a camera mode of 2 for Work's
        // user handle.
        change("ss_no_camera_access", "Blocked");
        assertTrue(device.hasSpaceRestriction("ss_no_camera_access", WORK));
        assertEquals(2, device.getCameraMode(android.os.UserHandle.of(WORK)));

        change("pref_fingerprint_switch", true);
        assertTrue(device.isFingerprintSwitchOn());

        // A delay that the platform set and no option lists shows as the longest option below it.
        device.setSpaceExitOnSleepDelay(WORK, 10);
        // Leaving and reopening the page rebuilds it from the platform's values. `exit` is the old
        // instance and is used only for its entry values.
        activity.onBackPressed();
        ShadowLooper.idleMainLooper();
        click("pref_space_category" + WORK);
        // The platform's delay of 10 is not an option, so the page shows the third entry, the one
        // stored as 5 above.
        assertEquals(exit.getEntryValues()[2], ((ListPreference) pref("pref_exit_on_sleep")).getValue());
    }

    @Test
    public void theIconTheQrCodeAndTheDeletionsReachThePlatform() {
        openWork(true);
        Intent icon = pref("pref_space_icon").getIntent();
        // The icon row carries an intent naming Work, which SpaceIconActivity reads.
        assertEquals(WORK, icon.getIntExtra("extra_space_id", -1));
        SpaceIconActivity chooser = Robolectric.buildActivity(SpaceIconActivity.class, icon).setup().get();
        android.view.ViewGroup icons = chooser.findViewById(R.id.space_icons);
        // The icon is cleared first, so a non-null icon afterwards proves that the tap set it.
        device.setSpaceIcon(WORK, null);
        icons.getChildAt(1).performClick();
        assertNotNull(device.getSpaceIcon(WORK));

        assertTrue(pref("pref_share_space").isVisible());
        click("pref_share_space");
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(QRCodeActivity.class.getName(), share.getComponent().getClassName());

        click("pref_delete_user_data");
        pressPositive();
        // Confirming the data deletion leaves Work stopped.
        assertFalse(device.isSpaceRunning(WORK));

        // Delete the space, once confirmed. The page's queued reaction to the removal broadcast is
        // left unrun: on this host it would reach the page after it left, which Android does not do.
        click("pref_delete_space");
        assertTrue(Start.visibleTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains(activity.getString(R.string.space_confirm_remove_title)));
        // Restarts Work after the data deletion above stopped it, so the removal acts on a running
        // space.
        device.startSpace(WORK);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs one queued task at a time, at most 10, and stops as soon as Work is gone.
        for (int i = 0; i < 10 && device.getSpace(WORK) != null; i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertNull(device.getSpace(WORK));
    }

    /** The platform's settings open the details page of the space that the app runs in. */
    @Test
    public void inASpaceItsPageSetsAPasswordAndLeadsToPasswordRecovery() {
        device = StandInDevice.install();
        // Gives Work a password before the app starts inside it.
        device.setSpaceAuth(WORK, 1, "1234", null);
        device.switchSpace(WORK);
        // Puts the process in Work's user by keeping the app id and changing the user part. With a
        // per-user range of 100000, the uid becomes 10 × 100000 plus the app id.
        ShadowProcess.setUid(android.os.UserHandle.getUid(WORK, android.os.Process.myUid() % android.os.UserHandle.PER_USER_RANGE));
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("intro_run", true).commit();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // extra_space_id opens Work's details page directly, without going through the settings
        // tab.
        activity = Robolectric.buildActivity(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                MainActivity.class).putExtra("extra_space_id", WORK)).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals("Work", pref("pref_space_name").getSummary());
        click("pref_set_password");
        // The password screen is started for a result with the platform's set-new-password action.
        ShadowActivity.IntentForResult password = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(DevicePolicyManager.ACTION_SET_NEW_PASSWORD, password.intent.getAction());

        // Uses performClick, so the row's own click handling is what leads to
        // PasswordRecoveryFragment.
        pref("pref_password_recovery").performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(page() instanceof PasswordRecoveryFragment);
    }

    /** The platform's settings open the page of a space that is gone: the activity ends. */
    @Test
    public void thePageOfASpaceThatIsGoneEndsTheActivity() {
        device = StandInDevice.install();
        // Removed before the launch, so the requested page has no space to show.
        device.removeSpace(WORK);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        activity = Robolectric.buildActivity(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                MainActivity.class).putExtra("extra_space_id", WORK)).setup().get();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void anUnregisteredOwnerRegistersWithAScannedCode() {
        device = StandInDevice.install();
        // Clears the owner space's flags, which leaves it unregistered.
        device.setSpaceFlags(0, 0);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("intro_run", true).commit();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        activity = (MainActivity) Start.launch();
        activity.findViewById(R.id.tab_settings).performClick();
        ShadowLooper.idleMainLooper();
        click("pref_space_item0");
        click("pref_register_owner_space");
        ShadowActivity.IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(StandInDevice.SCAN_ACTION, scan.intent.getAction());
        shadowOf(activity).receiveResult(scan.intent, android.app.Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "vendor.example/registerSpace?server=owner"));
        ShadowLooper.idleMainLooper();
        assertEquals("https://vendor.example/registerSpace?server=owner", device.getProvisionUri(0));

        // The page is left while the code resolves: the owner is still registered, and no more.
        List<Runnable> resolving = new ArrayList<>();
        // From here on, AsyncTask bodies are collected instead of run, so the code resolves only
        // after the page is left.
        ShadowPausedAsyncTask.overrideExecutor(resolving::add);
        click("pref_space_item0");
        click("pref_register_owner_space");
        scan = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(scan.intent, android.app.Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "vendor.example/registerSpace?server=other"));
        activity.onBackPressed();
        ShadowLooper.idleMainLooper();
        // Runs the deferred resolution after the back press. Its result still reaches the
        // platform, and the settings list stays in place.
        resolving.forEach(Runnable::run);
        ShadowLooper.idleMainLooper();
        assertEquals("https://vendor.example/registerSpace?server=other", device.getProvisionUri(0));
        assertTrue(page() instanceof SpaceSettingsFragment);
    }

    @Test
    public void theSimCardsAskForThePhoneStateFirst() {
        openWork();
        click("pref_cross_space_sim_cards");
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_PHONE_STATE, request.requestedPermissions[0]);
        // Denied for good twice: the second time offers the app's settings.
        for (int i = 0; i < 2; i++) {
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    new int[]{PackageManager.PERMISSION_DENIED});
            ShadowLooper.idleMainLooper();
            if (i == 0) {
                click("pref_cross_space_sim_cards");
                request = shadowOf(activity).getLastRequestedPermission();
            }
        }
        pressPositive();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());

        // With the permission already granted, the tap opens the SIM list without asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        click("pref_cross_space_sim_cards");
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content) instanceof PhoneAccountListFragment);
    }

    /** Of two permissions asked together, the one already granted is not asked for again. */
    @Test
    public void aPermissionRequestAsksOnlyForThoseNotYetGranted() {
        openWork();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // A one-element array lets the lambda record that the callback ran.
        boolean[] granted = {false};
        new PermissionRequestFragment().showIn(activity)
                .withPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.CAMERA)
                .onGrantedCallback(() -> granted[0] = true).requestPermissions();
        ShadowLooper.idleMainLooper();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // READ_PHONE_STATE was granted beforehand, so only CAMERA is requested.
        assertEquals(List.of(Manifest.permission.CAMERA), Arrays.asList(request.requestedPermissions));
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        // The callback runs on the result itself, with no idle needed.
        assertTrue(granted[0]);
    }

    @Test
    public void theDeviceInfoAndScreenshotSwitchesSetAndClearTheirRestrictions() {
        openWork();
        // For both switches, off adds the restriction and on removes it.
        for (String key : new String[]{"ss_no_read_deviceinfo", "ss_no_screenshot"}) {
            change(key, false);
            assertTrue(device.hasSpaceRestriction(key, WORK));
            change(key, true);
            assertFalse(device.hasSpaceRestriction(key, WORK));
        }
    }

    /** Missing features hide their rows, and so does a Xiaomi device the rows excluded for it. */
    @Test
    public void rowsTheDeviceDoesNotSupportAreHidden() {
        device = StandInDevice.install();
        // The manufacturer and the missing phone feature are set before the launch, because the
        // page decides which rows to hide when it is built.
        ShadowBuild.setManufacturer("Xiaomi");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature("com.lorvadex.android.feature.space_phone", false);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("intro_run", true).commit();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        activity = (MainActivity) Start.launch();
        // Switching to Work opens its details page, so the pref calls read that page.
        activity.notifySpaceSwitched(WORK);
        ShadowLooper.idleMainLooper();
        assertNull(pref("pref_cross_space_sim_cards"));
        assertNull(pref("pref_exit_on_sleep"));
        assertNotNull(pref("pref_cross_space_notifications"));
    }
}
