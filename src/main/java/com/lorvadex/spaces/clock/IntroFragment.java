/*
 * Shows the intro page for the hidden clock and, when start is pressed, slides SetPasswordFragment
 * in over it with a back-stack entry so Back returns here. While building its view it also sets
 * the host activity's result to cancelled for the widget id the activity was launched with.
 */
package com.lorvadex.spaces.clock;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.lorvadex.spaces.R;

public class IntroFragment extends Fragment implements View.OnClickListener {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.hidden_clock_intro, container, false);

        Button start = layout.findViewById(R.id.hidden_clock_button_start);
        start.setOnClickListener(this);

        int appWidgetId = getActivity().getIntent().getIntExtra(
                AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID);

        // With RESULT_CANCELED set up front, leaving before setup completes reports a cancelled
        // widget configuration; a missing widget id is passed on as INVALID_APPWIDGET_ID.
        Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        getActivity().setResult(Activity.RESULT_CANCELED, resultValue);

        return layout;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.hidden_clock_button_start:
                showSetPasswordFragment();
                break;
        }
    }

    private void showSetPasswordFragment() {
        // The fragment gets no arguments, so the password page starts at choosing a new code
        // rather than checking a stored one.
        Fragment fragment = new SetPasswordFragment();
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        fragmentManager.beginTransaction()
                .setCustomAnimations(R.anim.slide_in_from_right, R.anim.slide_out_to_left, R.anim.slide_in_from_left, R.anim.slide_out_to_right)
                .replace(R.id.container, fragment)
                .addToBackStack(null)
                .commit();
    }

}
