/*
 * Drives the owner's private APN editor from start to end through the running activity.
 * openPrivateApns installs StandInDevice, runs AsyncTasks inline, launches the app and walks from
 * Settings to the first space item and then to its APN entry. The helpers then type into field
 * dialogs, press back and answer confirmations, idling the main looper after each step. Results
 * are read back from the SpacesService that StandInDevice.install returns: the saved APN bundle
 * and the "ss_ensure_private_apn_only" restriction. removeDevice undoes the process-wide state
 * each test sets, so the next test does not inherit it.
 */
package com.lorvadex.spaces.settings.details.telephony;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.UserHandle;
import android.preference.PreferenceManager;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.view.KeyEvent;
import android.widget.EditText;

import com.lorvadex.android.ssm.service.SpacesService;
import com.lorvadex.spaces.AppTest;
import com.lorvadex.spaces.R;
import com.lorvadex.spaces.StandInDevice;
import com.lorvadex.spaces.Start;
import com.lorvadex.spaces.main.MainActivity;
import com.lorvadex.spaces.settings.details.SpaceDetailsFragment;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/**
 * The private APN of the space in the foreground (the owner on the stand-in device), from its
 * details page.
 */
@LazyApplication(LazyApplication.LazyLoad.ON)
public class PrivateApnTest extends AppTest {
    /**
     * User 0 is the handle whose APN config the tests read, and the restriction checks pass the
     * same 0.
     */
    private static final UserHandle OWNER = UserHandle.of(0);

    private SpacesService device;
    private MainActivity activity;

    /** Opens the owner's details page and taps "Private APNs". */
    private void openPrivateApns() {
        device = StandInDevice.install();
        // commit() writes synchronously, so the flag is stored before Start.launch runs.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("intro_run", true).commit();
        // AsyncTasks now run at once on the calling thread, so loads finish within each looper
        // idle; removeDevice resets this static override.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        activity = (MainActivity) Start.launch();
        activity.findViewById(R.id.tab_settings).performClick();
        // Lets the tab switch finish, so the settings page fills R.id.content before its
        // preferences are looked up.
        ShadowLooper.idleMainLooper();
        click("pref_space_item0");
        click("pref_connections_private_apns");
    }

    @After
    public void removeDevice() {
        StandInDevice.uninstall();
        ShadowPausedAsyncTask.reset();
        // The APN manager lives as long as the process, and holds the service of the test's device.
        ReflectionHelpers.setStaticField(ApnPrefsManager.class, "instance", null);
    }

    private PreferenceFragmentCompat page() {
        // The current page is whichever fragment fills R.id.content, so the same helpers work on
        // the details page, the list and the editor as they replace one another.
        return (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    private Preference pref(String key) {
        return page().findPreference(key);
    }

    private void click(String key) {
        Preference preference = pref(key);
        // Calls the preference's own click listener instead of clicking a view; a preference with
        // no listener fails here with NullPointerException.
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
        ShadowLooper.idleMainLooper();
    }

    /** Types the text in a field's dialog and presses OK. */
    private void type(String key, String text) {
        // Opens the field's edit dialog the way a tap on the preference would.
        page().onDisplayPreferenceDialog(pref(key));
        ShadowLooper.idleMainLooper();
        // The field dialogs are support-library AlertDialogs, while answer casts the editor's
        // confirmations to the framework AlertDialog.
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(android.R.id.edit)).setText(text);
        // OK stores the text in the preference, and the idle that follows lets the editor update
        // its summaries and its entry button.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    private void back() {
        // Only an ACTION_UP back key is sent, to the page's own view; the editor answers it with a
        // save or discard prompt.
        page().getView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        ShadowLooper.idleMainLooper();
    }

    /** Presses the button of the editor's open dialog; returns the dialog's title. */
    private String answer(int button) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The title is read first, because pressing a button dismisses the dialog.
        String title = shadowOf(dialog).getTitle().toString();
        dialog.getButton(button).performClick();
        ShadowLooper.idleMainLooper();
        return title;
    }

    @Test
    public void theSpacesApnIsAddedEditedAndDeleted() {
        openPrivateApns();
        // No APN yet: the editor opens for a new one.
        assertTrue(page() instanceof ApnEditFragment);
        // While the required fields are still empty, the entry button starts out disabled.
        assertFalse(pref("apn_key_button_entry").isEnabled());
        type("apn_key_name", "Carrier web");
        type("apn_key_apn", "web.carrier");
        type("apn_key_mcc", "310");
        type("apn_key_mnc", "260");
        type("apn_key_password", "secret");
        click("apn_key_button_entry");
        assertEquals("Save APN?", answer(DialogInterface.BUTTON_POSITIVE));
        Bundle apn = device.getAPNConfig(OWNER);
        assertEquals("secret", apn.getString("password"));
        ApnPrefsManager apns = ApnPrefsManager.getInstance(activity);
        // Two loads in a row must compare equal, so loading the stored APN can be repeated.
        assertEquals(apns.loadApn(), apns.loadApn());
        assertEquals("Carrier web", apn.getString("name"));
        assertEquals("web.carrier", apn.getString("apn"));
        assertEquals("310", apn.getString("mcc"));
        assertEquals("260", apn.getString("mnc"));
        // Saving an APN also turns this restriction on for space 0, and deleting it turns the
        // restriction off again.
        assertTrue(device.hasSpaceRestriction("ss_ensure_private_apn_only", 0));

        // The list shows it; its row opens it for editing.
        assertTrue(page() instanceof ApnListFragment);
        // List rows are keyed "id=" plus the saved bundle's id, so the row's key follows from the
        // device's answer.
        Preference row = pref("id=" + apn.getLong("id"));
        assertEquals("Carrier web", row.getTitle().toString());
        row.getOnPreferenceClickListener().onPreferenceClick(row);
        ShadowLooper.idleMainLooper();
        assertEquals("web.carrier", pref("apn_key_apn").getSummary().toString());
        type("apn_key_name", "Carrier data");
        // The screen goes off and on again: the unsaved edit stays.
        ActivityController<?> main = ReflectionHelpers.getField(shadowOf(activity), "controller");
        main.pause().resume();
        assertEquals("Carrier data", pref("apn_key_name").getSummary().toString());
        // Back with an unsaved edit asks to save instead of leaving at once.
        back();
        assertEquals("Save APN?", answer(DialogInterface.BUTTON_POSITIVE));
        assertEquals("Carrier data", device.getAPNConfig(OWNER).getString("name"));
        // The password was not typed again, yet the update keeps it, and the unchanged id shows
        // the APN was updated rather than added.
        assertEquals("secret", device.getAPNConfig(OWNER).getString("password"));
        assertEquals(apn.getLong("id"), device.getAPNConfig(OWNER).getLong("id"));
        assertEquals("Carrier data", pref("id=" + apn.getLong("id")).getTitle().toString());

        click("id=" + apn.getLong("id"));
        // For an APN that already exists, the entry button becomes a delete action.
        assertEquals("Delete APN", pref("apn_key_button_entry").getTitle().toString());
        click("apn_key_button_entry");
        assertEquals("Delete APN?", answer(DialogInterface.BUTTON_POSITIVE));
        assertNull(device.getAPNConfig(OWNER));
        assertFalse(device.hasSpaceRestriction("ss_ensure_private_apn_only", 0));
        // Both the editor and the emptied list are left.
        assertTrue(page() instanceof SpaceDetailsFragment);
    }

    @Test
    public void anApnWithARequiredFieldEmptyIsNotSaved() {
        openPrivateApns();
        type("apn_key_name", "Carrier web");
        type("apn_key_apn", "web.carrier");
        type("apn_key_mnc", "260");
        // MCC takes whole numbers only.
        type("apn_key_mcc", "31O");
        assertEquals("Required", pref("apn_key_mcc").getSummary().toString());
        assertFalse(pref("apn_key_button_entry").isEnabled());
        back();
        // Back with rejected input asks to discard; confirming leaves without saving anything and
        // without setting the restriction.
        assertEquals("Discard changes?", answer(DialogInterface.BUTTON_POSITIVE));
        assertNull(device.getAPNConfig(OWNER));
        assertFalse(device.hasSpaceRestriction("ss_ensure_private_apn_only", 0));
        assertTrue(page() instanceof SpaceDetailsFragment);
    }
}
