package com.lorvadex.android.spaceapplibrary.spacecreation.progress;

import android.arch.lifecycle.LiveData;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;

import com.lorvadex.android.spaceapplibrary.SpaceAppLibrary;
import com.lorvadex.android.spaceapplibrary.spacecreation.SpaceCreationService;
import com.lorvadex.android.spaceapplibrary.spacecreation.room.SpaceCreationDatabase;
import com.lorvadex.android.spaceapplibrary.spacecreation.room.SpaceCreationProgress;
import com.lorvadex.android.ssm.SpaceInfo;
import com.lorvadex.android.ssm.UserHandleUtils;

/**
 * Watches the platform for the space of a creation row, on its own thread, and records the outcome
 * in the row: completed once the space exists, is no longer partial and is ready; failed when the
 * space is gone, or not ready within 3 minutes (the timeout of SpaceHelper's alarm). Once the row
 * shows the outcome, the service is told to finish its progress tracking (message 2).
 */
public class ProgressHelper {
    static final long CHECK_MS = 1000;
    private static final long TIMEOUT_MS = 3 * 60 * 1000;

    private final SpaceCreationService service;
    private final LiveData<SpaceCreationProgress> progressData;
    private final HandlerThread thread = new HandlerThread("ProgressHelper");
    private Handler handler;
    private long deadline;

    private final Runnable check = new Runnable() {
        @Override
        public void run() {
            SpaceCreationProgress row = progressData.getValue();
            if (row != null && row.getStatus() != SpaceCreationProgress.Status.CREATING) {
                service.getHandler().sendEmptyMessage(2);
                thread.quitSafely();
                return;
            }
            if (row != null) {
                SpaceInfo info = row.getSpaceId() == -100 ? null : SpaceAppLibrary.getSpaceManager(service)
                        .getSpaceInfo(UserHandleUtils.getUserHandle(row.getSpaceId()));
                if (info != null && !info.partial && info.isReady()) {
                    record(row, SpaceCreationProgress.Status.COMPLETED);
                } else if (info == null || SystemClock.uptimeMillis() > deadline) {
                    record(row, SpaceCreationProgress.Status.FAILED);
                }
            }
            handler.postDelayed(this, CHECK_MS);
        }
    };

    public ProgressHelper(SpaceCreationService service, LiveData<SpaceCreationProgress> progressData) {
        this.service = service;
        this.progressData = progressData;
    }

    public void start() {
        deadline = SystemClock.uptimeMillis() + TIMEOUT_MS;
        thread.start();
        handler = new Handler(thread.getLooper());
        handler.post(check);
    }

    private void record(SpaceCreationProgress row, SpaceCreationProgress.Status status) {
        SpaceCreationDatabase.getInstance(service).creationDao().updateStatus(row.getId(), status.ordinal(),
                status == SpaceCreationProgress.Status.FAILED ? -1 : 0);
    }
}
