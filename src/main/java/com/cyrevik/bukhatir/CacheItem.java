package com.cyrevik.bukhatir;

/**
 * What the audio cache knows of one remote file: whether a downloaded copy is kept, the copy's
 * file name, the file's download or playback state and its playback position.
 */
final class CacheItem {
    enum CacheState {
        NONE,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        READY,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED,
        CANCELLED,
        ERROR
    }

    private static final CacheItem EMPTY = new CacheItem();

    boolean cached;
    String filename = "";
    CacheState state = CacheState.NONE;
    int progress;

    /**
     * The record of a file the cache does not know.
     */
    static CacheItem empty() {
        return EMPTY;
    }
}
