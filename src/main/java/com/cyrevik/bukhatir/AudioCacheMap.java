package com.cyrevik.bukhatir;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio cache of one cache file: a record for each remote file, by its address. Downloaded
 * copies lie in one directory on external storage.
 */
public class AudioCacheMap {
    interface DeleteListener {
        void onFileDeleted(String key, String filepath, boolean deleted);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    AudioCacheController.CacheStatusListener statusListener;
    DeleteListener deleteListener;
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * True when the cache has a record of the file at key.
     */
    boolean isTracked(String key) {
        return key != null && items.containsKey(key);
    }

    /**
     * True when a downloaded copy of the file at key is kept.
     */
    boolean isInCache(String key) {
        return getItem(key).cached;
    }

    /**
     * The record of the file at key, or CacheItem.empty() when there is none.
     */
    CacheItem getItem(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item : CacheItem.empty();
    }

    CacheItem.CacheState getState(String key) {
        return getItem(key).state;
    }

    /**
     * Sets the state of the file at key, tracking it if needed, and tells statusListener of a
     * change.
     */
    void setStatus(String key, CacheItem.CacheState state) {
        CacheItem item = track(key);

        if (item != null && item.state != state) {
            item.state = state;

            if (statusListener != null) {
                statusListener.onStatusChanged(key, state);
            }
        }
    }

    void setCached(String key, boolean cached) {
        CacheItem item = track(key);

        if (item != null) {
            item.cached = cached;
        }
    }

    void setProgress(String key, int progress) {
        CacheItem item = track(key);

        if (item != null) {
            item.progress = progress;
        }
    }

    /**
     * Sets the name of the copy of the file at key, in the cache directory.
     */
    void setFilename(String key, String filename) {
        CacheItem item = track(key);

        if (item != null) {
            item.filename = filename;
        }
    }

    private CacheItem track(String key) {
        if (key == null || key.length() == 0) {
            return null;
        }

        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }

        return item;
    }

    /**
     * A file name for the copy of the file at uri: the same for the same address, and keeping the
     * file's extension.
     */
    String createFilename(String uri) {
        String name = Uri.parse(uri).getLastPathSegment();
        int dot = name != null ? name.lastIndexOf('.') : -1;
        String extension = dot > 0 ? name.substring(dot).replaceAll("[^A-Za-z0-9.]", "") : "";

        return UUID.nameUUIDFromBytes(uri.getBytes(Charset.forName("UTF-8"))) + extension;
    }

    /**
     * The path of the copy of the tracked file at key; for a key the cache does not track, the
     * path of the file of that name in the cache directory. "" for no name.
     */
    String getFilePath(String key) {
        String filename = isTracked(key) ? getItem(key).filename : key;

        return filename != null && filename.length() > 0 ? new File(getDirectory(), filename).getPath() : "";
    }

    /**
     * The app's own folder for audio on external storage, or "" while there is no external storage.
     */
    String getDirectory() {
        File directory = AudioApplication.context.getExternalFilesDir("audio");
        return directory != null ? directory.getPath() : "";
    }

    /**
     * Takes in the records of other. A file only other knows is added, and a kept copy wins over
     * none. When both keep a copy under different names, the other's copy is deleted and the
     * result told to deleteListener.
     */
    void merge(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            String key = entry.getKey();
            CacheItem theirs = entry.getValue();
            CacheItem mine = items.get(key);

            if (mine == null || (theirs.cached && !mine.cached)) {
                items.put(key, theirs);
            } else if (theirs.cached && !ObjectUtils.equal(mine.filename, theirs.filename)) {
                String path = new File(getDirectory(), theirs.filename).getPath();
                boolean deleted = new File(path).delete();

                if (deleteListener != null) {
                    deleteListener.onFileDeleted(key, path, deleted);
                }
            }
        }
    }

    /**
     * Reads a cache that save wrote to filename in the app's files.
     */
    static AudioCacheMap load(Context context, String filename) throws IOException {
        AudioCacheMap cache = new AudioCacheMap(null);

        try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
            for (int count = in.readInt(); count > 0; count--) {
                CacheItem item = cache.track(in.readUTF());
                item.cached = in.readBoolean();
                item.filename = in.readUTF();
                item.state = CacheItem.CacheState.valueOf(in.readUTF());
                item.progress = in.readInt();
            }
        }

        return cache;
    }

    void save(Context context, String filename) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
            Map<String, CacheItem> snapshot = new HashMap<>(items);
            out.writeInt(snapshot.size());

            for (Map.Entry<String, CacheItem> entry : snapshot.entrySet()) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeBoolean(item.cached);
                out.writeUTF(item.filename);
                out.writeUTF(item.state.name());
                out.writeInt(item.progress);
            }
        }
    }
}
