/*
 * Reports whether the active network is connected, using an application Context stored by
 * setContext; before that call, or with no active network, isConnected returns false.
 */
package com.jallanix;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a connected network.
 */
final class ConnectivityChecker {
    private static Context context;

    private ConnectivityChecker() {
    }

    static void setContext(Context appContext) {
        // Only the application context is kept, so no Activity is held by this static field.
        context = appContext.getApplicationContext();
    }

    static boolean isConnected() {
        ConnectivityManager manager = null == context ? null
                : (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = null == manager ? null : manager.getActiveNetworkInfo();
        return null != network && network.isConnected();
    }
}
