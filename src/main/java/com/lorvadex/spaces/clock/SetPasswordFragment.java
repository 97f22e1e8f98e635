/*
 * Runs a four-digit PIN keypad with up to three steps: checking the stored code (step 0), choosing
 * a code (step 1) and entering it again (step 2). Each key press appends a digit, and the fourth
 * digit queues a delayed handler message whose checkPin routes by step and by whether a first code
 * is held. A confirmed code is saved to the clock preferences under saved_password. Then either
 * CreateSpaceFragment replaces this page or, when the only_set_password argument is set, the
 * activity finishes. The fields step, firstCode and enteredCode hold the state shared across these
 * callbacks.
 */
package com.lorvadex.spaces.clock;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvadex.spaces.R;

public class SetPasswordFragment extends Fragment implements View.OnClickListener, TextView.OnEditorActionListener {

    private static final String TAG = SetPasswordFragment.class.getSimpleName();

    /**
     * Current step: 0 checks the stored code, 1 chooses a code, 2 enters it again; showStep is the
     * only place that sets it.
     */
    private int step;
    /**
     * Holds the code accepted in step 1 and stays empty until then, which is how checkPin tells a
     * first entry from a confirmation.
     */
    private String firstCode = "";
    private String enteredCode = "";
    private ImageView[] pinViews = new ImageView[4];
    private SharedPreferences prefs;
    private boolean onlySetPassword = false;

    private TextView promptText;
    private Button cancelButton;

    /**
     * Every message runs checkPin; appendDigit posts what 0 after 250 ms, so the fourth filled
     * square shows before the entry is judged and cleared.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            checkPin();
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.hidden_clock_set_password, container, false);
        prefs = ClockPreferences.getPreferences(getActivity());
        promptText = layout.findViewById(R.id.auth_code_prompt);
        cancelButton = layout.findViewById(R.id.cancel);

        layout.findViewById(R.id.key_0).setOnClickListener(this);
        layout.findViewById(R.id.key_1).setOnClickListener(this);
        layout.findViewById(R.id.key_2).setOnClickListener(this);
        layout.findViewById(R.id.key_3).setOnClickListener(this);
        layout.findViewById(R.id.key_4).setOnClickListener(this);
        layout.findViewById(R.id.key_5).setOnClickListener(this);
        layout.findViewById(R.id.key_6).setOnClickListener(this);
        layout.findViewById(R.id.key_7).setOnClickListener(this);
        layout.findViewById(R.id.key_8).setOnClickListener(this);
        layout.findViewById(R.id.key_9).setOnClickListener(this);
        layout.findViewById(R.id.cancel).setOnClickListener(this);
        layout.findViewById(R.id.clear).setOnClickListener(this);

        // Finds pin_entry_0 to pin_entry_3 by name at runtime; the count 4 must match the array
        // size and the code length limit.
        for (int i = 0; i < 4; i++) {
            pinViews[i] = layout.findViewById(getResources().getIdentifier("pin_entry_" + i, "id", getContext().getPackageName()));
        }

        if (getArguments() != null) {
            onlySetPassword = getArguments().getBoolean("only_set_password", false);
        }

        // When only_set_password is true in the arguments, setup starts by checking the saved
        // code; otherwise it starts at choosing one.
        if (onlySetPassword) {
            showStep(0);
        } else {
            showStep(1);
        }

        return layout;
    }

    @Override
    public void onDestroy() {
        // A check still queued for an entry is dropped with the page, which has no context to show it.
        handler.removeMessages(0);
        super.onDestroy();
    }

    private void showStep(int step) {
        promptText.setText("");

        switch (step) {
            case 0:
                this.step = 0;
                setPromptRes(R.string.toolbar_title_confirm);
                cancelButton.setVisibility(View.INVISIBLE);
                break;
            case 1:
                this.step = 1;
                setPromptRes(R.string.choose_auth_code);
                cancelButton.setVisibility(View.INVISIBLE);
                break;
            case 2:
                this.step = 2;
                setPromptRes(R.string.reenter_auth_code);
                // Cancel is visible only while entering the code again, where it drops the first
                // code and returns to step 1.
                cancelButton.setVisibility(View.VISIBLE);
                break;
        }
    }

    @Override
    public void onClick(View view) {
        view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        switch (view.getId()) {
            case R.id.key_0:
            case R.id.key_1:
            case R.id.key_2:
            case R.id.key_3:
            case R.id.key_4:
            case R.id.key_5:
            case R.id.key_6:
            case R.id.key_7:
            case R.id.key_8:
            case R.id.key_9:
                appendDigit(view);
                break;
            case R.id.cancel:
                cancelEntry();
                break;
            case R.id.clear:
                clearEntry();
                break;
        }
    }

    private void appendDigit(View view) {
        // Digits after the fourth are ignored, so a full entry queues only one check.
        if (enteredCode.length() < 4) {
            // The key's own label supplies the digit, so each key's text must be exactly one
            // digit.
            enteredCode += ((TextView) view).getText();
            refreshPinViews();
            if (enteredCode.length() == 4) {
                handler.sendEmptyMessageDelayed(0, 250);
            }
        }
    }

    private void refreshPinViews() {
        for (int i = 0; i < 4; i++) {
            if (i < enteredCode.length()) {
                pinViews[i].setBackgroundResource(R.drawable.pin_square_full);
            } else {
                pinViews[i].setBackgroundResource(R.drawable.pin_square_empty);
            }
        }
    }

    private void cancelEntry() {
        resetToFirstStep();
    }

    private void clearEntry() {
        resetEntry();
    }

    private void checkPin() {
        // Example: in step 1 with an empty firstCode, the entry is stored and the page moves to
        // step 2; in step 2 the next entry is compared with it; step 0 ignores firstCode.
        if (step == 0) {
            verifyStoredPin();
        } else if (TextUtils.isEmpty(firstCode)) {
            storeFirstCode();
        } else {
            confirmCode();
        }
    }

    private void verifyStoredPin() {
        String pin = prefs.getString("saved_password", "");
        if (pin.equals(enteredCode)) {
            // On success firstCode is still empty, so the next full entry goes through
            // storeFirstCode.
            showStep(1);
        } else {
            showError(getString(R.string.nomatch_auth_codes_error));
        }
        resetEntry();
    }

    private void storeFirstCode() {
        // Checks normally fire only at four digits, but a clear during the 250 ms delay empties
        // the entry first and lands here.
        if (enteredCode.length() != 4) {
            showError(getString(R.string.minimum_auth_length_error, 4));
        } else {
            firstCode = enteredCode;
            showStep(2);
            setPromptRes(R.string.reenter_auth_code);
        }
        resetEntry();
    }

    private void confirmCode() {
        if (!enteredCode.equals(firstCode)) {
            // The reset runs before showError because showStep rewrites the prompt; in the other
            // order the mismatch message would be replaced.
            resetToFirstStep();
            showError(getString(R.string.nomatch_auth_codes_error));
        } else {
            finishSetup(firstCode);
            resetEntry();
        }
    }

    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        // Only the Done action is forwarded, treating the text view as a pressed key; true is
        // returned for every action, so none reaches the default handling.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            onClick(textView);
        }
        return true;
    }

    private void setPromptRes(int res) {
        promptText.setText(res);
        promptText.setTextColor(ContextCompat.getColor(getContext(), R.color.black));
    }

    private void showError(String message) {
        promptText.setText(message);
        promptText.setVisibility(View.VISIBLE);
        promptText.setTextColor(ContextCompat.getColor(getContext(), R.color.error_red));
    }

    private void finishSetup(String pin) {
        savePassword(pin);
        // Both codes are cleared before navigating, so none of this entry stays in the fragment.
        firstCode = enteredCode = "";
        if (!onlySetPassword) {
            showCreateSpace();
        } else {
            getActivity().finish();
        }
    }

    private void resetToFirstStep() {
        firstCode = "";
        resetEntry();
        showStep(1);
    }

    private void showCreateSpace() {
        Fragment fragment = new CreateSpaceFragment();
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        // The page goes on the back stack, so Back from the create page returns to this keypad.
        fragmentManager.beginTransaction()
                .setCustomAnimations(R.anim.slide_in_from_right, R.anim.slide_out_to_left, R.anim.slide_in_from_left, R.anim.slide_out_to_right)
                .replace(R.id.container, fragment)
                .addToBackStack(null)
                .commit();
    }

    private void savePassword(String password) {
        // apply writes in the background, so the value can be read from memory at once but may not
        // be on disk yet when the activity finishes.
        prefs.edit()
                .putString("saved_password", password)
                .apply();
    }

    private void resetEntry() {
        enteredCode = "";
        refreshPinViews();
    }

}
