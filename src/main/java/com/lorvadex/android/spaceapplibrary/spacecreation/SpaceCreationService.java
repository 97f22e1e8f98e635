/*
 * Runs space creation as a started foreground service. Each start intent is queued onto a private
 * HandlerThread, where handleStartIntent loads the recorded progress row from the Room database as
 * LiveData and observes it. The first non-null value starts a ProgressHelper and a
 * ProgressNotifier. The notifier's Listener callbacks write progress and the loading-complete
 * state back to the database, which feeds the observer and refreshes the foreground notification
 * (id 5948). Loading completion posts message 4, which leaves the foreground, stops the service
 * and posts a separate ready or failure notification (id 5949).
 */
package com.lorvadex.android.spaceapplibrary.spacecreation;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.arch.lifecycle.LifecycleService;
import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.Observer;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.UserHandle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.lorvadex.android.spaceapplibrary.R;
import com.lorvadex.android.spaceapplibrary.SpaceAppLibrary;
import com.lorvadex.android.spaceapplibrary.spacecreation.progress.ProgressHelper;
import com.lorvadex.android.spaceapplibrary.spacecreation.room.SpaceCreationDatabase;
import com.lorvadex.android.spaceapplibrary.spacecreation.room.SpaceCreationProgress;
import com.lorvadex.android.ssm.SpaceInfo;
import com.lorvadex.android.ssm.SpaceManager;
import com.lorvadex.android.ssm.UserHandleUtils;

/**
 * Implements ProgressController.Listener so that the ProgressNotifier it creates can report
 * progress changes and loading completion back to this service.
 */
public class SpaceCreationService extends LifecycleService implements ProgressController.Listener {
    private static final String TAG = SpaceCreationService.class.getSimpleName();

    /**
     * Both are set once in onCreate on the main thread, then read from the handler thread and from
     * listener callbacks; volatile makes the assignment visible there.
     */
    private volatile Looper looper;
    private volatile ServiceHandler handler;

    private ProgressHelper progressHelper;
    /**
     * Created only when the first non-null progress value reaches the observer in
     * handleStartIntent.
     */
    private ProgressController progressController;
    private NotificationManager notificationManager;
    /**
     * Built once and kept, so each progress notification edits the same builder's title, text and
     * bar.
     */
    private NotificationCompat.Builder foregroundBuilder;
    private SpaceCreationDatabase database;

    /**
     * LiveData row for the current start request, shared by the notification, listener and stop
     * paths, which all read its current value.
     */
    private LiveData<SpaceCreationProgress> progressData;

    //True if the service did all of the initial setup
    private boolean initialized = false;

    //True once a failure has been posted; no further progress notifications are posted then
    private boolean completionNotified = false;

    //True once the service went to the foreground with its progress notification
    private boolean foregroundStarted = false;

    /**
     * Runs on the HandlerThread from onCreate. Message code 0 carries a start intent, 2 finishes
     * progress tracking and 4 stops the service; any other code is ignored.
     */
    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    handleStartIntent((Intent) msg.obj);
                    break;

                case 2:
                    finishProgressTracking();
                    break;

                // Stopping foreground with true removes the progress notification (5948). The
                // ready or failure notification then goes out under a separate id (5949), so it
                // stays after the service stops.
                case 4:
                    Log.d(TAG, "Stopping service");
                    stopForeground(true);
                    stopSelf();
                    // stopSelf returns before the service is destroyed, so this still runs on the
                    // handler thread after it.
                    showReadyNotification();
                    break;
            }
        }
    }

    /**
     * Posts nothing unless the recorded space has failed, or exists and is complete and ready. A
     * failure is posted as the ready notification is, with the failed status as its title.
     */
    private void showReadyNotification() {
        // A start request without progress data stops the service with nothing to post
        if (progressData == null) {
            return;
        }

        final SpaceManager spaceManager = SpaceAppLibrary.getSpaceManager(this);

        // Reads the cached LiveData value instead of querying the database again.
        int spaceId = progressData.getValue().getSpaceId();
        //-100 marks a space that was never recorded
        if (spaceId == -100) {
            Log.d(TAG, "Space wasn't recorded or is unknown, aborting");
            return;
        }

        boolean failed = progressData.getValue().isFailed();
        UserHandle userHandle = UserHandleUtils.getUserHandle(spaceId);
        SpaceInfo spaceInfo = spaceManager.getSpaceInfo(userHandle);
        if (!failed && (spaceManager.getSpaceInfo(userHandle) == null
                || spaceInfo.partial
                || !spaceInfo.isReady())) {
            Log.d(TAG, "Not posting ready notification for incomplete space");
            return;
        }

        PendingIntent pendingIntent = createContentIntent();

        // Falls back to the library logo when the space has no icon of its own.
        Bitmap bitmap = spaceManager.getSpaceIcon(UserHandleUtils.getUserHandle(spaceId));
        if (bitmap == null){
            bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_blue_spaces_logo);
        }

        // Uses the same channel id that createNotificationChannel registers; autoCancel lets a tap
        // dismiss the notification.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "creation_channel")
                .setSmallIcon(R.drawable.ic_blue_spaces_logo)
                .setColor(getResources().getColor(R.color.spaces_blue))
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setLargeIcon(bitmap)
                .setOngoing(false)
                .setContentTitle(getString(failed ? R.string.space_creation_status_failed
                        : R.string.notification_space_completed_title))
                .setContentText(getString(R.string.notification_space_completed_message));

        notificationManager.notify(5949, builder.build());
    }

    private PendingIntent createContentIntent() {
        // Opens this app's launcher activity; if the app has none, an ACTION_MAIN intent limited
        // to this package is used instead.
        Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (intent == null) {
            intent = new Intent(Intent.ACTION_MAIN);
            intent.setPackage(getPackageName());
        }

        // Request code 0 and no flags, so the ready and progress notifications get matching
        // PendingIntents for the same intent.
        return PendingIntent.getActivity(this, 0, intent, 0);
    }

    /**
     * Handles message 2: it pushes the bar to 100 only when the row is marked complete, then stops
     * the controller either way.
     */
    private void finishProgressTracking() {
        if (progressData.getValue().isComplete()) {
            progressController.setProgress(100);
        }

        progressController.stop();
    }

    /**
     * The body runs once per service instance. notificationManager must already be set by
     * onCreate, because the channel is created here.
     */
    private void ensureInitialized(){
        if (initialized == false) {
            createNotificationChannel();
            initialized = true;

            // Process-wide Room instance; see SpaceCreationDatabase.getInstance.
            database = SpaceCreationDatabase.getInstance(this);
        }
    }

    public void createNotificationChannel() {
        // Notification channels exist only from Android O on; earlier versions post without one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelName = getString(R.string.notification_channel_space_creation);
            NotificationChannel channel = new NotificationChannel("creation_channel", channelName, NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription("");
            // No sound, so every notification on this channel stays silent, including the frequent
            // progress updates.
            channel.setSound(null, null);
            notificationManager.createNotificationChannel(channel);
        }

    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Start requests are handled here off the main thread, one at a time in arrival order.
        HandlerThread thread = new HandlerThread("SpaceCreationService");
        thread.start();

        looper = thread.getLooper();
        handler = new ServiceHandler(looper);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Override
    public void onDestroy() {
        // Ends the handler thread; messages still queued on it are dropped.
        looper.quit();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The super call lets LifecycleService move its lifecycle to started; the progress
        // observer is tied to that lifecycle.
        super.onStartCommand(intent, flags, startId);
        Message msg = handler.obtainMessage(0);
        msg.arg1 = startId;
        msg.obj = intent;
        handler.sendMessage(msg);
        // After a kill, the system may restart the service with a null intent, which
        // handleStartIntent drops.
        return Service.START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding isn't offered, so null is returned; the super call only keeps LifecycleService's
        // own event dispatch.
        super.onBind(intent);
        return null;
    }


    /**
     * Handles message 0 on the handler thread. It validates the extras, turns away new creation
     * requests once set up, loads the progress row and registers the observer that drives the
     * foreground notification.
     */
    protected void handleStartIntent(Intent intent) {
        Log.d(TAG, "onHandleStart - received intent");

        if (intent == null) {
            Log.d(TAG, "null intent provided, redelivered. Abort");
            return;
        }

        // Both extras default to -1, which the checks below treat as missing.
        final int requestType = intent.getIntExtra("request_type", -1);
        final long progressId = intent.getLongExtra("id", -1);

        if (requestType == -1) {
            Log.d(TAG, "Request type not provided, aborting.");
            return;
        }

        // This runs before ensureInitialized, so the first request always passes. Later requests
        // of type 1 or 2 are refused; other types continue.
        if (initialized == true && (
                requestType == 1
                || requestType == 2)) {

            Log.d(TAG, "Space is currently being made, not starting a new space.");
            return;
        }

        if (progressId == -1){
            Log.d(TAG, "No id given. Aborting.");
            return;
        }

        ensureInitialized();

        // A null result means no row exists for this id, so message 4 stops the service with
        // nothing posted.
        progressData = database.creationDao().getProgress(progressId);
        if (progressData == null) {
            Log.d(TAG, "No registered space progress to initialize. Aborting.");

            handler.sendEmptyMessage(4);
            return;
        }

        progressHelper = new ProgressHelper(this, progressData);
        // The observer is bound to this service's lifecycle, so it stops receiving values when the
        // service is destroyed.
        progressData.observe(this, new Observer<SpaceCreationProgress>() {
            @Override
            public void onChanged(SpaceCreationProgress progress) {
                if (progress != null) {
                    // Only the first value starts the helper, the notifier and the foreground
                    // state; later values only update the notification.
                    if (!foregroundStarted) {
                        foregroundStarted = true;
                        progressHelper.start();
                        // Seeded with the stored progress value, with this service as its
                        // Listener.
                        progressController = new ProgressNotifier(progressData.getValue().getProgress(), SpaceCreationService.this);
                        progressController.start();
                        // Id 5948 is the notification that later progress updates replace and that
                        // stopForeground(true) removes.
                        startForeground(5948, buildProgressNotification(progress));
                    }

                    // Once onLoadingComplete has written STATE_LOADING_COMPLETE, further changes
                    // leave the notifier and the progress notification alone.
                    if (progress.getState() != SpaceCreationProgress.STATE_LOADING_COMPLETE) {
                        if (progress.isCancelled()) {
                            progressController.showCompleted();
                        } else {
                            progressController.showInProgress();
                        }

                        postNotificationUpdate(progress);
                    }
                }
            }
        });
    }

    /**
     * Example: progress 42, neither cancelled nor failed, gives a determinate bar at 42 of 100 and
     * the service text followed by 42%. A cancelled or failed row gets an indeterminate bar and
     * empty text.
     */
    private Notification buildProgressNotification(SpaceCreationProgress progress) {
        PendingIntent pendingIntent = createContentIntent();

        boolean indeterminate = progress.isCancelled() || progress.isFailed();
        if (foregroundBuilder == null) {
            foregroundBuilder = new NotificationCompat.Builder(this, "creation_channel")
                    .setSmallIcon(R.drawable.ic_blue_spaces_logo)
                    .setColor(getResources().getColor(R.color.spaces_blue))
                    .setContentIntent(pendingIntent)
                    .setOngoing(true);
        }

        foregroundBuilder.setContentTitle(getString(progress.getStatus().getTextResId()))
                         .setProgress(100, progress.getProgress(), indeterminate);

        if (indeterminate) {
            foregroundBuilder.setContentText("");
        } else {
            foregroundBuilder.setContentText(getString(R.string.space_creation_service_text) + progress.getProgress() + "%");
        }

        return foregroundBuilder.build();
    }

    //Builds and posts the progress notification off the handler thread
    private class ProgressNotificationTask extends AsyncTask<Void, Void, Void> {
        private SpaceCreationProgress progress;

        ProgressNotificationTask(SpaceCreationProgress progress) {
            this.progress = progress;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // The state is checked again here because the task runs some time after it was queued.
            if (progress.getState() != SpaceCreationProgress.STATE_LOADING_COMPLETE) {
                Notification notification = buildProgressNotification(progress);
                // A failed row is posted once. Setting the flag stops postNotificationUpdate from
                // queuing more tasks.
                if (progress.isFailed()) {
                    completionNotified = true;
                }

                try {
                    notificationManager.notify(5948, notification);
                } catch (IllegalArgumentException e) {
                    Log.e(TAG, "Duplicate notification exception updating notification", e);
                }
            }

            return null;
        }
    }

    /**
     * Each update starts a new task, until a failure has been posted.
     */
    private void postNotificationUpdate(SpaceCreationProgress progress) {
        if (completionNotified == false) {
            new ProgressNotificationTask(progress).execute();
        }
    }

    @Override
    public void onProgressChanged(int newProgressValue) {
        // Writes the value to the row; the resulting LiveData change reaches the observer, which
        // posts the updated notification.
        database.creationDao().updateProgress(progressData.getValue().getId(), newProgressValue);
    }

    @Override
    public void onLoadingComplete() {
        Log.d(TAG, "Loading complete, telling service to stop");
        // The row is marked complete before message 4 is queued, so later observer calls stop
        // touching the progress notification while the stop runs.
        database.creationDao().updateState(progressData.getValue().getId(), SpaceCreationProgress.STATE_LOADING_COMPLETE);

        Message msg = handler.obtainMessage(4);
        handler.sendMessage(msg);
    }

    /**
     * Exposes the handler so that other code can queue the message codes ServiceHandler handles.
     */
    public Handler getHandler() {
        return handler;
    }
}
