/*
 * Edits the APN entry that ApnPrefsManager.loadApn returns, or fills in defaults for a new one
 * when the uid argument is -1. Field values live mostly in the preference summaries:
 * populateFields and onPreferenceChange write them through applyEditValue, setListValue and
 * bearerLabels, and fillValues reads them back into an ApnEntry when saving. The dirty flag marks
 * unsaved edits. The back key and the save/delete button lead to dialogs, and their clicks return
 * to onClick, which acts on the id stored in pendingDialog. Saving, deleting and leaving send
 * broadcasts that ApnListFragment handles by refreshing its row or leaving the screen.
 */
package com.lorvadex.spaces.settings.details.telephony;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v14.preference.MultiSelectListPreference;
import android.support.v14.preference.SwitchPreference;
import android.support.v7.preference.EditTextPreference;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceCategory;
import android.support.v7.preference.PreferenceGroup;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import com.lorvadex.spaces.R;
import com.lorvadex.spaces.settings.details.BaseDetailsFragment;
import com.lorvadex.spaces.settings.details.preference.ButtonPreference;
import com.lorvadex.spaces.settings.details.preference.EditTextIntegerPreference;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Fragment to configure APN settings.
 */
public class ApnEditFragment extends BaseDetailsFragment implements DialogInterface.OnClickListener,
        Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {

    /**
     * A uid of -1 opens the form for a new APN; fromPolicy opens it read-only, with no save or delete
     * button.
     */
    public static ApnEditFragment newInstance(long uid, boolean fromPolicy) {
        ApnEditFragment fragment = new ApnEditFragment();
        Bundle args = new Bundle();
        args.putLong("extra_apn_info_uid", uid);
        args.putBoolean("extra_apn_from_policy", fromPolicy);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The fields that must be filled before saving; checkRequiredFields walks them in this order
     * and stops at the first empty one.
     */
    private final String[] apnKeys = {
            "apn_key_name",
            "apn_key_apn",
            "apn_key_mcc",
            "apn_key_mnc",
    };
    /**
     * The same keys as a set, so applyEditValue and populateFields can test a field with one
     * lookup.
     */
    private final Set<String> requiredKeys;
    private long apnUid;
    /**
     * Id of the dialog last requested (1001 missing fields, 1002 confirm save, 1003 confirm
     * delete) or -1; onClick branches on this rather than on the dialog it receives, so it must be
     * set before showDialog.
     */
    private int pendingDialog;
    /**
     * Set by any accepted field change and cleared after saving, discarding or deleting; while
     * set, onResume keeps the screen as it is and the back key asks before leaving.
     */
    private boolean dirty;
    private boolean fromPolicy;
    private ApnPrefsManager repository;

    public ApnEditFragment() {
        requiredKeys = new HashSet<>(Arrays.asList(apnKeys));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing argument also reads as -1, which means the form is for a new APN.
        apnUid = getArguments().getLong("extra_apn_info_uid", -1L);
        fromPolicy = getArguments().getBoolean("extra_apn_from_policy", false);
        repository = ApnPrefsManager.getInstance(getActivity());
        addPreferencesFromResource(R.xml.private_apn_config);
        // Must run after the XML is added, because it looks up preferences by key.
        initPreferences();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Unsaved edits stay when the page comes back, e.g. after the screen was off.
        if (!dirty) {
            populateFields();
        }
        // Hack to allow catching the back key.
        if (getView() != null) {
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            // The listener only fires while the root view holds focus, which the two lines above
            // give it.
            getView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Acting only on ACTION_UP keeps one press from running the branch twice, once
                    // for down and once for up.
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            if (dirty) {
                                // promptSave shows either the missing-fields dialog or the save
                                // dialog; returning true keeps the back press from leaving until
                                // the user answers.
                                promptSave();
                                return true;
                            } else {
                                sendBroadcast("com.lorvadex.android.intent.ACTION_APN_LIST_REFRESH");
                                // dirty is false on this branch, so the key is not consumed and
                                // normal back handling leaves the screen.
                                return dirty;
                            }
                        }
                    }
                    return false;
                }
            });
        }
    }

    private void initPreferences() {
        // The enabled switch is always on and cannot be changed here.
        SwitchPreference enabledPreference = (SwitchPreference) findPreference("apn_key_enabled");
        enabledPreference.setChecked(true);
        enabledPreference.setEnabled(false);
        // A policy APN gets no action button at all, and its fields are disabled at the end of
        // this method.
        if (fromPolicy) {
            getPreferenceScreen().removePreference(findPreference("apn_key_button_category"));
        } else {
            ButtonPreference saveButton = (ButtonPreference) findPreference("apn_key_button_entry");
            // For a new APN the button stays the save button, starts disabled and is enabled by
            // updateSaveButton once all required fields are filled; for an existing APN it becomes
            // an enabled delete button.
            if (apnUid == -1L) {
                saveButton.setTextColor(R.color.colorAccent);
            } else {
                saveButton.setTitle(R.string.apn_entry_action_delete);
                saveButton.setTextColor(R.color.colorDeleteButtonText);
            }
            saveButton.setOnPreferenceClickListener(this);
            saveButton.setEnabled(apnUid != -1L);
        }
        PreferenceCategory apnCategory = (PreferenceCategory) findPreference(
                "apn_settings");
        int count = apnCategory.getPreferenceCount();
        for (int i = 0; i < count; i++) {
            // Every field in the category reports edits to onPreferenceChange, which updates
            // summaries and the dirty flag.
            apnCategory.getPreference(i).setOnPreferenceChangeListener(this);
        }
        apnCategory.setEnabled(!fromPolicy);
    }

    private void populateFields() {
        if (apnUid != -1L) {
            // loadApn is called without the uid, so the values shown are those of the entry the
            // repository returns.
            ApnPrefsManager.ApnEntry apnEntry = repository.loadApn();
            if (apnEntry != null) {
                // Each stored key is matched to the preference with the same key; keys with no
                // preference give null, which fails every instanceof test and is skipped.
                for (Map.Entry<String, Object> entry : apnEntry.entrySet()) {
                    Preference p = findPreference(entry.getKey());
                    if (p instanceof ListPreference) {
                        setListValue((ListPreference) p, (String) entry.getValue());
                    } else if (p instanceof EditTextIntegerPreference) {
                        applyEditValue((EditTextPreference) p, Integer.toString((Integer) entry.getValue()));
                    } else if (p instanceof EditTextPreference) {
                        applyEditValue((EditTextPreference) p, (String) entry.getValue());
                    } else if (p instanceof SwitchPreference) {
                        ((SwitchPreference) p).setChecked((Boolean) entry.getValue());
                    } else if (p instanceof MultiSelectListPreference) {
                        ((MultiSelectListPreference) p).setValues(bearerMaskToSet(
                                (Integer) entry.getValue()));
                        ((MultiSelectListPreference) p).setSummary(bearerLabels(
                                (MultiSelectListPreference) p,
                                ((MultiSelectListPreference) p).getValues()));
                    }
                }
            }
        } else {
            // Set default values when creating a new APN
            PreferenceGroup pg = (PreferenceGroup) findPreference("apn_settings");
            int count = pg.getPreferenceCount();
            for (int i = 0; i < count; i++) {
                Preference p = pg.getPreference(i);
                if (p instanceof ListPreference) {
                    // A new list field takes its first entry value, so each list starts on a valid
                    // choice that setListValue can find.
                    CharSequence[] values = ((ListPreference) p).getEntryValues();
                    String defaultValue = values[0].toString();
                    setListValue((ListPreference) p, defaultValue);
                } else if (p instanceof MultiSelectListPreference) {
                    // The single value "0" stands for all bearers, matching how fillValues stores
                    // 0.
                    Set<String> bearerValues = new HashSet<String>();
                    bearerValues.add("0");
                    ((MultiSelectListPreference) p).setValues(bearerValues);
                    ((MultiSelectListPreference) p).setSummary(bearerLabels(
                            (MultiSelectListPreference) p,
                            ((MultiSelectListPreference) p).getValues()));
                } else if (p instanceof SwitchPreference) {
                    if (p.getKey().equals("apn_key_carrier_enabled")) {
                        ((SwitchPreference) p).setChecked(true); // On by default
                    }
                } else if (TextUtils.isEmpty(p.getSummary())) {
                    // Required text fields get the coloured "required" message, which
                    // checkRequiredFields treats as empty; other fields with no summary show "not
                    // set".
                    if (p instanceof EditTextPreference && requiredKeys.contains(p.getKey())) {
                        setRequiredError((EditTextPreference) p, getResources().getString(R.string.apn_value_required));
                    } else {
                        p.setSummary(R.string.apn_value_not_set);
                    }
                }
            }
        }
    }

    @Override
    public boolean onPreferenceChange(Preference p, Object objValue) {
        if (p == null) {
            return false;
        }
        // Returning true lets the list store the chosen value too, while setListValue has already
        // updated the summary.
        if (p instanceof ListPreference) {
            String value = (String) objValue;
            setListValue((ListPreference) p, value);
            dirty = true;
            return true;
        } else if (p instanceof EditTextPreference) {
            // A false result rejects the edit, so the field keeps its previous value and dirty
            // stays unchanged.
            boolean isSet = applyEditValue((EditTextPreference) p, (String) objValue);
            if (isSet) {
                dirty = true;
                updateSaveButton();
            }
            return isSet;
        } else if (p instanceof MultiSelectListPreference) {
            // A null label string means none of the chosen values has a known label, and the
            // change is rejected.
            String s = bearerLabels((MultiSelectListPreference) p, (Set<String>) objValue);
            if (s == null) {
                return false;
            }
            // The values and summary are applied here directly, and false is returned below, so
            // the preference does not apply the new set a second time.
            dirty = true;
            ((MultiSelectListPreference) p).setValues((Set<String>) objValue);
            p.setSummary(s);
        }
        // Preference types not handled above are left unchanged.
        return false;
    }

    private void setListValue(ListPreference lp, String value) {
        // The value must be one of the list's entry values, since its index picks the entry label
        // shown as the summary.
        int selectedIndex = lp.findIndexOfValue(value);
        lp.setValue(value);
        lp.setSummary(lp.getEntries()[selectedIndex]);
    }

    /**
     * Only the summary is updated (for the password, the text), and fillValues and
     * checkRequiredFields later read it as the field's value. This returns false only when an
     * integer field gets text that is not a number.
     */
    private boolean applyEditValue(EditTextPreference p, String value) {
        if (!TextUtils.isEmpty(value)) {
            if (p.getKey().equals("apn_key_password")) {
                // The password is never shown in the summary; fillValues reads it from the text.
                p.setText(value);
            } else if (p instanceof EditTextIntegerPreference) {
                // For an integer field, "0" is shown as "not set" and other numbers as typed; for
                // example "1500" shows 1500, while "abc" raises NumberFormatException and is
                // rejected with a toast.
                try {
                    p.setSummary(Integer.valueOf(value) == 0 ?
                            getString(R.string.apn_value_not_set) : value);
                } catch (NumberFormatException e) {
                    Toast.makeText(getActivity(), R.string.toast_error_invalid_number,
                            Toast.LENGTH_SHORT).show();
                    return false;
                }
            } else {
                if (requiredKeys.contains(p.getKey())) {
                    setValueText(p, value);
                } else {
                    p.setSummary(value);
                }
            }
        } else {
            // An empty value shows "not set", and a required field has this replaced by the
            // coloured "required" message.
            p.setSummary(getString(R.string.apn_value_not_set));
            if (requiredKeys.contains(p.getKey())) {
                setRequiredError(p, getString(R.string.apn_value_required));
            } else {
                p.setSummary(getString(R.string.apn_value_not_set));
            }
        }

        return true;
    }

    private void updateSaveButton() {
        Preference p = findPreference("apn_key_button_entry");
        // The button is enabled only while checkRequiredFields finds all four required fields
        // filled; it passes false, so no dialog is shown.
        if (checkRequiredFields(false)) {
            p.setEnabled(true);
        } else {
            p.setEnabled(false);
        }
    }

    private boolean promptSave() {
        // A missing field shows dialog 1001 from inside checkRequiredFields; only when all are
        // present does the save confirmation appear.
        if (checkRequiredFields(true)) {
            pendingDialog = 1002;
            showDialog(pendingDialog);
        }
        return false;
    }

    private long saveApn() {
        ApnPrefsManager.ApnEntry apnEntry;
        // An existing uid whose entry can no longer be loaded is saved as a new entry.
        if (apnUid != -1L) {
            apnEntry = repository.loadApn();
            if (apnEntry == null) { // fall back to a new entry
                apnEntry = repository.createApn();
            }
        } else {
            apnEntry = repository.createApn();
        }
        fillValues(apnEntry);
        repository.editApn(apnEntry);
        // The uid is read back from the entry after editApn, so a new APN gets the uid assigned
        // for it and later dialogs treat it as existing.
        apnUid = (Long) apnEntry.get("apn_key_uid");
        // ApnListFragment refreshes its row on this action.
        sendBroadcast("com.lorvadex.android.intent.ACTION_PRIVATE_APN_SAVED");
        return apnUid;
    }

    private void deleteApn() {
        // dirty is cleared so no save prompt follows the delete.
        repository.removeApn(apnUid);
        dirty = false;
        // ApnListFragment leaves its screen on this action.
        sendBroadcast("com.lorvadex.android.intent.ACTION_PRIVATE_APN_DELETED");
    }

    private boolean checkRequiredFields(boolean showError) {
        // The summary is used as the value; a required field with no value carries the "required"
        // message as its summary, so both empty text and that message count as missing.
        for (String key : apnKeys) {
            EditTextPreference etp = (EditTextPreference) findPreference(key);
            String temp = (etp.getSummary() != null) ? etp.getSummary().toString() : null;
            // toString drops the colour span, so the marked summary compares equal to the plain
            // "required" string.
            if (TextUtils.isEmpty(temp) ||
                    temp.equals(getString(R.string.apn_value_required))) {
                if (showError) {
                    pendingDialog = 1001;
                    showDialog(pendingDialog);
                }
                return false;
            }
        }
        return true;
    }

    /**
     * This copies every field of the category into the entry, with text fields read from their
     * summaries and the password from its text. "not set" becomes 0 for integer fields and "" for
     * text fields.
     */
    private void fillValues(ApnPrefsManager.ApnEntry apnEntry) {
        // Only the fields in the "apn_settings" category are copied; the action button is outside
        // it.
        PreferenceGroup pGroup = (PreferenceGroup) findPreference("apn_settings");
        int count = pGroup.getPreferenceCount();
        for (int i = 0; i < count; i++) {
            Preference p = pGroup.getPreference(i);
            if (p instanceof ListPreference) {
                apnEntry.put(p.getKey(), ((ListPreference) p).getValue());
            } else if (p instanceof EditTextIntegerPreference) {
                // The shown summary is parsed back, so "not set" gives 0 and "1500" gives 1500.
                String temp = p.getSummary().toString();
                int value = temp.equals(getString(R.string.apn_value_not_set)) ? 0 :
                        Integer.parseInt(p.getSummary().toString());
                apnEntry.put(p.getKey(), value);
            } else if (p.getKey().equals("apn_key_password")) {
                // The password never appears in its summary, so its text is read; a null text is
                // stored as "".
                String text = ((EditTextPreference) p).getText();
                apnEntry.put(p.getKey(), text == null ? "" : text);
            } else if (p instanceof EditTextPreference) {
                String temp = p.getSummary().toString();
                apnEntry.put(p.getKey(),
                        temp.equals(getString(R.string.apn_value_not_set)) ? "" : p.getSummary().toString());
            } else if (p instanceof MultiSelectListPreference) {
                MultiSelectListPreference mlp = (MultiSelectListPreference) p;
                Set<String> set = mlp.getValues();
                // A selection of only "0" is stored as 0; anything else becomes a bit mask, for
                // example {"1","3"} gives 5.
                if (set.size() == 1 && set.contains("0")) {
                    // A single "0" stands for all bearers and is stored as 0
                    apnEntry.put(p.getKey(), 0);
                } else {
                    apnEntry.put(p.getKey(), bearerSetToMask(mlp));
                }
            } else if (p instanceof SwitchPreference) {
                apnEntry.put(p.getKey(), ((SwitchPreference) p).isChecked());
            }
        }
    }

    private Set<String> bearerMaskToSet(int mask) {
        Set<String> set = new HashSet<String>();
        // A mask of 0 maps back to the single "0" value that means all bearers.
        if (mask == 0) {
            set.add("0");
        } else {
            // Bits are numbered from 1 at the lowest bit; for example mask 5 (binary 101) gives
            // {"1","3"}.
            int bit = 1;
            while (mask != 0) {
                if ((mask & 1) == 1) {
                    set.add("" + bit);
                }
                mask = mask >> 1;
                bit++;
            }
        }
        return set;
    }

    private String bearerLabels(MultiSelectListPreference p, Set<String> list) {
        boolean first = true;
        StringBuilder sb = new StringBuilder();
        // The label array is indexed by the preference's position for each value, so it must list
        // labels in the same order as the preference's entry values.
        String[] bearerLabels = getResources().getStringArray(R.array.apn_bearer_labels);
        int bearerIdx;
        for (String bearer : list) {
            // A value the preference does not know gives index -1, and the exception below skips
            // it; labels follow the set's iteration order.
            bearerIdx = p.findIndexOfValue(bearer);
            try {
                if (first) {
                    sb.append(bearerLabels[bearerIdx]);
                    first = false;
                } else {
                    sb.append(", " + bearerLabels[bearerIdx]);
                }
            } catch (ArrayIndexOutOfBoundsException e) {
                // Unknown bearer values are skipped
            }
        }
        // null rather than "" signals that no value had a label, which onPreferenceChange uses to
        // reject the selection.
        return sb.toString().isEmpty() ? null : sb.toString();
    }

    private int bearerSetToMask(MultiSelectListPreference lp) {
        int bitmask = 0;
        for (String bearer : lp.getValues()) {
            // Any "0" in the set means all bearers and overrides the other values, so the mask is
            // 0.
            if (Integer.parseInt(bearer) == 0) {
                return 0;
            }
            bitmask |= bearerBit(Integer.parseInt(bearer));
        }
        return bitmask;
    }

    private int bearerBit(int p) {
        // Bearer n sets bit n-1, for example 3 gives 4; values below 1 add no bit.
        return (p >= 1) ? (1 << (p - 1)) : 0;
    }

    private void sendBroadcast(String action) {
        // The intent carries only an action and is sent through the activity, where
        // ApnListFragment's receiver picks it up.
        Intent i = new Intent();
        i.setAction(action);
        getActivity().sendBroadcast(i);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (pendingDialog) {
            case 1001: // required fields missing
                dialog.dismiss();
                pendingDialog = -1;
                // The positive button on this dialog discards: the list is told to refresh, the
                // edits are dropped and the screen closes; the negative button returns to the
                // form.
                if (which == AlertDialog.BUTTON_POSITIVE) {
                    sendBroadcast("com.lorvadex.android.intent.ACTION_APN_LIST_REFRESH");
                    dirty = false;
                    getActivity().onBackPressed();
                }
                break;
            case 1002: // confirm save
                dialog.dismiss();
                pendingDialog = -1;
                // Either answer leaves the screen: the positive one saves first, the negative one
                // discards.
                if (which == AlertDialog.BUTTON_POSITIVE) {
                    saveApn();
                    dirty = false;
                    getActivity().onBackPressed();
                } else {
                    // Clearing dirty means a later onResume loads the stored values again.
                    dirty = false;
                    getActivity().onBackPressed();
                }
                break;
            case 1003: // confirm delete
                dialog.dismiss();
                pendingDialog = -1;
                // Cancelling the delete keeps the form open with nothing changed.
                if (which == AlertDialog.BUTTON_POSITIVE) {
                    deleteApn();
                    getActivity().onBackPressed();
                }
                break;
            default:
                // With no known pending dialog, the click is ignored and the dialog is left as it
                // is.
                return;
        }
        dialog.dismiss();
        pendingDialog = -1;
    }

    @Override
    public Dialog createDialog(int id) {
        int msgId;
        int titleId;
        int posBtnId = -1;
        // Discard is the negative button unless a case below replaces it; the save dialog keeps
        // it, so declining to save discards.
        int negativeBtnId = R.string.apn_entry_action_discard;
        boolean goodId = false;
        AlertDialog.Builder builder =
                new AlertDialog.Builder(getActivity());
        switch (id) {
            case 1001:
                titleId = R.string.apn_dialog_discard_title;
                msgId = R.string.apn_dialog_discard_message;
                posBtnId = R.string.apn_entry_action_discard;
                negativeBtnId = R.string.apn_entry_action_cancel;
                goodId = true;
                break;
            case 1002:
                // The save message depends on whether the form is for a new APN or an existing
                // one.
                msgId = (apnUid == -1L) ?
                        R.string.apn_dialog_save_message_new :
                        R.string.apn_dialog_save_message_edit;
                posBtnId = R.string.apn_entry_action_save;
                titleId = R.string.apn_dialog_save_title;
                goodId = true;
                break;
            case 1003:
                titleId = R.string.apn_dialog_delete_title;
                msgId = R.string.apn_dialog_delete_message;
                posBtnId = R.string.apn_entry_action_delete;
                negativeBtnId = R.string.apn_entry_action_cancel;
                goodId = true;
                break;
            default:
                msgId = -1;
                titleId = -1;
                break;
        }
        // Both buttons report back to onClick, which tells the dialogs apart by pendingDialog.
        if (goodId) {
            return builder
                    .setCancelable(true)
                    .setIcon(R.drawable.ic_warning_black)
                    .setTitle(titleId)
                    .setMessage(msgId)
                    .setPositiveButton(posBtnId, this)
                    .setNegativeButton(negativeBtnId, this)
                    .create();
        }
        // An unknown id gives no dialog.
        return null;
    }

    private void setRequiredError(EditTextPreference p, CharSequence text) {
        CharSequence sequence = text.subSequence(0, text.length());
        SpannableString spannableString = new SpannableString(sequence);
        // The colour span covers the whole message, marking the field as required.
        spannableString.setSpan(
                new ForegroundColorSpan(getResources().getColor(R.color.colorRequiredFieldText)),
                0,
                spannableString.length(), 0);
        p.setSummary(spannableString);
    }

    private void setValueText(EditTextPreference p, String value) {
        // Required fields hold their value as a plain string summary, which replaces the coloured
        // "required" message.
        CharSequence sequence = value.subSequence(0, value.length());
        p.setSummary(sequence.toString());
    }

    @Override
    public boolean onPreferenceClick(Preference p) {
        // Only the action button has this listener, so the check guards against other preferences.
        if (p.equals(findPreference("apn_key_button_entry"))) {
            // Once a uid exists the button deletes after confirmation; before that it saves
            // through promptSave.
            if (apnUid != -1L) {
                pendingDialog = 1003;
                showDialog(pendingDialog);
            } else {
                promptSave();
            }
        }
        // The click is reported as handled.
        return true;
    }
}
