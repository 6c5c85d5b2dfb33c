/*
 * Loads one cache file on the IntentService's worker thread and registers the result under the
 * file's name. It then broadcasts the outcome locally, so listeners can act on it.
 */
package com.cyrevik.bukhatir;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file extra.FILENAME into an audio cache and registers it under that name
 * (AudioCacheService.putCache). It reports LOADED, FILE_NOT_FOUND or ERROR, with the request's
 * MERGE_AND_DELETE flag.
 */
public class AudioCacheLoader extends IntentService {
    /**
     * Passed through unchanged to the result broadcast. A request without it reports false.
     */
    private static final String EXTRA_MERGE_AND_DELETE = "com.cyrevik.bukhatir.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String result;

        try {
            // putCache runs only after load succeeds, so a failed read leaves whatever was
            // registered before.
            AudioCacheService.putCache(filename, AudioCacheMap.load(this, filename));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            result = "ERROR";
        }

        // The action ends with the result, for example
        // "com.cyrevik.bukhatir.AudioCacheLoader.broadcast.LOADED".
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.cyrevik.bukhatir.AudioCacheLoader.broadcast." + result)
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra(AudioCacheService.EXTRA_FILENAME, filename)
                        .putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)));
    }
}
