package com.lorvadex.android.spaceapplibrary;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.UserHandle;
import android.util.Log;

import com.lorvadex.android.spaceapplibrary.progress.SharedPrefsSpaceState;
import com.lorvadex.android.ssm.SpaceInfo;
import com.lorvadex.android.ssm.UserHandleUtils;

/**
 * Fires 3 minutes after SpaceHelper.startProvisioning created a space (the alarm set in
 * finishProvisioning). If the space is still missing or only partially created by then, the
 * creation counts as failed and the stored creation state is cleared, so the progress dialog
 * does not resume it.
 */
public class SpaceTimeoutReceiver extends BroadcastReceiver {

    private static final String TAG = SpaceTimeoutReceiver.class.getSimpleName();

    static final String EXTRA_USER_HANDLE = "com.lorvadex.android.intent.EXTRA_USER_HANDLE";

    @Override
    public void onReceive(Context context, Intent intent) {
        final int userId = intent.getIntExtra(EXTRA_USER_HANDLE, -10000);
        if (userId < 0) {
            return;
        }

        final Context appContext = context.getApplicationContext() != null
                ? context.getApplicationContext() : context;
        // The SpaceManager binds to the service synchronously, so the check runs off the main
        // thread while the broadcast is kept alive. A receiver called directly (not through a
        // broadcast) has no pending result.
        final PendingResult result = goAsync();
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    handleTimeout(appContext, userId);
                } finally {
                    if (result != null) {
                        result.finish();
                    }
                }
            }
        });
    }

    /**
     * @return true if the space with this user id timed out (missing or still partial)
     */
    static boolean handleTimeout(Context context, int userId) {
        UserHandle handle = UserHandleUtils.getUserHandle(userId);
        SpaceInfo info = SpaceAppLibrary.getSpaceManager(context).getSpaceInfo(handle);
        if (info != null && !info.partial) {
            return false;
        }

        Log.w(TAG, "Space " + userId + " was not ready 3 minutes after provisioning");
        SharedPrefsSpaceState state = new SharedPrefsSpaceState(context);
        if (state.getUserId() == userId) {
            state.setCreating(false);
        }
        return true;
    }
}
