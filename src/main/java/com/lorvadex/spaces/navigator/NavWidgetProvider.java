/*
 * Turns widget lifecycle events into update_widget intents for NavWidgetService, each carrying a
 * width extra. Enable, update and custom broadcasts send width 0, which makes the service reuse a
 * stored or computed button count. Options changes send the new minimum width. onReceive ignores
 * actions outside its prefix. When the space manager's current user differs from this process's
 * user, it refreshes only for a space-switch broadcast aimed at this user.
 */
package com.lorvadex.spaces.navigator;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.lorvadex.android.ssm.UserHandleUtils;
import com.lorvadex.spaces.SpacesFactory;

public class NavWidgetProvider extends AppWidgetProvider {
    private static final String TAG = NavWidgetProvider.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        // super dispatches the standard widget actions to onUpdate, onEnabled and
        // onAppWidgetOptionsChanged; those actions then fail the prefix check below, so they do
        // not refresh twice.
        super.onReceive(context, intent);
        int currentUserId = UserHandleUtils.getCurrentUserId();
        String action = intent.getAction();
        if (!action.startsWith("com.lorvadex")){
            return;
        }
        // Example: the process runs as user 10 and the manager reports user 0. The widget
        // refreshes only on ACTION_SPACE_SWITCHED whose EXTRA_TO_USER_HANDLE is 10; a missing
        // extra reads as -1.
        if (UserHandleUtils.getUserId(
                SpacesFactory.getSpaceManager(context).getCurrentUser())
            != currentUserId){
            if (action.equals("com.lorvadex.android.intent.ACTION_SPACE_SWITCHED")
                        && intent.getIntExtra("com.lorvadex.android.intent.EXTRA_TO_USER_HANDLE", -1) == currentUserId){
                refreshWidget(context);
            }
            return;
        }
        refreshWidget(context);
    }

    @Override
    public void onEnabled(Context context) {
        refreshWidget(context);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        refreshWidget(context);
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager,
                                          int appWidgetId, Bundle newOptions) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
        // The minimum width comes in dp; the service converts it to pixels when fitting buttons.
        updateWidgetWidth(context, newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH));
    }

    private void refreshWidget(Context context) {
        // Width 0 tells the service not to recompute the button count from a width.
        updateWidgetWidth(context, 0);
    }

    private void updateWidgetWidth(Context context, int widgetWidth) {
        Intent intent = new Intent("com.lorvadex.spaces.navigator.update_widget");
        intent.setClass(context, NavWidgetService.class);
        intent.putExtra("extra_widget_width", widgetWidth);
        context.startService(intent);
    }
}
