/*
 * Builds the space-switcher buttons of the navigator notification and wraps the space manager
 * calls that feed them. addSpaceButton turns one SpaceCache entry into a RemoteViews button with
 * click intents for NotificationService. It passes the badge work to updateBadge and dims icons of
 * stopped spaces through adjustOpacity. The space lookup helpers swap the "security space" name
 * and icon for bundled resources, using a Context read from the manager by reflection.
 * computeVisibleButtons and computeVisibleButtonsBasic size the button row from the display size
 * in dp. The only shared state is the static owner icon cache.
 */
package com.lorvadex.spaces.navigator;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.UserHandle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.RemoteViews;

import com.lorvadex.android.spaceapplibrary.DeviceInfo;
import com.lorvadex.android.ssm.SpaceInfo;
import com.lorvadex.android.ssm.SpaceManager;
import com.lorvadex.android.ssm.SystemFeatureUtils;
import com.lorvadex.spaces.R;
import com.lorvadex.spaces.SpacesFactory;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class NavigatorUtils {

    /**
     * Filled on first use by getOwnerIcon and kept for the life of the process; it is never reset,
     * so the resources of the first context passed in decide it.
     */
    private static Bitmap ownerIcon = null;

    /**
     * Returns a new ARGB_8888 bitmap the same size as bmp: the source is drawn over opaque white,
     * then every pixel's alpha is scaled by the low byte of opacity. A null bmp gives a blank 1x1
     * bitmap instead of null, so callers can hand the result straight to RemoteViews.
     */
    public static Bitmap adjustOpacity(final Bitmap bmp, final int opacity) {
        final Bitmap mutableBitmap;
        if (bmp == null) {
            Log.e("NavigatorUtils", "Can't adjust opacity for a null bitmap.");
            mutableBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        } else {
            mutableBitmap = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), Bitmap.Config.ARGB_8888);
            final Canvas canvas = new Canvas(mutableBitmap);
            // Only the low 8 bits of opacity are used, moved into the alpha byte with zero RGB;
            // for example 85 becomes 0x55000000, and 300 wraps to 300 & 0xFF = 44.
            final int colour = (opacity & 0xFF) << 24;
            // The white fill comes first, so transparent parts of the source end up as partly
            // transparent white after the alpha mask, not as transparent black.
            canvas.drawColor(0xFFFFFFFF);
            canvas.drawBitmap(bmp, 0, 0, new Paint());
            // DST_IN keeps the colours already drawn and multiplies their alpha by the alpha of
            // colour; the zero RGB of colour has no effect.
            canvas.drawColor(colour, PorterDuff.Mode.DST_IN);
        }
        return mutableBitmap;
    }

    public static Bitmap getOwnerIcon(Context context) {

        if (ownerIcon == null) {
            // cache owner icon
            ownerIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_owner_space);
        }

        return ownerIcon;
    }

    /**
     * Appends one button for entry to the space_buttons container of notificationView. Spaces
     * without access are skipped unless they are the owner (space 0). current picks the
     * highlighted layout and keeps the icon at full opacity. extended picks the active badge
     * shapes, and updateBadge shows the badge-switch frame and moves the count into it.
     */
    public static void addSpaceButton(Context context, RemoteViews notificationView,
                                      SpaceCache.SpaceEntry entry,
                                      boolean current, boolean extended,
                                      boolean updateBadge) {
        int spaceId = entry.spaceId;
        Bitmap icon = null;
        boolean crossSpaceNotificationsEnabled = isCrossSpaceNotificationsEnabled(context);
        // switchState > 1 (set in SpaceEntry) only counts while the cross-space feature is on.
        boolean multipleNotifications = crossSpaceNotificationsEnabled && entry.hasMultipleNotifications;

        if (entry.hasAccess || entry.isOwner) { // do not render space buttons for spaces without access
            // The action carries spaceId because every PendingIntent here uses request code 0 with
            // FLAG_UPDATE_CURRENT. Intents that differed only in extras would share one
            // PendingIntent, and the last space built would overwrite the extra_space_id of all
            // the others.
            Intent switchSpaceIntent = new Intent(context, NotificationService.class)
                    .setAction("com.lorvadex.spaces.navigator.SWITCH_SPACE_" + spaceId)
                    .putExtra("extra_space_id", spaceId)
                    .putExtra("EXTRA_NOTIFICATION_ORIGIN", "EXTRA_NOTIFICATION_ORIGIN_NAV_BUTTON");

            PendingIntent pendingIntent = PendingIntent.getService(context, 0, switchSpaceIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            RemoteViews button = new RemoteViews(
                    context.getPackageName(),
                    current ? R.layout.notification_space_button_current : R.layout.notification_space_button);
            button.setContentDescription(R.id.space_button, String.format(context.getResources().getString(R.string.switch_to_space), entry.name));
            button.setOnClickPendingIntent(R.id.space_button, pendingIntent);

            if (crossSpaceNotificationsEnabled) {
                // A separate action prefix keeps this notification-switch intent from matching the
                // space-switch intent of the same space.
                Intent switchNotificationsIntent = new Intent(context, NotificationService.class)
                        .setAction("com.lorvadex.spaces.navigator.action.SWITCH_SPACE_NOTIFICATIONS_" + spaceId)
                        .putExtra("extra_space_id", spaceId)
                        .putExtra("EXTRA_NOTIFICATION_ORIGIN", "EXTRA_NOTIFICATION_ORIGIN_NAV_BUTTON");

                PendingIntent subIntent = PendingIntent.getService(context, 0,
                        switchNotificationsIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                int btnDrawableId;
                // Switch shapes are used when the space has several notifications or is current,
                // otherwise badge-only shapes; extended picks the active variant. For example, a
                // non-current space with switchState 1 and extended false gets
                // badge_only_button_shape_default.
                if (multipleNotifications || current) {
                    btnDrawableId = extended ? R.drawable.badge_switch_button_shape_active
                            : R.drawable.badge_switch_button_shape_default;
                } else {
                    btnDrawableId = extended ? R.drawable.badge_only_button_shape_active
                            : R.drawable.badge_only_button_shape_default;
                }

                // Only the default switch shape gets blue text; the other three shapes get white
                // text.
                if (btnDrawableId == R.drawable.badge_switch_button_shape_default) {
                    button.setTextColor(R.id.badge_switch_btn_text, context.getResources().getColor(R.color.blue_splash_color));
                } else {
                    button.setTextColor(R.id.badge_switch_btn_text, context.getResources().getColor(android.R.color.white));
                }

                button.setViewVisibility(R.id.badge_switch_btn_frame, updateBadge ? View.VISIBLE : View.GONE);
                button.setImageViewResource(R.id.badge_switch_btn, btnDrawableId);
                button.setOnClickPendingIntent(R.id.badge_switch_btn_frame, subIntent);
            }

            // An entry with no icon shows the cached owner icon.
            if (entry.icon == null) {
                icon = NavigatorUtils.getOwnerIcon(context);
            } else {
                icon = entry.icon;
            }

            // The count goes into the switch button only when both the feature and updateBadge are
            // on; otherwise it goes into the plain badge.
            updateBadge(button, entry.unreadCount, spaceId, entry.switchState, crossSpaceNotificationsEnabled && updateBadge);

            // A stopped space that is not current gets a mutable copy dimmed to alpha 85, so the
            // cached entry.icon itself stays unchanged.
            if (icon != null) {
                button.setBitmap(R.id.space_icon, "setImageBitmap",
                        entry.enabled || current ? icon : adjustOpacity(icon.copy(Bitmap.Config.ARGB_8888, true), 85));
            }

            notificationView.addView(R.id.space_buttons, button);

            // When the feature is off, none of the badge-switch setup above ran, and this clears
            // the child views of that frame from the button.
            if (!isCrossSpaceNotificationsEnabled(context)) {
                button.removeAllViews(R.id.badge_switch_btn_frame);
            }
        }
    }

    /**
     * selected decides which views show the count: the badge-switch text, or the plain badge frame
     * and text. switchState 0 keeps the switch text hidden even when selected. A count of 0 or
     * less hides the count views and returns early. In selected mode it keeps the switch button
     * but gives it the badge_switch_button_invisible drawable.
     */
    public static void updateBadge(RemoteViews button, int unreadCount, int spaceId, int switchState, boolean selected) {
        int textviewId = R.id.space_badge_count;
        if (selected) {
            textviewId = R.id.badge_switch_btn_text;
        }

        boolean unspecified = switchState == 0;
        if (selected) {
            button.setViewVisibility(R.id.badge_switch_btn, View.VISIBLE);
            button.setViewVisibility(R.id.badge_switch_btn_text, unspecified ? View.GONE : View.VISIBLE);
            button.setViewVisibility(R.id.space_badge_frame, View.GONE);
            button.setViewVisibility(R.id.space_badge_count, View.GONE);
        } else {
            button.setViewVisibility(R.id.badge_switch_btn, View.GONE);
            button.setViewVisibility(R.id.badge_switch_btn_text, View.GONE);
            button.setViewVisibility(R.id.space_badge_frame, View.VISIBLE);
            button.setViewVisibility(R.id.space_badge_count, View.VISIBLE);
        }

        if (unreadCount <= 0) {
            button.setViewVisibility(R.id.space_badge_frame, View.GONE);
            button.setViewVisibility(R.id.space_badge_count, View.GONE);
            if (selected) {
                button.setImageViewResource(R.id.badge_switch_btn, R.drawable.badge_switch_button_invisible);
                button.setViewVisibility(R.id.badge_switch_btn_text, View.GONE);
            } else {
                button.setViewVisibility(R.id.badge_switch_btn, View.GONE);
                button.setViewVisibility(R.id.badge_switch_btn_text, View.GONE);
            }
            return;

        } else if (unreadCount >= 9) {
            button.setTextViewTextSize(textviewId, TypedValue.COMPLEX_UNIT_SP, 10f);
            button.setTextViewText(textviewId, "9+");
        } else {
            button.setTextViewText(textviewId, String.valueOf(unreadCount));
        }
    }

    /**
     * Hands notification stacking for userHandle to the space manager, then logs the handle.
     */
    public static void switchUserNotifications(Context context, final UserHandle userHandle) {
        SpacesFactory.getSpaceManager(context).setNotificationStackSpace(userHandle);
        Log.d("NavigatorUtils", "Switch user notifications " + userHandle);
    }

    /**
     * Runs switchToSpace on the AsyncTask thread pool so the caller is not blocked; it returns at
     * once and gives no completion callback.
     */
    public static void switchToSpaceAsync(final Context context, final UserHandle userHandle) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                SpacesFactory.getSpaceManager(context).switchToSpace(userHandle);
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Returns the manager's own list, with any "security space" entry renamed in place; a null
     * list is returned as null.
     */
    public static List<SpaceInfo> getSpaces(SpaceManager spaceManager) {
        final List<SpaceInfo> spaces = spaceManager.getSpaces();
        if (spaces != null) {
            for (SpaceInfo spaceInfo : spaces) {
                renameSecuritySpace(spaceInfo, spaceManager);
            }
        }
        return spaces;
    }

    /**
     * Keeps spaces that have the Integer.MIN_VALUE flag, plus the owner space 0, and logs the
     * rest. A null from getSpaces is returned as null, and an empty list gives an empty list.
     */
    public static List<SpaceInfo> getManagedSpaces(SpaceManager spaceManager) {
        List<SpaceInfo> spaces = NavigatorUtils.getSpaces(spaceManager);
        if (spaces == null) {
            return null;
        }
        List<SpaceInfo> managedSpaces = new ArrayList<>();
        for (SpaceInfo spaceInfo : spaces) {
            if (spaceInfo.hasFlags(Integer.MIN_VALUE) || spaceInfo.spaceId == 0) {
                managedSpaces.add(spaceInfo);
            } else {
                Log.d("NavigatorUtils", "getManagedSpaces - filtering " + spaceInfo.name);
            }
        }
        return managedSpaces;
    }

    /**
     * A null SpaceInfo from the manager is returned as is, because renameSecuritySpace ignores
     * null.
     */
    public static SpaceInfo getSpace(SpaceManager spaceManager, UserHandle userHandle) {
        SpaceInfo spaceInfo = spaceManager.getSpaceInfo(userHandle);
        renameSecuritySpace(spaceInfo, spaceManager);
        return spaceInfo;
    }

    /**
     * The feature is checked again on every call; addSpaceButton calls this twice per button.
     */
    public static boolean isCrossSpaceNotificationsEnabled(Context context) {
        return SystemFeatureUtils.hasFeature(context, "com.lorvadex.android.feature.cross_space_notifications.v2");
    }

    // Replaces the name of the "security space" with a localized one.
    private static void renameSecuritySpace(SpaceInfo toRename, SpaceManager manager) {

        // Only an exact, case-sensitive match is renamed. If getContext returns null, the
        // NullPointerException is caught below and the original name is kept.
        if (toRename != null && "security space".equals(toRename.name)) {
            try {
                Context context = getContext(manager);
                toRename.name = context.getResources().getString(R.string.second_space_name);
            } catch (Exception e) {
                Log.e("NavigatorUtils", "Oops, Something went wrong getting the resources for some reason.. ");
                e.printStackTrace();
            }
        }
    }

    /**
     * A space named "security space" gets the bundled secondspace drawable, decoded with the
     * manager's context. Any exception, including a null SpaceInfo or name, falls through to the
     * manager's own icon.
     */
    public static Bitmap getSpaceIcon(SpaceManager manager, UserHandle userHandle) {
        try {
            if (manager.getSpaceInfo(userHandle).name.equals("security space")) {
                Context context = getContext(manager);
                return BitmapFactory.decodeResource(context.getResources(), R.drawable.secondspace);
            }
        } catch (Exception e) {
            Log.e("NavigatorUtils", "Oops, Something went wrong getting the resources for some reason.. ");
            e.printStackTrace();
        }
        return manager.getSpaceIcon(userHandle);
    }

    // Reads the space manager's private context field by reflection.
    public static Context getContext(SpaceManager manager) {

        // getDeclaredField looks only at the manager's runtime class, not its superclasses. If the
        // field is not declared there, the result is null.
        final String fieldName = "mContext";

        Context mContext = null;

        try {
            final Class managerClass = manager.getClass();
            final Field field = managerClass.getDeclaredField(fieldName);
            field.setAccessible(true);
            mContext = (Context) field.get(manager);
        } catch (NoSuchFieldException | IllegalAccessException | ClassCastException e) {
            e.printStackTrace();
        }

        return mContext;
    }

    /**
     * Converts pixels to dp by dividing by densityDpi / 160; for example, 1080px at 480dpi is
     * 360dp. Three fixed screen sizes return fixed caps first. Otherwise the count is the number
     * of buttons that fit in the width minus the system UI side padding, minus one.
     */
    static int computeVisibleButtons(Context context, int spaceCount) {
        DisplayMetrics metrics = new DisplayMetrics();
        Display display = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        display.getMetrics(metrics);

        // Show 6 space buttons if both dimensions exceed 500dp.
        if ((int) (metrics.widthPixels / (metrics.densityDpi / 160f)) > 500 &&
            metrics.heightPixels / (metrics.densityDpi / 160f) > 500) {
            // Height is compared as a float in these checks, so the 592 and 360 cases match only
            // when the quotient is exactly that value.
            return Math.min(spaceCount, 6);
        } else if ((int) (metrics.widthPixels / (metrics.densityDpi / 160f)) == 360 &&
                (metrics.heightPixels / (metrics.densityDpi / 160f)) == 592) {
            // 360x592dp: show 4 space buttons
            return Math.min(spaceCount, 4);
        } else if ((int) (metrics.widthPixels / (metrics.densityDpi / 160f)) == 598 &&
                (metrics.heightPixels / (metrics.densityDpi / 160f)) == 360) {
            // 598x360dp: show 8 space buttons
            return Math.min(spaceCount, 8);
        }

        // Notification side padding of the system UI, if available.
        float nsp = 0.0f;

        // Any failure leaves nsp at 0, such as a missing package or an identifier of 0, which
        // makes getDimension throw.
        try {
            PackageManager pm = context.getPackageManager();
            Resources res = pm.getResourcesForApplication("com.android.systemui");
            int resId = res.getIdentifier("notification_side_padding", "dimen", "com.android.systemui");
            nsp = res.getDimension(resId);
        } catch(Exception e) {
            // system UI resources not available; assume no padding
        }

        // The padding is in pixels; the width below is in dp.
        int padding = (int)(nsp * 2 / (metrics.densityDpi / 160f));

        // Remove the notification side padding from the width, divide by the button width
        // and subtract 1.
        int buttonSpace = ((int)((metrics.widthPixels) / (metrics.densityDpi / 160f)) - padding) /
                context.getResources().getInteger(R.integer.space_button_width) - 1;

        // Device specific tweaks.
        if(DeviceInfo.getManufacturer().equals("Xiaomi")) {
            // On one manufacturer's devices, one fewer button is shown.
            --buttonSpace;
        }

        // Returns the smaller of spaceCount and buttonSpace. For example, with a width of 411dp,
        // padding of 32dp and a button width of 48, (411 - 32) / 48 - 1 = 6. On very narrow widths
        // buttonSpace can be zero or negative, and it is returned unchanged.
        return spaceCount >= buttonSpace ? buttonSpace : spaceCount;
    }

    /**
     * Same fixed cases as computeVisibleButtons, but the fit ignores side padding and the
     * manufacturer tweak, so it can allow more buttons.
     */
    static int computeVisibleButtonsBasic(Context context, int spaceCount) {
        DisplayMetrics metrics = new DisplayMetrics();
        Display display = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        display.getMetrics(metrics);

        // Show 6 space buttons if both dimensions exceed 500dp.
        if ((int) (metrics.widthPixels / (metrics.densityDpi / 160f)) > 500 &&
                metrics.heightPixels / (metrics.densityDpi / 160f) > 500) {
            return Math.min(spaceCount, 6);
        } else if ((int) (metrics.widthPixels / (metrics.densityDpi / 160f)) == 360 &&
                (metrics.heightPixels / (metrics.densityDpi / 160f)) == 592) {
            // 360x592dp: show 4 space buttons
            return Math.min(spaceCount, 4);
        } else if ((int) (metrics.widthPixels / (metrics.densityDpi / 160f)) == 598 &&
                (metrics.heightPixels / (metrics.densityDpi / 160f)) == 360) {
            // 598x360dp: show 8 space buttons
            return Math.min(spaceCount, 8);
        }

        // The dp width is cut to an int before the integer division, then 1 is subtracted. For
        // example, 411dp with a button width of 48 gives 411 / 48 - 1 = 7.
        int buttonSpace = ((int) (metrics.widthPixels / (metrics.densityDpi / 160f))) /
                context.getResources().getInteger(R.integer.space_button_width) - 1;

        return spaceCount >= buttonSpace ? buttonSpace : spaceCount;
    }
}
