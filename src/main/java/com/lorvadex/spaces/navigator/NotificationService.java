/*
 * Keeps a Navigator notification of space buttons current, and shows or cancels a per-space
 * notification when the session user's space is authorized, removed or switched. Space broadcasts
 * arrive on the main thread in the receiver, which handles the per-space notification directly and
 * turns Navigator events into messages for a background ServiceHandler. That handler is the only
 * caller of updateNotification, so SpaceCache changes and the rebuilding of the RemoteViews layout
 * all happen on the worker thread. Taps on the notification return as start commands. Space
 * switches run through a main-thread handler, and notification-stack switches run through the
 * worker. onCreate must run first, because the worker handler, preferences, tracker and layout are
 * all created there.
 */
package com.lorvadex.spaces.navigator;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.os.UserHandle;
import android.preference.PreferenceManager;
import android.util.SparseArray;
import android.widget.RemoteViews;

import com.lorvadex.android.spaceapplibrary.DeviceInfo;
import com.lorvadex.android.spaceapplibrary.SpaceHelper;
import com.lorvadex.android.spaceapplibrary.progress.SharedPrefsSpaceState;
import com.lorvadex.android.ssm.SpaceInfo;
import com.lorvadex.android.ssm.SpaceManager;
import com.lorvadex.android.ssm.UserHandleUtils;
import com.lorvadex.spaces.R;
import com.lorvadex.spaces.SpacesFactory;
import com.lorvadex.spaces.analytics.AnalyticsReporter;
import com.lorvadex.spaces.main.MainActivity;
import com.lorvadex.spaces.tasks.FilteredSpaceInfoTask;

import java.util.HashMap;
import java.util.Map;

/**
 * Serves to handle navigator notifications in a background worker thread.
 */
public class NotificationService extends Service {
    private static final String TAG = NotificationService.class.getSimpleName();
    /**
     * Computed once when the service is constructed. It gates the Navigator setup in onCreate and
     * the second half of the broadcast receiver.
     */
    private final boolean navigatorEnabled = UserHandleUtils.isCurrentUserOwner();

    private NotificationManager notificationManager;
    private SpaceManager spaceManager;

    /**
     * Chosen in onCreate from the device manufacturer, and used by updateNotification each time it
     * builds the RemoteViews.
     */
    private int layoutId;

    /**
     * Looper of the background HandlerThread. onDestroy quits it to end the thread.
     */
    private Looper workerLooper;
    private ServiceHandler workerHandler;
    private SharedPreferences preferences;
    /**
     * Its user id decides which broadcasts show or cancel the per-space notification, and
     * cancelSpaceNotification clears its creating flag.
     */
    private SharedPrefsSpaceState userSessionState;
    /**
     * Created only when the Navigator is enabled. updateNotification mutates it and reads its
     * entries, always on the worker thread.
     */
    private SpaceCache stateTracker;

    /**
     * Has two independent parts: a user-matched part for the per-space notification, then a
     * Navigator part that runs for every action whatever its user id.
     */
    private BroadcastReceiver spaceEventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || intent.getAction() == null) {
                return;
            }

            // Falls back to -1 when the extra is missing, so such broadcasts match the session
            // state only if its user id is also -1.
            int userId = intent.getIntExtra("com.lorvadex.android.intent.EXTRA_USER_HANDLE", -1);
            if (userId == userSessionState.getUserId()) {
                if (intent.getAction().equals("com.lorvadex.android.intent.ACTION_SPACE_AUTHORIZED")) {
                    showInitializedNotification(userId);
                } else if (intent.getAction().equals("com.lorvadex.android.intent.ACTION_SPACE_REMOVED")
                        || intent.getAction().equals("com.lorvadex.android.intent.ACTION_SPACE_REMOVING")
                        || intent.getAction().equals("com.lorvadex.android.intent.ACTION_SPACE_SWITCHED")) {
                    cancelSpaceNotification(userId);
                }
            }

            // Only this branch reaches the worker, and every action here also passed the per-user
            // block above. For example, ACTION_SPACE_AUTHORIZED both shows the per-space
            // notification and queues a Navigator update.
            if (navigatorEnabled) {
                if (intent.getAction().equals("com.lorvadex.android.intent.ACTION_SPACE_NOTIFICATION_UPDATE")) {
                    // Coalesced: any pending full update is dropped and a new one runs 1500 ms
                    // later, so a burst of these broadcasts produces one redraw.
                    scheduleFullUpdate(1500);
                } else if (intent.getAction().equals("com.lorvadex.android.intent.ACTION_SPACE_INFO_CHANGED")) {
                    // Coalesced with a one-second delay, so only the user id of the last change
                    // within that window is reloaded.
                    scheduleSpaceInfoUpdate(userId);
                } else {
                    // Every other action, including configuration changes, is queued immediately
                    // without coalescing. Actions that updateNotification does not match fall into
                    // its full-refresh branch.
                    queueNotificationUpdate(intent.getAction(), userId);
                }
            }
        }
    };

    @Override
    public void onCreate() {
        // Background priority keeps the RemoteViews and space queries off the main thread's
        // scheduling budget.
        HandlerThread thread = new HandlerThread("NotificationServiceThread", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        workerLooper = thread.getLooper();
        workerHandler = new ServiceHandler(workerLooper);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        spaceManager = SpacesFactory.getSpaceManager(this);
        userSessionState = new SharedPrefsSpaceState(this);

        // These four actions are always registered because they drive the per-space notification
        // even when the Navigator is off.
        IntentFilter intentFilter = new IntentFilter("com.lorvadex.android.intent.ACTION_SPACE_SWITCHED");
        intentFilter.addAction("com.lorvadex.android.intent.ACTION_SPACE_REMOVED");
        intentFilter.addAction("com.lorvadex.android.intent.ACTION_SPACE_REMOVING");
        intentFilter.addAction("com.lorvadex.android.intent.ACTION_SPACE_AUTHORIZED");

        // When the preloaded-navigator feature is present, the Navigator is skipped and only the
        // base actions are registered.
        if (isServiceEnabled()) {
            if (navigatorEnabled) {
                preferences = PreferenceManager.getDefaultSharedPreferences(this);
                stateTracker = new SpaceCache(spaceManager, this);
                if(DeviceInfo.getManufacturer().equals("Xiaomi")) {
                    layoutId = R.layout.xiaomi_notification_spaces_navigator;
                } else {
                    layoutId = R.layout.notification_spaces_navigator;
                }

                intentFilter.addAction("com.lorvadex.android.intent.ACTION_SPACE_CREATED");
                intentFilter.addAction("com.lorvadex.android.intent.ACTION_SPACE_INFO_CHANGED");
                intentFilter.addAction("com.lorvadex.android.intent.ACTION_SPACE_INITIALIZED");
                intentFilter.addAction("com.lorvadex.android.intent.ACTION_SPACE_STOPPED");
                intentFilter.addAction("com.lorvadex.android.intent.action.SPACE_STARTED");
                intentFilter.addAction("com.lorvadex.android.intent.ACTION_SPACE_NOTIFICATION_UPDATE");
                intentFilter.addAction(Intent.ACTION_CONFIGURATION_CHANGED);

                // The Navigator is shown only for user 0, and only if the preference is not
                // switched off (its default is true).
                final boolean shouldUpdateNotification = UserHandleUtils.getCurrentUserId() == 0
                        && preferences.getBoolean("show_navigator_notification", true);
                if (shouldUpdateNotification) {
                    queueNotificationUpdate("com.lorvadex.spaces.FULL_UPDATE", 0);
                } else {
                    // Removes any Navigator notification left for all users when it should not be
                    // shown.
                    cancelNotification("", 195932983, UserHandleUtils.allUsers);
                }
            }
        }

        // Registered last, so no broadcast can post to workerHandler or reach stateTracker before
        // they exist.
        registerReceiver(spaceEventReceiver, intentFilter, null, null);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Rebuilds the Navigator through the same full-update path used at start.
        final boolean shouldUpdateNotification = UserHandleUtils.getCurrentUserId() == 0
                && preferences.getBoolean("show_navigator_notification", true);
        if (shouldUpdateNotification) {
            queueNotificationUpdate("com.lorvadex.spaces.FULL_UPDATE", 0);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        try {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered. That case is ignored so teardown continues.
            unregisterReceiver(spaceEventReceiver);
        } catch (IllegalArgumentException e) {
            // ignore
        }

        // quitSafely lets messages that are already due finish and discards delayed ones, such as
        // a pending coalesced update.
        workerLooper.quitSafely();
    }

    /**
     * Not implemented for unbound service
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Controls the service's lifecycle, i.e. starting, redrawing, or destroying the service, then
     * dispatches any messages if the service is running to receive them.
     *
     * @param intent Provides the initial intent
     * @param flags Additional data about this start request
     * @param id The id for this very start request
     * @return Constant indicating to Android what to do when killing the service
     */
    @Override
    public int onStartCommand(final Intent intent, int flags, final int id) {
        // If the feature turns the service off, the service stops and asks not to be restarted.
        if (!isServiceEnabled()) {
            stopSelf();
            return START_NOT_STICKY;
        }

        // A sticky restart delivers a null intent, and there is nothing to dispatch then.
        if (intent == null) {
            return START_STICKY;
        }

        final String action = intent.getAction();
        // Intents without a space id, such as a plain start, get -1 and take the full-update
        // branch below.
        final int userId = intent.getIntExtra("extra_space_id", -1);

        if (userId >= 0) {
            // Prefix matching is used because actions carry a space-id suffix. The notifications
            // action does not start with the SWITCH_SPACE prefix, so when cross-space
            // notifications are off it matches neither branch and is ignored.
            if (action.startsWith("com.lorvadex.spaces.navigator.action.SWITCH_SPACE_NOTIFICATIONS")
                    && NavigatorUtils.isCrossSpaceNotificationsEnabled(this)) {
                scheduleSwitchNotifications(intent, userId);
            } else if (action.startsWith("com.lorvadex.spaces.navigator.SWITCH_SPACE")) {
                postSwitchMessage(intent, userId);
            }
        } else {
            // With no target space, the Navigator is redrawn or cancelled. Returning
            // START_NOT_STICKY in the cancel case keeps a hidden Navigator from restarting the
            // service.
            boolean showNav = UserHandleUtils.getCurrentUserId() == 0
                    && preferences.getBoolean("show_navigator_notification", true);
            if (showNav) {
                queueNotificationUpdate("com.lorvadex.spaces.FULL_UPDATE", 0);
            } else {
                // Ugly way to delete old notifications.
                cancelNotification("", 195932983, UserHandleUtils.allUsers);
                return START_NOT_STICKY;
            }
        }

        return START_STICKY;
    }

    /**
     * The notification id is the user id, matching the id showInitializedNotification posts with.
     */
    private void cancelSpaceNotification(int userId) {
        notificationManager.cancel(userId);

        // Reset progress state
        userSessionState.setCreating(false);
    }

    /**
     * The notification is built in the FilteredSpaceInfoTask callback once the space info for this
     * id has been loaded.
     */
    private void showInitializedNotification(final int spaceId) {
        UserHandle user = UserHandleUtils.getUserHandle(spaceId);
        FilteredSpaceInfoTask.start(spaceManager, user,
                new FilteredSpaceInfoTask.OnResultCallback() {
                    @Override
                    public void onResult(SpaceInfo spaceInfo) {
                        // Load the icon into notification builder
                        Bitmap icon = NavigatorUtils.getSpaceIcon(spaceManager, spaceInfo.getUserHandle());

                        // Define switch space intent
                        Intent actionIntent = new Intent();
                        actionIntent.setClassName(NotificationService.this, NotificationService.class.getName());
                        // The id suffix keeps each space's PendingIntent distinct. With request
                        // code 0 and no flags, intents that differ only in extras would share one
                        // PendingIntent and keep the first space id.
                        actionIntent.setAction("com.lorvadex.spaces.navigator.SWITCH_SPACE_" + spaceId);
                        actionIntent.putExtra("extra_space_id", spaceId);
                        // switchSpace reads this origin to choose its analytics event name.
                        actionIntent.putExtra("EXTRA_NOTIFICATION_ORIGIN",
                                "EXTRA_NOTIFICATION_ORIGIN_NOTIFICATION");

                        PendingIntent pendingActionIntent = PendingIntent.getService(NotificationService.this,
                                0, actionIntent, 0);

                        String contentTitle = getResources().getString(R.string.space_initialized_notification_title);
                        String contentText = getResources().getString(R.string.space_initialized_notification_content);
                        Bundle extras = new Bundle();

                        Notification notification = new Notification.Builder(NotificationService.this)
                                .setContentTitle(contentTitle)
                                .setContentText(contentText)
                                .setSmallIcon(R.drawable.ic_notify_success)
                                .setLargeIcon(icon)
                                .setAutoCancel(true)
                                .setContentIntent(pendingActionIntent)
                                .addExtras(extras)
                                .build();

                        // Posted under the space id, so a later removal, removing or switched
                        // broadcast for that id cancels it.
                        notificationManager.notify(spaceId, notification);
                    }
                }
        );
    }

    /**
     * Any switch still waiting is dropped, so rapid taps perform only the latest switch.
     */
    private void postSwitchMessage(Intent intent, int userId) {
        // Message 3: fast space switch
        Message message = new Message();
        message.what = 3;
        message.arg1 = userId;
        message.obj = intent;

        switchHandler.removeMessages(3);
        switchHandler.sendMessage(message);
    }

    /**
     * Created when the service is constructed, so it runs on that thread's looper rather than the
     * worker.
     */
    private Handler switchHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case 3: // fast space switch
                    switchSpace((Intent) message.obj, message.arg1);
            }
        }
    };

    /**
     * Background handling service thread that should only be invoked via HandlerThread.
     * Updates the space Navigator notification after it receives space event broadcasts.
     */
    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message message) {
            // Messages 5, 2, 1 and 4 come from queueNotificationUpdate, scheduleFullUpdate,
            // scheduleSpaceInfoUpdate and scheduleSwitchNotifications respectively. Each ends in
            // updateNotification.
            if (message.what == 5) { // notification update
                Bundle bundle = message.getData();
                updateNotification(bundle.getString("extra_action"),
                        bundle.getInt("extra_user_id"));
            } else if (message.what == 2) { // full notification update
                sendFullUpdate();
            } else if (message.what == 1) { // space info changed
                updateSpaceInfo(message.arg1);
            } else if (message.what == 4) { // switch notifications
                redrawAfterSwitch((Intent)message.obj, message.arg1);
            }
        }
    }

    /**
     * The switch type follows the current and target spaces. Current 0 gives From_Owner. Current 3
     * with target 0 gives To_Owner. Current 3 with target 5 gives SToS.
     */
    private void switchSpace(Intent intent, int userId) {
        int userIdCur = UserHandleUtils.getUserId(spaceManager.getCurrentUser());
        boolean fromOwner = userIdCur == 0;

        // The switch starts before logging. Intents with neither known origin switch but log no
        // event.
        NavigatorUtils.switchToSpaceAsync(getApplicationContext(), UserHandleUtils.getUserHandle(userId));
        Map<String, String> parameters = new HashMap<>();
        String switchType = "Space_Switch_Type_To_Owner";
        if (fromOwner) {
            switchType = "Space_Switch_Type_From_Owner";
        } else if (userId != 0) {
            switchType = "Space_Switch_Type_SToS";
        }

        parameters.put("Space_Switch_Type", switchType);
        String notificationOrigin = intent.getStringExtra("EXTRA_NOTIFICATION_ORIGIN");
        if ("EXTRA_NOTIFICATION_ORIGIN_NAV_BUTTON".equals(notificationOrigin)) {
            AnalyticsReporter.getInstance(this).logEvent("Notification_Button_Switch", parameters);
        } else if ("EXTRA_NOTIFICATION_ORIGIN_NOTIFICATION".equals(notificationOrigin)) {
            AnalyticsReporter.getInstance(this).logEvent("Notification_Notification_Switch", parameters);
        }
    }

    /**
     * Requests to show a space's notifications are dropped unless they target the current space,
     * or that space's cross-space state is above 1 and it has unread notifications.
     */
    private void scheduleSwitchNotifications(Intent intent, int userId) {
        Message message = new Message();
        message.what = 4;
        message.arg1 = userId;
        message.arg2 = 1;
        message.obj = intent;

        int userIdCur = UserHandleUtils.getUserId(spaceManager.getCurrentUser());
        int userIdNotifications = UserHandleUtils.getUserId(spaceManager.getNotificationStackCurrentSpace());
        int unreadCount = spaceManager.getNotificationCount(UserHandleUtils.getUserHandle(userId));
        int spaceStatus = spaceManager.getCrossSpaceNotificationState(UserHandleUtils.getUserHandle(userId));

        if (userIdCur != userId && (spaceStatus <= 1
                || unreadCount <= 0)) {
            return;
        } else {
            // Nothing to do when the tapped space already owns both the screen and the
            // notification stack.
            if (userId == userIdNotifications && userId == userIdCur) {
                return;
            }

            // Tapping the space whose notifications are already shown sends the stack back to the
            // current space. For example, with current 0 and stack 4, a tap on 4 sends arg1 0.
            if (userId == userIdNotifications) {
                message.arg1 = userIdCur;
            }
        }

        // Only the newest notification switch stays queued.
        workerHandler.removeMessages(4);
        workerHandler.sendMessage(message);
    }

    private void redrawAfterSwitch(Intent intent, int userId) {
        NavigatorUtils.switchUserNotifications(getApplicationContext(), UserHandleUtils.getUserHandle(userId));

        // Passing the target as the active id makes updateNotification highlight it without
        // consulting the notification stack.
        updateNotification("com.lorvadex.spaces.ACTION_NOTIFICATION_REDRAW", userId);
    }

    private void scheduleFullUpdate(int milliseconds) {
        workerHandler.removeMessages(2);
        workerHandler.sendEmptyMessageDelayed(2, milliseconds);
    }

    /**
     * Uses user 0 with the full-update action, which takes the refresh branch in
     * updateNotification.
     */
    private void sendFullUpdate() {
        updateNotification("com.lorvadex.spaces.FULL_UPDATE", 0);
    }

    private void scheduleSpaceInfoUpdate(int userId) {
        final long UPDATE_DELAY = 1000;

        // Cancel earlier enqueued messages because we only need to update once about all changes
        workerHandler.removeMessages(1);

        Message message = new Message();
        message.what = 1;
        message.arg1 = userId;
        workerHandler.sendMessageDelayed(message, UPDATE_DELAY);
    }

    private void updateSpaceInfo(int userId) {
        updateNotification("com.lorvadex.android.intent.ACTION_SPACE_INFO_CHANGED", userId);
    }

    /**
     * Unlike the scheduled updates, these are not coalesced: every call is processed in order on
     * the worker.
     */
    private void queueNotificationUpdate(String action, int userId) {
        Message message = workerHandler.obtainMessage();
        message.what = 5;

        Bundle bundle = new Bundle();
        bundle.putString("extra_action", action);
        bundle.putInt("extra_user_id", userId);
        message.setData(bundle);

        workerHandler.sendMessage(message);
    }

    private void updateNotification(String action, int userId) {
        // Make sure we are the owner and that the Navigator notification setting is on
        boolean showNav = UserHandleUtils.getCurrentUserId() == 0
                && preferences.getBoolean("show_navigator_notification", true);

        if (!showNav) {
            return;
        }

        boolean crossSpaceEnabled = NavigatorUtils.isCrossSpaceNotificationsEnabled(this);
        boolean redrawButtons = false;

        // A fresh layout is built each time, and the space_buttons container is cleared below so
        // buttons never accumulate.
        RemoteViews notificationView = new RemoteViews(getPackageName(), layoutId);

        Intent actionIntent = new Intent(this, MainActivity.class);
        actionIntent.putExtra("EXTRA_NAVIGATOR_LAUNCH_ORIGIN",
                "EXTRA_NAVIGATOR_LAUNCH_ORIGIN_NOTIF");

        PendingIntent pendingActionIntent = SpacesFactory.getSpaceManager(this)
                .getActivitiesPendingIntent(
                        0,
                        new Intent[] { actionIntent },
                        PendingIntent.FLAG_UPDATE_CURRENT,
                        null,
                        UserHandleUtils.getUserHandle(-2)
                );
        notificationView.setOnClickPendingIntent(R.id.navigator_button, pendingActionIntent);

        notificationView.removeAllViews(R.id.space_buttons);

        UserHandle currentHandle = spaceManager.getCurrentUser();
        // Stays null when there is no current user handle, which later leads to cancelling the
        // Navigator.
        SpaceInfo currentSpace = (currentHandle != null) ? NavigatorUtils.getSpace(spaceManager, currentHandle) : null;

        // Update the list of spaces and determine which space was switched to
        int activeSpaceId = -1;

        // Each tracker call reports whether the buttons must change. When none do, the method
        // returns and the posted notification is left as it is.
        if (action.equals("com.lorvadex.android.intent.ACTION_SPACE_SWITCHED")) {
            redrawButtons = stateTracker.update();
        } else if (action.equals("com.lorvadex.android.intent.ACTION_SPACE_REMOVED")
                || action.equals("com.lorvadex.android.intent.ACTION_SPACE_REMOVING")) {
            redrawButtons = stateTracker.removeSpace(userId);
        } else if (action.equals("com.lorvadex.android.intent.action.SPACE_STARTED")
                || action.equals("com.lorvadex.android.intent.ACTION_SPACE_STOPPED")) {
            redrawButtons = stateTracker.refreshSpace(userId);
        } else if (action.equals("com.lorvadex.android.intent.ACTION_SPACE_CREATED")) {
            redrawButtons = stateTracker.addSpaceById(userId);
        } else if (action.equals("com.lorvadex.android.intent.ACTION_SPACE_AUTHORIZED")) {
            redrawButtons = stateTracker.grantSpaceAccess(userId);
        } else if (action.equals("com.lorvadex.android.intent.ACTION_SPACE_INFO_CHANGED")) {
            redrawButtons = stateTracker.reloadSpace(userId);
        } else if (action.equals("com.lorvadex.spaces.ACTION_NOTIFICATION_REDRAW")) {
            // A redraw after a notification switch sets the highlighted space explicitly and
            // always redraws.
            activeSpaceId = userId;
            redrawButtons = true;
        } else { // full update
            // Catches FULL_UPDATE and every unmatched action, such as ACTION_SPACE_INITIALIZED or
            // a configuration change, by rebuilding the whole tracker.
            stateTracker.refresh();
            redrawButtons = true;
        }

        if (!redrawButtons) {
            return;
        }

        // With cross-space notifications on, the space that currently holds the notification stack
        // is marked unless a redraw already chose one.
        if (crossSpaceEnabled && activeSpaceId == -1) {
            activeSpaceId = UserHandleUtils.getUserId(spaceManager.getNotificationStackCurrentSpace());
        }

        SparseArray<SpaceCache.SpaceEntry> spaces = stateTracker.entries;
        // Only the first spaceButtons entries are drawn, in the SparseArray's ascending key order.
        int spaceButtons = NavigatorUtils.computeVisibleButtons(this, spaces.size());
        boolean hasNotifications = false;

        if (crossSpaceEnabled) {
            // The unread total is needed only when cross-space notifications are on. Otherwise it
            // stays false.
            hasNotifications = totalNotificationCount(spaces) > 0;
        }

        int currentSpaceId = currentSpace != null ? currentSpace.spaceId : -1;

        for (int i = 0; i < spaceButtons; i++) {
            SpaceCache.SpaceEntry spaceEntry = spaces.get(spaces.keyAt(i));
            if (spaceEntry != null) {
                NavigatorUtils.addSpaceButton(this, notificationView, spaceEntry,
                        spaceEntry.spaceId == currentSpaceId,
                        spaceEntry.spaceId == activeSpaceId,
                        hasNotifications);
            }
        }

        // && binds tighter than ||, so the Navigator is posted when there is more than one entry,
        // or the current space is restricted. A single unrestricted space cancels it instead.
        if (currentSpace != null && (spaces != null && spaces.size() != 1 || currentSpace.isRestricted())) {
            Notification notification = new Notification.Builder(this)
                    .setContent(notificationView)
                    .setPriority(Notification.PRIORITY_MAX)
                    .setSmallIcon(R.drawable.ic_notification)
                    .setVisibility(Notification.VISIBILITY_PUBLIC)
                    .setOngoing(true)
                    .build();

            // The same tag and id are used as in every cancellation, so each post replaces the
            // previous Navigator for all users.
            postNotification("", 195932983, notification, UserHandleUtils.allUsers);
        } else {
            // Ugly way to delete old notifications.
            cancelNotification("", 195932983, UserHandleUtils.allUsers);
        }
    }

    /**
     * Sends a notification using the received SpaceManager object.
     */
    private void postNotification(String tag, int id, Notification notification, UserHandle user) {
        spaceManager.notifyAsUser(tag, id, notification, user);
    }

    /**
     * Uses the SDK 19 package's call when it is available, otherwise posts an empty notification.
     */
    private void cancelNotification(String tag, int id, UserHandle user) {
        // Without the SDK 19 feature, the notification is overwritten with an empty one under the
        // same tag and id instead of being cancelled.
        if (SpaceHelper.hasSystemFeature(this, "com.lorvadex.android.sdk19")) {
            spaceManager.cancelNotification(tag, id, user);
        } else {
            Notification notification = new Notification.Builder(this).build();
            spaceManager.notifyAsUser(tag, id, notification, user);
        }
    }

    private boolean isServiceEnabled() {
        // The service runs only when the preloaded-navigator feature is absent.
        return !SpaceHelper.hasSystemFeature(this, "com.lorvadex.android.preloaded.navigator");
    }

    /**
     * Sums unreadCount over all entries, skipping null ones. An empty array gives 0.
     */
    private int totalNotificationCount(SparseArray<SpaceCache.SpaceEntry> entries) {
        int total = 0;

        for (int i = 0; i < entries.size(); i++) {
            SpaceCache.SpaceEntry entry = entries.get(entries.keyAt(i));

            if (entry != null) {
                total += entry.unreadCount;
            }
        }

        return total;
    }
}
