package com.lorvadex.spaces.network;

/**
 * Connectivity check, so callers do not depend on Android's ConnectivityManager directly.
 */
public interface NetworkChecker {
    /**
     * @return True is the device is currently connected to a network.
     */
    boolean isConnected();
}
