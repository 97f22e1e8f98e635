/*
 * IntentService that rebuilds the spaces navigator widget. Each update_widget intent stores its
 * width and reschedules one delayed message, so a burst of intents collapses into a single rebuild
 * using the last width. When the message fires, a compatibility check gates the rebuild; once it
 * passes, the result is cached in memory and in preferences. The rebuild runs only if at least one
 * widget instance exists. buildWidgetViews picks a layout, works out how many space buttons fit,
 * adds one switch button per space up to that count, and pushes the views to every instance of the
 * provider.
 */
package com.lorvadex.spaces.navigator;

import android.app.IntentService;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.support.v7.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.RemoteViews;

import com.lorvadex.android.ssm.SpaceInfo;
import com.lorvadex.android.ssm.SpaceManager;
import com.lorvadex.android.ssm.UserHandleUtils;
import com.lorvadex.spaces.R;
import com.lorvadex.spaces.SpacesFactory;
import com.lorvadex.spaces.features.impl.AppRestrictionReader;
import com.lorvadex.spaces.main.MainActivity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class NavWidgetService extends IntentService{

    private static final String TAG = NavWidgetService.class.getSimpleName();
    private static final int MESSAGE_UPDATE_WIDGET = 2;
    /**
     * The post delay in milliseconds for sendEmptyMessageDelayed: 3000 ms.
     */
    private static final int UPDATE_DELAY_MS = 3000;
    private SpaceManager spaceManager;
    /**
     * Holds the dp width from the last intent; maxButtonsFit overwrites it with the pixel value.
     */
    private int widgetWidth;
    /**
     * Pixel width of one space button, the icon plus a margin on each side, set once by
     * loadDimensions.
     */
    private float buttonWidth;
    private float textButtonWidth;
    /**
     * Once true, the preference is no longer read and the compatibility check is skipped.
     */
    private boolean compatible;

    /**
     * The no-argument Handler binds to the looper of the thread that creates it. A service
     * instance is created on the main thread, so updates run there and not on the IntentService
     * worker.
     */
    private final Handler updateHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_UPDATE_WIDGET:
                    try {
                        updateWidgetIfAllowed();
                    } catch (RemoteException e) {
                        // A RemoteException is only printed, and the widget keeps its previous
                        // views.
                        e.printStackTrace();
                    }
                    break;
                default:
                    Log.e(TAG, "handler - handleMessage unimplemented.");
                    break;
            }
        }
    };

    public NavWidgetService() {
        super("");
    }

    public NavWidgetService(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The null manager doubles as a first-intent flag, so the manager and the dimensions load
        // once per service instance.
        if (spaceManager == null) {
            spaceManager = SpacesFactory.getSpaceManager(NavWidgetService.this);
            loadDimensions();
        }
        // A null intent or any other action leaves the width and the schedule unchanged.
        if (intent != null && intent.getAction() != null &&
                intent.getAction().equals("com.lorvadex.spaces.navigator.update_widget")) {
            widgetWidth = intent.getIntExtra("extra_widget_width", 0);
            scheduleUpdate();
        }
    }

    private void updateWidgetIfAllowed() throws RemoteException {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        if (!compatible) {
            // Example: on first run the preference is false. If the check passes, true is stored
            // and later instances skip the check. If it fails, the method returns without
            // updating, and the check runs again on the next update.
            if (!preferences.getBoolean("pref_compatible", false)) {
                compatible = SpacesFactory.getCompatibilityManager(NavWidgetService.this).isCompatible();
                if (compatible)
                    preferences.edit().putBoolean("pref_compatible", true).apply();
                else return;
            } else {
                compatible = true;
            }
        }
        // With no widget placed, nothing is built.
        if (AppWidgetManager.getInstance(NavWidgetService.this).getAppWidgetIds(
                new ComponentName(NavWidgetService.this, NavWidgetProvider.class)).length > 0) {
            buildWidgetViews();
        }
    }

    private void scheduleUpdate() {
        // Removing first keeps at most one update pending. For example, three intents one second
        // apart lead to one rebuild three seconds after the last.
        updateHandler.removeMessages(MESSAGE_UPDATE_WIDGET);
        updateHandler.sendEmptyMessageDelayed(MESSAGE_UPDATE_WIDGET, UPDATE_DELAY_MS);
    }

    private void loadDimensions() {
        Resources resources = getResources();
        // For example, a 48 px icon with 4 px margins gives a 56 px button, and a 100 px text
        // button plus one margin gives 104 px.
        buttonWidth = resources.getDimension(R.dimen.widget_icon_size) +
                2 * resources.getDimension(R.dimen.widget_button_margin);
        textButtonWidth = resources.getDimension(R.dimen.widget_text_button_width) +
                resources.getDimension(R.dimen.widget_button_margin);
    }

    private int maxButtonsFit() {
        int maxButtons;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // A positive width is converted to px, the text button is subtracted, and the rest is
        // divided by the button width and truncated. For example, 300 dp at xdpi 320 gives 600 px,
        // and (600 - 104) / 56 = 8.86 gives 8. The count is stored for later width-0 refreshes.
        if (widgetWidth > 0) {
            widgetWidth = dpToPx(widgetWidth);
            maxButtons = (int) ((widgetWidth - textButtonWidth) / buttonWidth);
            preferences.edit().putInt("pref_max_buttons_can_fit", maxButtons).apply();
        } else {
            // With width 0 the stored count is reused. If it is absent or not positive, the basic
            // computation runs on the space count, using 4 when the manager returns no list.
            maxButtons = preferences.getInt("pref_max_buttons_can_fit", 0);
            if (maxButtons <= 0) {
                List<SpaceInfo> spaceInfoList = spaceManager.getSpaces();
                int spacesNumber = spaceInfoList != null? spaceInfoList.size() : 4;
                maxButtons = NavigatorUtils.computeVisibleButtonsBasic(this, spacesNumber);
            }
        }
        return maxButtons;
    }

    public int dpToPx(int dp) {
        // Scales by xdpi over DENSITY_DEFAULT (160): for example, xdpi 480 turns 100 dp into 300
        // px.
        return Math.round(getResources().getDisplayMetrics().xdpi / DisplayMetrics.DENSITY_DEFAULT * dp);
    }

    /**
     * Builds one space button and appends it to the space_buttons container of nav; restricted
     * non-owner spaces add nothing.
     */
    public static void addSpaceButton(Context context, RemoteViews nav, SpaceInfo spaceInfo,
                                      boolean isCurrentSpace, Bitmap overrideIcon) {
        SpaceManager spaceManager = SpacesFactory.getSpaceManager(context);
        int spaceId = spaceInfo.spaceId;
        String spaceName = spaceInfo.name;
        boolean spaceRunning = spaceManager.isSpaceRunning(spaceInfo.getUserHandle());
        // Space id 0 counts as the owner, so the owner's button is shown even with
        // ss_no_space_access. Null restrictions throw instead of returning.
        boolean notOwner = spaceId != 0;
        if (spaceInfo.restrictions != null) {
            if (spaceInfo.restrictions.contains("ss_no_space_access") && notOwner)
                return;
        } else {
            throw new IllegalStateException("restrictions not available!");
        }
        Intent buttonClick = new Intent(context, NotificationService.class);
        String pkgName = context.getPackageName();
        // PendingIntents are matched by action, not extras. With request code 0 and
        // FLAG_UPDATE_CURRENT, a shared action would make every button reuse one intent carrying
        // the last space id, so the id is put in the action.
        buttonClick.setAction("com.lorvadex.spaces.navigator.SWITCH_SPACE_" + spaceId);
        buttonClick.putExtra("extra_space_id", spaceId);
        buttonClick.putExtra("EXTRA_NOTIFICATION_ORIGIN", "EXTRA_NOTIFICATION_ORIGIN_NAV_BUTTON");
        PendingIntent pendingIntent = PendingIntent.getService(context, 0,
                buttonClick, PendingIntent.FLAG_UPDATE_CURRENT);
        int layoutId = isCurrentSpace? R.layout.widget_space_button_current : R.layout.widget_space_button;
        RemoteViews navButton = new RemoteViews(pkgName, layoutId);
        String contentDescription = String.format(
                context.getResources().getString(R.string.switch_to_space), spaceName);
        navButton.setContentDescription(R.id.space_button, contentDescription);
        navButton.setOnClickPendingIntent(R.id.space_button, pendingIntent);
        Bitmap spaceIcon;
        // A null override falls back to the owner icon; if that is also null, the button gets no
        // image.
        if (overrideIcon != null) {
            spaceIcon = overrideIcon;
        } else {
            spaceIcon = NavigatorUtils.getOwnerIcon(context);
        }
        NavigatorUtils.updateBadge(navButton, spaceManager.getNotificationCount(spaceInfo.getUserHandle()),
                spaceInfo.spaceId,
                spaceManager.getCrossSpaceNotificationState(spaceInfo.getUserHandle()), false);
        if (spaceIcon != null) {
            if (!spaceRunning) {
                // Spaces that are not running get an 85-opacity version drawn on a mutable ARGB_8888
                // copy, leaving the passed bitmap as it was. Running spaces show the icon unchanged.
                spaceIcon = spaceIcon.copy(Bitmap.Config.ARGB_8888, true);
                spaceIcon = NavigatorUtils.adjustOpacity(spaceIcon, 85);
            }
            navButton.setBitmap(R.id.space_icon, "setImageBitmap", spaceIcon);
        }
        nav.addView(R.id.space_buttons, navButton);
    }

    private void buildWidgetViews() {
        int numButtons = maxButtonsFit();
        boolean multispace = spaceManager.isCurrentSpaceOwner();
        String moreSpacesWidgetText = new AppRestrictionReader(this).readString(
                AppRestrictionReader.SPACE_SECTION_MORE_TITLE);

        // The spaces layout is used when the current user is the owner or no more-spaces title is
        // set. Otherwise a text button shows that title and opens MainActivity on the more_spaces
        // tab.
        boolean showSpaces = multispace || moreSpacesWidgetText == null;
        int layoutId = showSpaces? R.layout.widget_spaces_navigator :
                R.layout.widget_text_button_navigator;
        RemoteViews nav = new RemoteViews(getPackageName(), layoutId);

        if (showSpaces) {
            Intent launchSpaces = new Intent(NavWidgetService.this, MainActivity.class);
            launchSpaces.putExtra("EXTRA_NAVIGATOR_LAUNCH_ORIGIN",
                    "EXTRA_NAVIGATOR_LAUNCH_ORIGIN_WIDGET");
            PendingIntent pendingLaunchSpaces = PendingIntent.getActivity(NavWidgetService.this, 0,
                    launchSpaces, PendingIntent.FLAG_UPDATE_CURRENT);
            nav.setOnClickPendingIntent(R.id.navigator_button, pendingLaunchSpaces);
        } else {
            nav.setTextViewText(R.id.spaces_button, moreSpacesWidgetText);
            Intent openMoreSpaces = new Intent(NavWidgetService.this, MainActivity.class);
            openMoreSpaces.putExtra("extra_fragment", "more_spaces");
            PendingIntent pendingOpenMoreSpaces = PendingIntent.getActivity(NavWidgetService.this,
                    0, openMoreSpaces, PendingIntent.FLAG_UPDATE_CURRENT);
            nav.setOnClickPendingIntent(R.id.spaces_button, pendingOpenMoreSpaces);
        }

        nav.removeAllViews(R.id.space_buttons);

        List<SpaceInfo> spaceInfoList = NavigatorUtils.getSpaces(spaceManager);
        // Returning here skips updateAppWidget, so the widget keeps its previous content.
        if (spaceInfoList == null) {
            Log.e(TAG, "Could not get spaces");
            return;
        }

        List<Bitmap> spaceIcons = new ArrayList<>();
        // Example: 6 spaces and room for 4 show the first 4 in list order. A count of 0 or less
        // adds no buttons, but the layout is still pushed.
        int maxButtonIdx = Math.min(spaceInfoList.size(), numButtons);
        Iterator<SpaceInfo> spaceInfoIterator = spaceInfoList.iterator();
        for (int i = 0; i < maxButtonIdx; i++) {
            SpaceInfo info = spaceInfoIterator.next();
            spaceIcons.add(NavigatorUtils.getSpaceIcon(spaceManager, info.getUserHandle()));
        }
        // Icons were fetched in the first pass; this pass walks both lists in the same order, so
        // each icon pairs with its space by position.
        spaceInfoIterator = spaceInfoList.iterator();
        Iterator<Bitmap> spaceIconIterator = spaceIcons.iterator();
        for (int i = 0; i < maxButtonIdx; i++) {
            SpaceInfo info = spaceInfoIterator.next();
            Bitmap spaceIcon = spaceIconIterator.next();
            // The current-space layout goes to the space whose id equals this process's user id.
            addSpaceButton(this, nav, info, info.spaceId == UserHandleUtils.getCurrentUserId(),
                    spaceIcon);
        }

        ComponentName componentName = new ComponentName(this, NavWidgetProvider.class);
        // Updating by component name replaces the views of every instance of the provider.
        AppWidgetManager.getInstance(NavWidgetService.this).updateAppWidget(componentName, nav);
    }
}
