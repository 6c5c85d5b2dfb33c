package com.cyrevik.bukhatir;

import android.content.Context;
import android.net.ConnectivityManager;
import android.support.v4.net.ConnectivityManagerCompat;

final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /**
     * STREAM while the device is on an unmetered network such as Wi-Fi, else METERED.
     */
    static StreamType getStreamType(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        return manager != null &&
                manager.getActiveNetworkInfo() != null &&
                !ConnectivityManagerCompat.isActiveNetworkMetered(manager)
                ? StreamType.STREAM
                : StreamType.METERED;
    }
}
