/*
 * Reports whether the active network is connected, using the application's static context; a
 * missing context, manager or active network each give false.
 */
package com.cyrevik.bukhatir;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a network connection now.
 */
final class ConnectivityChecker {
    private ConnectivityChecker() {
    }

    static boolean isConnected() {
        Context context = AudioApplication.context;
        ConnectivityManager manager = context != null
                ? (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)
                : null;
        NetworkInfo network = manager != null ? manager.getActiveNetworkInfo() : null;

        return network != null && network.isConnected();
    }
}
