package com.cyrevik.bukhatir;

/**
 * What the audio cache offers to those who play its files.
 */
interface AudioCacheController {
    interface CacheStatusListener {
        void onStatusChanged(String key, CacheItem.CacheState status);
    }

    /**
     * Keeps the playback position, in milliseconds, of the file at key.
     */
    void setProgress(String key, int progress);
}
