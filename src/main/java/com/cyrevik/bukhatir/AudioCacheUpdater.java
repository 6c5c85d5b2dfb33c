package com.cyrevik.bukhatir;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download that finished for a cache file other than the current one: the file at
 * extra.KEY is kept at extra.PATH in the cache of extra.AUDIO_CACHE_FILENAME, which is saved. It
 * reports SAVED or ERROR with all the request's extras.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // AudioCacheService starts this with startForegroundService, which asks for a notification
        startForeground(AudioCacheSaver.NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download).build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.cyrevik.bukhatir.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.cyrevik.bukhatir.extra.KEY");
        String path = intent.getStringExtra("com.cyrevik.bukhatir.extra.PATH");
        String result = "ERROR";

        try {
            AudioCacheMap cache = AudioCacheService.getCache(filename);

            if (cache == null) {
                try {
                    cache = AudioCacheMap.load(this, filename);
                } catch (FileNotFoundException e) {
                    cache = new AudioCacheMap(null);
                }
            }

            cache.setFilename(key, new File(path).getName());
            cache.setCached(key, true);
            cache.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            cache.save(this, filename);
            result = "SAVED";
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }

        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.cyrevik.bukhatir.AudioCacheUpdater.broadcast." + result)
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtras(intent));
    }
}
