package com.lorvadex.spaces.passwordrecovery;

import android.os.Bundle;
import android.support.v7.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorvadex.spaces.R;
import com.lorvadex.spaces.common.ScrollToTopFragment;

/**
 * Shows whether enabling recovery succeeded, then leaves by a back press.
 */
public class PasswordRecoveryResultFragment extends ScrollToTopFragment {
    /**
     * An interface to be implemented in case that a result listener is
     * required to be notified about a change.
     */
    public interface ResultListener {
        /**
         * Called if the enabling was completed.
         *
         * @param success True if enabling was successful.
         *                False if an error has occurred.
         */
        void onResult(boolean success);
    }

    /**
     * Creates an instance of this fragment.
     *
     * @param success True if enabling was successful. False if an error has occurred.
     */
    public static PasswordRecoveryResultFragment newInstance(boolean success) {
        PasswordRecoveryResultFragment fragment =
                new PasswordRecoveryResultFragment();
        Bundle args = new Bundle();
        // Must match the key read below; a missing value is read as failure.
        args.putBoolean("com.lorvadex.android.intent.extra.ENABLE_SUCCESS_CODE", success);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Apply white background theme
        LayoutInflater inflaterWhite = inflater.cloneInContext(new ContextThemeWrapper(getActivity(),
                R.style.WhiteBackgroundTheme));
        return inflaterWhite.inflate(R.layout.fragment_password_recovery_result,
                container, false);
    }

    @Override
    public void onResume() {
        super.onResume();

        boolean success = getArguments().getBoolean(
                "com.lorvadex.android.intent.extra.ENABLE_SUCCESS_CODE", false);
        // Looked up through the activity, so the layout must already be attached to it here.
        TextView summaryText =
                getActivity().findViewById(R.id.password_recovery_result_summary);
        summaryText.setText(success
                        ? R.string.fragment_password_recovery_success_summary
                        : R.string.fragment_password_recovery_failure_summary);
    }

    @Override
    public void onStop() {
        super.onStop();

        // A page that stops while it is still shown (the user leaves the screen) is left by going
        // back. A page that is being removed (Back pops it) is leaving already, and a destroyed
        // activity is not sent a back press.
        if (!getActivity().isDestroyed() && !isRemoving()) {
            getActivity().onBackPressed();
        }
    }
}
