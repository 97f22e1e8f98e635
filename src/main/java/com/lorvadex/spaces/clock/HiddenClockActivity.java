package com.lorvadex.spaces.clock;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;

import com.lorvadex.spaces.R;

/**
 * The widget's configuration activity: hosts the flow IntroFragment, SetPasswordFragment,
 * CreateSpaceFragment in R.id.container. Started with the boolean extra "only_set_password", it
 * opens the PIN pad in that mode.
 */
public class HiddenClockActivity extends ClockHostActivity implements ClockHostActivity.HiddenClockListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hidden_clock_activity);
        if (savedInstanceState == null) {
            Fragment fragment = getIntent().getBooleanExtra("only_set_password", false)
                    ? new SetPasswordFragment() : new IntroFragment();
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().add(R.id.container, fragment).commit();
        }
    }

    /** Replaces the cancelled result that IntroFragment set for the widget. */
    @Override
    public void onCreateSpaceStarted(boolean configured, boolean finish) {
        if (configured) {
            setResult(RESULT_OK, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, getIntent()
                    .getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)));
        }
        if (finish) {
            finish();
        }
    }
}

/**
 * Declares HiddenClockActivity.HiddenClockListener, which the fragments cast their host to: the
 * activity inherits it, since a class cannot implement an interface nested in itself.
 */
abstract class ClockHostActivity extends AppCompatActivity {

    public interface HiddenClockListener {
        void onCreateSpaceStarted(boolean configured, boolean finish);
    }
}
