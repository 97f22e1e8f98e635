/*
 * On any broadcast it receives, starts NotificationService, but only when the current user is the
 * owner.
 */
package com.lorvadex.spaces.navigator;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lorvadex.android.ssm.UserHandleUtils;

public class BootBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (UserHandleUtils.isCurrentUserOwner()) {
            context.startService(new Intent(context, NotificationService.class));
        }
    }
}
