/*
 * Sets up process-wide services when the app starts. It turns on Crashlytics with a chained
 * uncaught-exception handler, installs a Timber tree that drops low-priority logs, installs
 * LeakCanary and creates one bitmap cache sized from the heap limit. Outside LeakCanary's analyzer
 * process, if setup is still needed, it either starts NotificationService at once when SSM is
 * enabled or registers a package receiver. That receiver waits for the SSM service package, then
 * unregisters itself, starts the service, posts a notification and shows a delayed toast.
 * getBitmapCache hands the shared cache to callers and empties it whenever the display size they
 * pass changes.
 */
package com.lorvadex.spaces;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.lorvadex.android.spaceapplibrary.DeviceInfo;
import com.lorvadex.android.spaceapplibrary.SpaceAppLibrary;
import com.lorvadex.android.spaceapplibrary.SpaceHelper;
import com.lorvadex.android.ssm.SystemPropertyUtils;
import com.lorvadex.spaces.common.CrashReportHandler;
import com.lorvadex.spaces.main.MainActivity;
import com.lorvadex.spaces.navigator.NotificationService;
import com.lorvadex.spaces.sharing.LruBitmapCache;
import com.squareup.leakcanary.LeakCanary;

import io.fabric.sdk.android.Fabric;
import timber.log.Timber;

public class SpacesApplication extends Application {
    /**
     * The display size the cache was last cleared for. It is null until getBitmapCache first runs,
     * so the first call always evicts, because equals against null is false.
     */
    private Point lastDisplaySize;
    /**
     * Assigned only in initBitmapCache, which runs only outside the analyzer process;
     * getBitmapCache assumes it is set.
     */
    private LruBitmapCache bitmapCache;

    @Override
    public void onCreate() {
        super.onCreate();

        // Enable Crashlytics
        Fabric.with(this, new Crashlytics());
        // Must follow Fabric.with so that Crashlytics is initialised before the identifier is
        // attached.
        Crashlytics.setUserIdentifier(SystemPropertyUtils.getSpaceAndroidId());

        // Installed after Fabric because the handler calls Crashlytics at crash time; it wraps
        // whatever default handler exists at this point.
        CrashReportHandler.install(this);
        Timber.plant(new ReleaseTree());

        // The rest of the setup is skipped in LeakCanary's analyzer process
        if (!LeakCanary.isInAnalyzerProcess(this)) {
            LeakCanary.install(this);
            initBitmapCache();
            try {
                // The empty update is sent only for its effect on that provider. Any exception is
                // swallowed and logged only for one manufacturer string, and at debug level, which
                // ReleaseTree does not print.
                Uri activeGraphiteAppsUri = Uri.parse("content://com.miui.securitycore.provider/activeGraphiteApps");
                getContentResolver().update(activeGraphiteAppsUri, new ContentValues(), null, null);
            } catch (Exception e) {
                if (DeviceInfo.getManufacturer().equals("Xiaomi")){
                    Timber.d("could not enable spaces using Xiaomi's content resolver", e);
                }
            }

            // The labeled break skips registering the receiver when SSM is already enabled, so the
            // service starts directly and no receiver stays registered.
            needsSetup: if (SpaceAppLibrary.needsSetup(this)) {
                if (SpaceHelper.isSsmEnabled(this)) {
                    startNotificationService();
                    break needsSetup;
                }
                // register a receiver to verify when SSM is running
                IntentFilter filter = new IntentFilter();
                filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
                filter.addAction(Intent.ACTION_PACKAGE_ADDED);
                filter.addAction(Intent.ACTION_PACKAGE_INSTALL);
                // Package broadcasts carry package:<name> URIs, so without this data scheme the
                // filter would match none of them.
                filter.addDataScheme("package");
                registerReceiver(spacesReceiver, filter);
            }
        }
    }

    private void startNotificationService() {
        startService(new Intent(this, NotificationService.class));
    }

    /**
     * The context must belong to this app so that getApplicationContext casts to
     * SpacesApplication. Example: the first call with 1080x1920 evicts and stores that size, and
     * later calls with the same size keep the entries. A rotated 1920x1080 is not equal, so the
     * cache is emptied again.
     */
    public static LruBitmapCache getBitmapCache(Context context, Point displaySize) {
        SpacesApplication application = (SpacesApplication) context.getApplicationContext();
        LruBitmapCache bitmapCache = application.bitmapCache;
        if (!displaySize.equals(application.lastDisplaySize)) {
            // Bitmaps cached for the previous display size are dropped before the new size is
            // recorded.
            bitmapCache.evictAll();
            application.lastDisplaySize = displaySize;
        }
        return bitmapCache;
    }

    /**
     * Fires when any intent with package as data scheme is received.
     * Looks for SS Platform to get enabled and notify user by popping up toast.
     */
    private final BroadcastReceiver spacesReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Check if we got the package with SSM
            String packageName = intent.getData().getEncodedSchemeSpecificPart();
            // Broadcasts for any other package, or while the service is not enabled, are ignored.
            if (packageName != null && packageName.equals("com.lorvadex.android.ssm.service")
                    && SpaceHelper.isSsmEnabled(getApplicationContext())) {
                showReadyNotification();
                showServicesEnabledToast(context);
            }
        }

        private void showReadyNotification() {
            // Check if ssm service is enabled, before showing the notification
            if (!SpaceHelper.isSsmEnabled(getApplicationContext())) return;
            // Unregistering here stops later package broadcasts from repeating the notification
            // and the toast.
            unregisterReceiver(this);

            startNotificationService();

            // Post a notification  alerting user that Spaces is ready
            Intent notificationIntent = new Intent(getApplicationContext(), MainActivity.class);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses the same PendingIntent and replaces
            // its extras.
            PendingIntent intent = PendingIntent.getActivity(
                    getApplicationContext(), 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            Notification.Builder builder = new Notification.Builder(getApplicationContext())
                    .setSmallIcon(R.drawable.main_logo)
                    .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.notification_spaces_logo))
                    .setContentIntent(intent)
                    .setContentTitle(getString(R.string.notification_spaces_ready_title))
                    .setContentText(getString(R.string.notification_spaces_ready_message))
                    .setDefaults(Notification.DEFAULT_VIBRATE);

            builder.setPriority(Notification.PRIORITY_HIGH);
            if (Build.VERSION.SDK_INT >= 21) {
                builder.setVibrate(new long[0]);
            }
            // This later call overrides the PRIORITY_HIGH set above, so the notification is posted
            // at PRIORITY_MAX.
            builder.setPriority(Notification.PRIORITY_MAX);

            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // The fixed id means a repeated post replaces the earlier notification instead of
            // adding a second one.
            notificationManager.notify(967874, builder.build());
        }

    };

    private static class ReleaseTree extends Timber.Tree {
        // Verbose, debug and info messages are not logged
        @Override
        protected void log(int priority, String tag, String message, Throwable t) {
            // Only WARN, ERROR and ASSERT reach Log.println; the throwable t is not passed on
            // separately.
            if (priority == Log.VERBOSE || priority == Log.DEBUG || priority == Log.INFO){
                return;
            }
            Log.println(priority, tag, message);
        }
    }

    private void initBitmapCache() {
        ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        int memoryClass = activityManager.getMemoryClass();

        // The memory class is given in megabytes, and the cache gets a quarter of it. Example: a
        // memory class of 192 gives 1024 * 1024 * 192 / 4 = 50,331,648.
        int cacheSize = 1024 * 1024 * memoryClass / 4;
        bitmapCache = new LruBitmapCache(cacheSize);
    }

    private void showServicesEnabledToast(final Context context) {
        // The Handler binds to the calling thread's looper. onReceive runs on the main thread, so
        // the toast is shown there 3000 ms later.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, context.getString(R.string.toast_space_services_enabled), Toast.LENGTH_LONG).show();
            }
        }, 3000);
    }
}
