package com.lorvadex.android.sharing.outgoing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the platform's outgoing sharing dialog (package com.lorvadex.android.sharing),
 * where the user picks the space that the shared items move to. It records the intents that it
 * was started with and answers "done" (result 102) once a space is picked.
 */
public class OutgoingDialog extends Activity {
    public static final String ACTION = "com.lorvadex.android.settings.outgoing.CMP_SHARING_OUTGOING_ACTIVITY";
    public static final int RESULT_DONE = 102;
    /** What the dialog was given, in order. */
    public static final List<Intent> RECEIVED = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RECEIVED.add(getIntent());
    }

    /** The user picked a space: the items go there. */
    public void done() {
        setResult(RESULT_DONE);
        finish();
    }

    /**
     * Runs the dialog that the caller started for a result, as the system would: the dialog opens
     * with the caller's intent, the user picks a space, and the result goes back to the caller.
     * Returns the intent that the dialog got, or null when the caller started none.
     */
    public static Intent answer(Activity caller) {
        ShadowActivity.IntentForResult request = shadowOf(caller).getNextStartedActivityForResult();
        if (request == null) {
            return null;
        }
        OutgoingDialog dialog = Robolectric.buildActivity(OutgoingDialog.class, request.intent).setup().get();
        dialog.done();
        shadowOf(caller).receiveResult(request.intent, shadowOf(dialog).getResultCode(),
                shadowOf(dialog).getResultIntent());
        return dialog.getIntent();
    }
}
