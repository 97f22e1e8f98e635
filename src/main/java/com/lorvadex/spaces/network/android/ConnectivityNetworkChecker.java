/*
 * Reports connectivity from the system ConnectivityManager's active network, answering false when
 * there is no active network.
 */
package com.lorvadex.spaces.network.android;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.lorvadex.spaces.network.NetworkChecker;

public class ConnectivityNetworkChecker implements NetworkChecker {
    ConnectivityManager connectivityManager;

    public ConnectivityNetworkChecker(Context context) {
        this.connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    @Override
    public boolean isConnected() {
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when no network is active, and that case counts as not
        // connected.
        return info != null && info.isConnected();
    }
}
