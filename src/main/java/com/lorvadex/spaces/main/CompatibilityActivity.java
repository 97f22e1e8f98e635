/*
 * Gates entry to MainActivity on a compatibility check. onCreate builds a full-screen, untitled
 * window and gets the manager. Every onResume reruns the check and either forwards to MainActivity
 * or shows the manager's error dialog, whose cancellation closes this activity.
 */
package com.lorvadex.spaces.main;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.lorvadex.android.spaceapplibrary.CompatibilityManager;
import com.lorvadex.android.spaceapplibrary.dialogs.BaseErrorDialog;
import com.lorvadex.spaces.R;
import com.lorvadex.spaces.SpacesFactory;

public class CompatibilityActivity extends android.support.v7.app.AppCompatActivity {

    /**
     * Set in onCreate, so it exists before onResume first uses it.
     */
    private CompatibilityManager spaceApp;
    BaseErrorDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is set, so this call precedes
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        setContentView(R.layout.activity_compatibility);

        spaceApp = SpacesFactory.getCompatibilityManager(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, not only on creation, so the result is refreshed each time the
        // screen returns to the foreground.
        spaceApp.checkCompatibility(this);

        if(spaceApp.isCompatible()){
            // continue to main activity
            startActivity(new Intent(this, MainActivity.class));
            // Finishing removes this screen from the task, so backing out of MainActivity does not
            // land here again.
            finish();
        }
        else if (dialog == null || !dialog.isShowing())
        {
            // open dialog, unless the one of an earlier resume is still shown (dismissing it finishes this activity)
            dialog = spaceApp.createErrorDialog(this);

            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // compatibility check is cancelled, so we close this activity
                    CompatibilityActivity.this.finish();
                }
            });

            dialog.show();
        }
    }
}
