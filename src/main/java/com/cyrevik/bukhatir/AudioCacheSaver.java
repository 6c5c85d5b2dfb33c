/*
 * Saves one registered cache to its file on the IntentService's worker thread, in the foreground
 * with a download notification. It then broadcasts the outcome locally with the file name.
 */
package com.cyrevik.bukhatir;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the audio cache registered under extra.FILENAME (AudioCacheService.putCache) to that file
 * in the app's files, and reports SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * AudioCacheUpdater uses the same ID for its own foreground notification.
     */
    static final int NOTIFICATION_ID = 2;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // AudioCacheService starts this with startForegroundService, which asks for a notification
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download).build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        // Starts as ERROR, so both a missing cache and a failed write report ERROR.
        String result = "ERROR";

        try {
            // getCache gives null when nothing is registered under filename. In that case nothing
            // is written.
            if (cache != null) {
                cache.save(this, filename);
                result = "SAVED";
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        // The action ends with the result, for example
        // "com.cyrevik.bukhatir.AudioCacheSaver.broadcast.SAVED".
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.cyrevik.bukhatir.AudioCacheSaver.broadcast." + result)
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra(AudioCacheService.EXTRA_FILENAME, filename));
    }
}
