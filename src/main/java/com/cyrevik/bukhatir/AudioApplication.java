package com.cyrevik.bukhatir;

import android.app.Application;
import android.content.Context;

/**
 * The application. It keeps its context for the parts that are handed none: ConnectivityChecker,
 * the audio cache's folder and the playlist expander that the playlist manager creates.
 */
public class AudioApplication extends Application {
    static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
    }
}
