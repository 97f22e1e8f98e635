/*
 * Looks up one space by user handle on AsyncTask's thread pool and passes it to the callback on
 * the main thread. It does so only when the lookup returns a space that is not restricted. The
 * private constructor means the static start method is the only way to create and run the task. A
 * missing or restricted space produces no callback at all, so the caller never hears of either
 * outcome.
 */
package com.lorvadex.spaces.tasks;

import android.os.AsyncTask;
import android.os.UserHandle;

import com.lorvadex.android.ssm.SpaceInfo;
import com.lorvadex.android.ssm.SpaceManager;
import com.lorvadex.spaces.navigator.NavigatorUtils;

public class FilteredSpaceInfoTask extends AsyncTask<Void, Void, SpaceInfo> {
    private SpaceManager ssmClient;
    private UserHandle userHandle;
    private OnResultCallback callback;

    /**
     * Each call creates a new task, since an AsyncTask instance can be executed only once.
     */
    public static void start(SpaceManager ssmClient, UserHandle userHandle, OnResultCallback callback) {
        new FilteredSpaceInfoTask(ssmClient, userHandle, callback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private FilteredSpaceInfoTask(SpaceManager ssmClient, UserHandle userHandle, OnResultCallback callback) {
        this.ssmClient = ssmClient;
        this.userHandle = userHandle;
        this.callback = callback;
    }

    @Override
    protected SpaceInfo doInBackground(Void... nothing) {
        return loadSpaceInfo();
    }

    protected SpaceInfo loadSpaceInfo() {
        return NavigatorUtils.getSpace(ssmClient, userHandle);
    }

    @Override
    protected void onPostExecute(SpaceInfo spaceInfo) {
        deliverResult(spaceInfo);
    }

    protected void deliverResult(SpaceInfo spaceInfo) {
        // Example: a restricted space found for the handle is dropped here in the same way as a
        // null result.
        if (spaceInfo != null && !spaceInfo.isRestricted()) {
            callback.onResult(spaceInfo);
        }
    }

    public interface OnResultCallback {
        void onResult(SpaceInfo spaceInfo);
    }
}
