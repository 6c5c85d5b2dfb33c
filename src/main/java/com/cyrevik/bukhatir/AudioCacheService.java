/*
 * Keeps a cache of downloaded audio files for one current item and hands the actual work to other
 * services: FileDownloader fetches files, AudioCacheLoader and AudioCacheSaver read and write a
 * whole cache under a filename, and AudioCacheUpdater records downloads that belong to another
 * cache file. Requests arrive as start commands or as direct calls through the binder. Results
 * come back as local broadcasts to four inner receivers, which update the shared state and
 * re-broadcast outcomes under this class's own actions. That state is currentCache and
 * currentFilename, a static registry of caches by filename, the set of pending download URIs, a
 * count of active downloads, and the names of the running save and load. Each status change stamps
 * lastUpdateTime. When the active count drops to zero, the current cache is saved if it changed
 * since the last finished save, and the service leaves the foreground.
 */
package com.cyrevik.bukhatir;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Also serves as the AudioCacheController that bound clients call. Most of its getters and setters
 * forward to currentCache and fall back to a neutral value when currentCache is null, which is the
 * case after onDestroy.
 */
public class AudioCacheService extends Service  implements AudioCacheController {
    // Commands
    public static final String ACTION_DOWNLOAD = "com.cyrevik.bukhatir.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE = "com.cyrevik.bukhatir.AudioCache.action.DELETE";
    public static final String ACTION_SAVE_CACHE = "com.cyrevik.bukhatir.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_LOAD_CACHE = "com.cyrevik.bukhatir.AudioCache.action.LOAD_CACHE";

    // Command params
    public static final String EXTRA_FROM_URI = "com.cyrevik.bukhatir.extra.FROM_URI";
    public static final String EXTRA_ACCEPT_CONTENT_TYPE = "com.cyrevik.bukhatir.extra.ACCEPT_HEADER";
    public static final String EXTRA_TIMESTAMP = "com.cyrevik.bukhatir.extra.TIMESTAMP";
    public static final String EXTRA_AUTOPLAY_INTENT = "com.cyrevik.bukhatir.extra.AUTOPLAY_INTENT";
    public static final String EXTRA_AUTOPLAY = "com.cyrevik.bukhatir.extra.AUTOPLAY";
    /**
     * Read from a DOWNLOAD command as forceOverwrite, but startDownload always sends false under
     * this key to the downloader.
     */
    public static final String EXTRA_OVERWRITE = "com.cyrevik.bukhatir.extra.OVERWRITE";
    public static final String EXTRA_FILENAME = "com.cyrevik.bukhatir.extra.FILENAME";
    public static final String EXTRA_ONLY_IF_CHANGED = "com.cyrevik.bukhatir.extra.ONLY_IF_CHANGED";

    // Broadcasts (external)
    public static final String BROADCAST_DOWNLOADING = "com.cyrevik.bukhatir.AudioCache.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED = "com.cyrevik.bukhatir.AudioCache.broadcast.DOWNLOADED";
    public static final String BROADCAST_ALREADY_IN_CACHE = "com.cyrevik.bukhatir.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String BROADCAST_DELETED = "com.cyrevik.bukhatir.AudioCache.broadcast.DELETED";
    public static final String BROADCAST_ERROR = "com.cyrevik.bukhatir.AudioCache.broadcast.ERROR";
    public static final String BROADCAST_SAVED = "com.cyrevik.bukhatir.AudioCache.broadcast.SAVED";
    public static final String BROADCAST_LOADED = "com.cyrevik.bukhatir.AudioCache.broadcast.LOADED";
    public static final String BROADCAST_STATUS_CHANGE = "com.cyrevik.bukhatir.AudioCache.broadcast.STATUS_CHANGE";
    public static final String BROADCAST_CANCELLED= "com.cyrevik.bukhatir.AudioCache.broadcast.CANCELLED";

    // Broadcast params
    public static final String EXTRA_TO_PATH = "com.cyrevik.bukhatir.extra.TO_PATH";
    public static final String EXTRA_ERROR_MESSAGE = "com.cyrevik.bukhatir.extra.ERROR_MESSAGE";
    public static final String EXTRA_FILE = "com.cyrevik.bukhatir.extra.FILE";
    /**
     * Holds the CacheState enum constant's name as a string, not the enum itself.
     */
    public static final String EXTRA_STATUS = "com.cyrevik.bukhatir.extra.STATUS";

    /**
     * Set in onCreate; it both creates the notification channel and posts progress updates.
     */
    private NotificationManager notificationManager;
    /**
     * Created once by getDownloadNotification and reused for every download, so whatever content
     * text one call sets stays on the builder until the next call changes it.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Incremented only in startDownload when a download is actually started. It is decremented
     * when a pending download ends by success, cancel or error, and clamped at 0. Reaching 0
     * triggers saveIfChanged and stopForeground.
     */
    private int activeDownloads;
    /**
     * Name of the cache file that holds currentCache; empty until selectCache runs. startDownload
     * tags each download with it, and FileDownloaderReceiver compares that tag with this field to
     * tell whether a broadcast belongs to the current item.
     */
    String currentFilename = "";
    /**
     * Filename of the save in progress, or empty when none. Results from AudioCacheSaver count
     * only if their filename matches, so a result for an older save is ignored once another
     * filename has replaced this value.
     */
    private String savingFilename;
    /**
     * Filename of the load in progress, or empty. loadCache refuses to start a second load for the
     * same name until a result clears this field.
     */
    private String loadingFilename;
    /**
     * Filename whose load is started once the running save ends, whether that save succeeds, is
     * cancelled or fails. Empty means nothing is waiting.
     */
    private String queuedFilename = "";
    /**
     * A save is needed while the last change is newer than the start of the last finished save.
     * Both start at 0, so nothing is saved before the first change.
     */
    private long lastUpdateTime;
    /**
     * Set from saveStartTime only when a save reports SAVED. A cancelled or failed save leaves it
     * unchanged, so isSaveNeeded stays true and the next saveIfChanged tries again.
     */
    private long lastSaveTime;
    /**
     * Taken the moment startSave starts the saver. Using this instead of the finish time keeps a
     * change made during the save counted as unsaved.
     */
    private long saveStartTime;
    // Caches by filename; each AudioCacheMap keeps track of the audio files of one item.
    private static Map<String,AudioCacheMap> caches;
    // Sends broadcasts within the app
    LocalBroadcastManager broadcastManager;
    // Receivers for the broadcasts of the downloader, saver, loader and updater services
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * These receivers are created and registered in onCreate and unregistered in onDestroy, so
     * each instance listens only while it is alive.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    // URIs of the downloads in progress
    private Set<String> pendingDownloads;

    /**
     * If set, it hears each status change right after the STATUS_CHANGE broadcast has been sent.
     */
    private AudioCacheController.CacheStatusListener externalStatusListener;
    /**
     * Attached to every cache that becomes current, so a file removed by the cache turns into a
     * DELETED broadcast, or into an ERROR broadcast naming the path when deletion fails.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onFileDeleted(String key, String filepath, boolean deleted) {
            if (deleted) {
                broadcastDeleted(key, filepath);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, filepath));
            }
        }
    };
    // The cache of the current item
    AudioCacheMap currentCache = new AudioCacheMap(deleteListener);
    /**
     * Attached to the current cache. Every status change it reports marks the cache as changed,
     * which makes the next saveIfChanged start a save, and is forwarded as a STATUS_CHANGE
     * broadcast.
     */
    private CacheStatusListener statusListener = new CacheStatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.CacheState status) {
            Intent statusChangeIntent;

            // The local cache indicates a change
            lastUpdateTime = System.currentTimeMillis();

            // A fresh intent is built each time, so no extras leak from one broadcast into the
            // next.
            statusChangeIntent = new Intent();
            statusChangeIntent.setAction(BROADCAST_STATUS_CHANGE);
            statusChangeIntent.addCategory(Intent.CATEGORY_DEFAULT);
            statusChangeIntent.putExtra(EXTRA_STATUS, status.name());
            statusChangeIntent.putExtra(EXTRA_FILE, key);
            broadcastManager.sendBroadcast(statusChangeIntent);

            // Called after the broadcast, so a listener that throws does not stop other receivers
            // from being notified.
            if (externalStatusListener != null) {
                externalStatusListener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Generic failure notice with no message, used when a load or save fails or a download error
     * comes without text.
     */
    final void broadcastError() {
        Intent statusChangeIntent;

        statusChangeIntent = new Intent();
        statusChangeIntent.setAction(AudioCacheService.BROADCAST_ERROR);
        statusChangeIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // The item is left blank, so receivers cannot tell which file failed from this broadcast
        // alone.
        statusChangeIntent.putExtra(AudioCacheService.EXTRA_FILE, "");

        broadcastManager.sendBroadcast(statusChangeIntent);
    }

    // Saves any changes to the given filename.
    final void save(final String filename) {
        // Does nothing if filename is empty or is already being saved; see startSave.
        startSave(filename, currentCache);
    }

    /**
     * The registry is static, so it is shared by every instance of this service and outlives
     * onDestroy as long as the process lives. A null cache removes the entry. A null or empty
     * filename is ignored.
     */
    static public void putCache(final String filename, final AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (caches == null) {
                // Created on first use. ConcurrentHashMap rejects null keys and values, which the
                // checks around this call already keep out.
                caches = new ConcurrentHashMap<String,AudioCacheMap>();
            }

            if (caches != null) {
                if (cache != null) {
                    caches.put(filename, cache);
                } else {
                    caches.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any putCache has run, or when nothing is
     * registered under the name.
     */
    public static AudioCacheMap getCache(final String filename) {
        AudioCacheMap cache = null;

        if (filename != null && filename.length() > 0 && caches != null) {
            cache = caches.get(filename);
        }

        return cache;
    }

    // Starts loading the cache of the given filename unless it is already being loaded.
    final void loadCache(final String filename) {
        Intent loadIntent;

        // For example, two LOAD_CACHE commands for "a" in a row start one loader; the second is
        // dropped until a LOADED, CANCELLED, FILE_NOT_FOUND or ERROR result for "a" clears
        // loadingFilename.
        if (filename != null && filename.length() > 0 && ! filename.equals(loadingFilename)) {
            // The loader is started with plain startService, unlike the saver and updater, which
            // are started as foreground services.
            loadIntent = new Intent(this, AudioCacheLoader.class);
            loadIntent.putExtra(EXTRA_FILENAME, filename);
            // Set before the start so the loader's reply can be matched against it.
            loadingFilename = filename;

            startService(loadIntent);

            // A queued request for this same file is now being served, so the queue is cleared.
            if (filename.equals(queuedFilename)) {
                queuedFilename = "";
            }
        }
    }

    // Saves the given cache if it wasn't already being saved
    private void startSave(final String filename, final AudioCacheMap cache) {
        Intent saveIntent;

        // Nothing starts for a null or empty name, a null cache, or a name already being saved.
        if (filename != null && filename.length() > 0 && cache != null && ! filename.equals(savingFilename)) {
            saveIntent = new Intent(this, AudioCacheSaver.class);

            // Puts the cache in the static registry under filename before the saver starts,
            // because the intent itself carries only the filename.
            putCache(filename, cache);
            saveIntent.putExtra(EXTRA_FILENAME, filename);

            savingFilename = filename;
            // Example: a save starts at 4000 ms, a status change lands at 5000 ms, and the save
            // finishes. lastSaveTime then becomes 4000, which is still below 5000, so the cache
            // still needs a save.
            saveStartTime = System.currentTimeMillis();

            // On API 26 and above this calls startForegroundService, otherwise plain startService.
            ContextCompat.startForegroundService(this, saveIntent);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder wrapping this instance, through which clients reach
        // it directly.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {
        IntentFilter intentFilter;

        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from API 26 on. The id "audio_cache" must match the one
        // getDownloadNotification uses. The channel is low importance, hidden on the lock screen,
        // and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The field initializer already made a cache, so this replaces it only when it is missing
        // or is the shared EMPTY instance.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
            currentCache = new AudioCacheMap(deleteListener);
        }

        // Must be set here. Fields initialize in textual order, so currentCache was built before
        // statusListener was assigned and could not have received it then.
        currentCache.statusListener = statusListener;

        // These action strings must match what FileDownloader broadcasts. The filter lists
        // CATEGORY_DEFAULT, which lets it match broadcasts carrying that category as well as ones
        // carrying none.
        if (downloaderReceiver == null) {
            intentFilter = new IntentFilter("com.cyrevik.bukhatir.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.cyrevik.bukhatir.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.cyrevik.bukhatir.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.cyrevik.bukhatir.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.cyrevik.bukhatir.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();

            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }

        // Registers for AudioCacheSaver results. savingFilename starts empty so the first
        // startSave is not blocked.
        if (saverReceiver == null) {
            intentFilter = new IntentFilter("com.cyrevik.bukhatir.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.cyrevik.bukhatir.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.cyrevik.bukhatir.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();

            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, intentFilter);
                savingFilename = "";
            }
        }

        // Registers for AudioCacheLoader results, including FILE_NOT_FOUND, which the other
        // services do not send.
        if (loaderReceiver == null) {
            intentFilter = new IntentFilter("com.cyrevik.bukhatir.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.cyrevik.bukhatir.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.cyrevik.bukhatir.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.cyrevik.bukhatir.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();

            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, intentFilter);
                loadingFilename = "";
            }
        }

        // Registers for AudioCacheUpdater results, which report downloads the updater recorded
        // into a cache file other than the current one.
        if (updaterReceiver == null) {
            intentFilter = new IntentFilter("com.cyrevik.bukhatir.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.cyrevik.bukhatir.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.cyrevik.bukhatir.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();

            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }

        return;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, not onBind, when a client binds again
        // later. onRebind is not overridden here.
        return true;
    }

    /**
     * Reads the flag that markNotFound writes under "notfound_" plus the filename in the private
     * "AudioCacheService" preferences. It returns false if the flag was never set. filename must
     * not be null, because its length is read without a check.
     */
    static boolean isNotFound(Context context, String filename) {
        boolean deleted = false;
        String key;
        SharedPreferences settings;

        // An empty filename returns false without touching preferences.
        if (filename.length() > 0) {
            settings = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
//noinspection ConstantConditions
            if (settings != null) {
                key = "notfound_" + filename;
                deleted = settings.getBoolean(key, false);
            }
        }

        return deleted;
    }

    // Merges the current cache into the loaded cache of filename, makes that the current cache,
    // deletes its file and marks it as not found.
    private boolean mergeAndDeleteCache(String filename) {
        AudioCacheMap loadedCache;
        File cacheFile;
        String cachePath;

        // Returns false for a null or empty name, for the current file's own name, or when no
        // cache is registered under the name.
        if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
            loadedCache = getCache(filename);
            if (loadedCache != null) {
                // Points the loaded cache's callbacks at this service, since it is about to become
                // current.
                loadedCache.deleteListener = deleteListener;
                loadedCache.statusListener = statusListener;

                // Skips the merge when both are the same object, so a cache is never merged into
                // itself.
                if (loadedCache != currentCache && currentCache != null) {
                    loadedCache.merge(currentCache);
                }
                // The loaded map is registered under currentFilename, not under its own name.
                // Example: with current "b" and loaded "a", a's map with b's entries merged in
                // becomes current and is stored as "b". Then "a" is dropped from the registry, its
                // file is deleted and it is marked not found.
                currentCache = loadedCache;
                putCache(currentFilename, currentCache);

                // getFileStreamPath resolves the name inside the app's private files directory.
                // The deletion runs as a task whose result is ignored.
                cacheFile = getFileStreamPath(filename);
                cachePath = cacheFile.getAbsolutePath();
                if (cacheFile.exists()) {
                    new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                        @Override
                        public final void onResult(boolean deleted) {
                            // The result is not used
                        }
                    }).execute(cachePath);
                }

                // From here on, isNotFound returns true for this filename.
                markNotFound(this, filename);

                // Removes the cache to save memory
                putCache(filename, null);
                // Signals the caller to treat the merge as a change and broadcast LOADED.
                return true;
            }
        }

        return false;
    }

    /**
     * Handles AudioCacheLoader results. The MERGE_AND_DELETE extra selects a second mode in which
     * a loaded file is folded into the current cache and then removed, rather than selected.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, Intent intent) {
            String action;
            String filename;
            boolean mergeAndSave;

            action = intent.getAction();

            if ("com.cyrevik.bukhatir.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.length() > 0) {
                    // The same extra is read for each action, so the caller decides per broadcast
                    // which of the two modes applies.
                    mergeAndSave = intent.getBooleanExtra("com.cyrevik.bukhatir.extra.MERGE_AND_DELETE", false);
                    if (mergeAndSave) {
                        // A failed merge does nothing further. On success, lastUpdateTime is
                        // stamped so the merged content counts as unsaved and the next
                        // saveIfChanged writes it out.
                        if (mergeAndDeleteCache(filename)) {
                            lastUpdateTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            return;
                        }
                    } else if (filename.equals(currentFilename)) {
                        // Only a load of the current file is taken. Its cache replaces the current
                        // one, with the in-memory changes merged in; the cache of any other file
                        // just stays registered under its name.
                        selectCache(filename, true);

                        if (filename.equals(queuedFilename)) {
                            queuedFilename = "";
                        }

                        // A fresh load counts as a change, so the merged in-memory entries are
                        // saved later.
                        lastUpdateTime = System.currentTimeMillis();
                        broadcastLoaded(filename);

                        loadingFilename = "";
                    } else if (filename.equals(loadingFilename)) {
                        loadingFilename = "";
                    }
                }
            } else if ("com.cyrevik.bukhatir.AudioCacheLoader.broadcast.CANCELLED".equals(action)){
                filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null) {
                    if (filename.equals(loadingFilename)) {
                        broadcastCancelled(filename);
                        loadingFilename = "";
                    }
                }
            } else if ("com.cyrevik.bukhatir.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)){
                filename = intent.getStringExtra(EXTRA_FILENAME);
                mergeAndSave = intent.getBooleanExtra("com.cyrevik.bukhatir.extra.MERGE_AND_DELETE", false);
                if (mergeAndSave) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            } else if ("com.cyrevik.bukhatir.AudioCacheLoader.broadcast.ERROR".equals(action)){
                filename = intent.getStringExtra(EXTRA_FILENAME);
                mergeAndSave = intent.getBooleanExtra("com.cyrevik.bukhatir.extra.MERGE_AND_DELETE", false);
                if (! mergeAndSave) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }


            return;
        }
    }

    /**
     * Handles AudioCacheUpdater results. They name the item by the "KEY" extra and its file by
     * "PATH", and cover downloads that FileDownloaderReceiver passed on because they belonged to
     * another cache file.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action;
            String fromUri;
            String toPath;
            boolean autoplay;
            PendingIntent autoplayIntent;

            action = intent.getAction();

            if ("com.cyrevik.bukhatir.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                fromUri = intent.getStringExtra("com.cyrevik.bukhatir.extra.KEY");

                if (fromUri != null && fromUri.length() > 0) {
                    toPath = intent.getStringExtra("com.cyrevik.bukhatir.extra.PATH");

                    // Starts playback only if requested. A PendingIntent that has already been
                    // cancelled is skipped without error.
                    autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                    if (autoplay) {
                        autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ignored) { }
                        }
                    }
                    // Only a URI still pending here is counted down; a non-pending one still gets
                    // its DOWNLOADED broadcast. The clamp below keeps the count at 0 when more
                    // ends arrive than starts were counted, for example for a URI that entered
                    // pendingDownloads through a DOWNLOADING broadcast instead of through
                    // startDownload.
                    if (isPending(fromUri)) {
                        pendingDownloads.remove(fromUri);
                        // The set is dropped once empty; isPending treats null as empty, and
                        // addPendingDownload creates it again when needed.
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                        broadcastDownloaded(fromUri, toPath);
                        activeDownloads--;
                        if (activeDownloads <= 0 ) {
                            activeDownloads = 0;
                            // Saves before leaving the foreground; stopForeground(true) also
                            // removes the download notification.
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(fromUri, toPath);
                    }

                }
            } else if ("com.cyrevik.bukhatir.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // A cancel or error only updates the bookkeeping; no broadcast is sent for it
                // here.
                fromUri = intent.getStringExtra("com.cyrevik.bukhatir.extra.KEY");

                if (fromUri != null && fromUri.length() > 0 && isPending(fromUri)) {
                    pendingDownloads.remove(fromUri);
                    if (pendingDownloads.isEmpty()) {
                        pendingDownloads = null;
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0 ) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.cyrevik.bukhatir.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                fromUri = intent.getStringExtra("com.cyrevik.bukhatir.extra.KEY");

                if (fromUri != null && fromUri.length() > 0 && isPending(fromUri)) {
                    pendingDownloads.remove(fromUri);
                    if (pendingDownloads.isEmpty()) {
                        pendingDownloads = null;
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0 ) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }

            return;
        }
    }

    /**
     * Handles AudioCacheSaver results. A result whose filename is not savingFilename is ignored,
     * for example one from an older save that a save of another file has replaced.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action;
            String filename;

            action = intent.getAction();

            if ("com.cyrevik.bukhatir.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename cannot match, so a result without a name is ignored.
                if (filename != null && filename.equals(savingFilename)) {

                    // Marks the cache as saved as of the save's start, so a status change made
                    // while the save was under way still needs a save.
                    lastSaveTime = saveStartTime;
                    broadcastSaved(filename);
                    savingFilename = "";

                    // Any end of a save, whether saved, cancelled or failed, starts the queued
                    // load, which loadCache skips if that file is already loading.
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.cyrevik.bukhatir.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {

                    // lastSaveTime is left unchanged, so the changes still count as unsaved.
                    broadcastCancelled(filename);
                    savingFilename = "";

                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.cyrevik.bukhatir.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {

                    broadcastError();
                    savingFilename = "";

                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }

            return;
        }
    }

    /**
     * Handles FileDownloader broadcasts. A broadcast counts if its cache-file tag equals
     * currentFilename, or if the current cache tracks the URI, which covers downloads started
     * before the current item changed.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String fromUri;
            String toPath;
            String action;
            String fakePath;
            String message;
            boolean downloadCurrent;
            long progressBytes;
            long totalBytes;
            Notification downloadNotification;
            String filename;

            action = intent.getAction();
            filename = intent.getStringExtra("com.cyrevik.bukhatir.extra.AUDIO_CACHE_FILENAME");
            // The tag is whatever currentFilename was when startDownload sent the request, so
            // after a switch of item it no longer matches.
            downloadCurrent = (filename != null && filename.equals(currentFilename));

            if ("com.cyrevik.bukhatir.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);

                if (fromUri != null && fromUri.length() > 0) {
                    if (downloadCurrent || currentCache.isTracked(fromUri)) {
                        toPath = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);

                        // This URI is added to pendingDownloads without incrementing
                        // activeDownloads; only startDownload increments.
                        currentCache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);

                        addPendingDownload(fromUri);

                        broadcastDownloading(fromUri, toPath);
                    }
                }
            }

            // The DOWNLOADING branch above has no return, but an action can match only one of
            // these strings, so it cannot fall into this branch.
            if ("com.cyrevik.bukhatir.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);

                if (fromUri != null && fromUri.length() > 0) {
                    if (downloadCurrent || currentCache.isTracked(fromUri)) {
                        toPath = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);

                        // The file is marked cached before the status change, so anyone reacting
                        // to the DOWNLOADED status already sees it as cached.
                        currentCache.setCached(fromUri, true);
                        currentCache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);

                        if (intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT);
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }
                        // Evaluated before the URI leaves pendingDownloads, because afterwards
                        // isPending would always be false for it.
                        boolean clearNotification = downloadCurrent || isPending(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        if (clearNotification) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // The download belongs to another cache file: let the updater record it there
                    if (!downloadCurrent) {
                        // For a download tagged with another cache file, AudioCacheUpdater records
                        // it there. This runs even if the current cache also tracked the URI and
                        // was updated above.
                        toPath = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
                        // Nothing is passed on unless the cache filename, URI and path are all
                        // non-empty.
                        if (filename != null && ! filename.isEmpty() && fromUri != null && ! fromUri.isEmpty() && toPath != null && ! toPath.isEmpty()) {
                            // Copies every extra of the original broadcast, autoplay ones
                            // included, and then sets the cache filename, KEY and PATH, which
                            // override any copied values with the same names.
                            Intent msgIntent = new Intent("com.cyrevik.bukhatir.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                msgIntent.putExtras(intent.getExtras());
                            }
                            msgIntent.putExtra("com.cyrevik.bukhatir.extra.AUDIO_CACHE_FILENAME", filename);
                            msgIntent.putExtra("com.cyrevik.bukhatir.extra.KEY", fromUri);
                            msgIntent.putExtra("com.cyrevik.bukhatir.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, msgIntent);
                        }
                    }
                }
                return;
            }

            // Updates the foreground notification, which shares the notification id used by
            // startForeground. For example, "/music/x/42.mp3" shows as "42.mp3". A backslash is
            // looked for only when the path has no '/', and a path with neither is shown whole.
            if ("com.cyrevik.bukhatir.FileDownloader.broadcast.PROGRESS".equals(action)) {
                fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);

                if (fromUri != null && fromUri.length() > 0) {
                    if (downloadCurrent || currentCache.isTracked(fromUri)) {
                        progressBytes = intent.getLongExtra("com.cyrevik.bukhatir.extra.PROGRESS_BYTES", 0);
                        totalBytes = intent.getLongExtra("com.cyrevik.bukhatir.extra.TOTAL_BYTES", 0);
                        // filename is reused for the display name; the cache-file tag read at the
                        // top is no longer needed here.
                        filename = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);

                        if (filename == null) {
                            filename = "";
                        } else {
                            fakePath = filename;

                            int lastSlashIndex = fakePath.lastIndexOf('/');
                            if (lastSlashIndex < 0) {
                                lastSlashIndex = fakePath.lastIndexOf('\\');
                            }

                            if (lastSlashIndex >= 0) {
                                filename = fakePath.substring(lastSlashIndex + 1);
                            }
                        }
                        // Progress bytes and total bytes are cast to int for setProgress. The same
                        // builder is shared with startDownload, which resets the text to empty.
                        downloadNotification = getDownloadNotification().setContentText(filename).setProgress((int) totalBytes, (int) progressBytes, false).build();
                        notificationManager.notify(R.id.audio_download_notification, downloadNotification);
                    }
                }
                return;
            }

            // A cancelled download of the current item is counted down even when it is not
            // pending. Other URIs are counted down only if they are pending.
            if ("com.cyrevik.bukhatir.FileDownloader.broadcast.CANCELLED".equals(action)) {
                fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);

                if (fromUri != null && fromUri.length() > 0) {
                    if (downloadCurrent || currentCache.isTracked(fromUri)) {
                        currentCache.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
                        if (downloadCurrent || isPending(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
                return;
            }

            // Errors follow the same counting rule as cancels, and are also reported to listeners.
            if ("com.cyrevik.bukhatir.FileDownloader.broadcast.ERROR".equals(action)) {
                fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);

                if (fromUri != null && fromUri.length() > 0) {
                    if (downloadCurrent || currentCache.isTracked(fromUri)) {
                        currentCache.setStatus(fromUri, CacheItem.CacheState.ERROR);
                        message = intent.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE);
                        // Without text, the generic error with an empty FILE is sent. With text,
                        // the URI is named, so receivers can pin the error to an item.
                        if (message == null || message.length() <= 0) {
                            broadcastError();
                        } else {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction(AudioCacheService.BROADCAST_ERROR);
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The same extras as broadcastErrorMessage sends.
                            errorIntent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, message);
                            errorIntent.putExtra(AudioCacheService.EXTRA_FILE, fromUri);
                            broadcastManager.sendBroadcast(errorIntent);
                        }
                        if (downloadCurrent || isPending(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }

            return;
        }
    }

    @Override
    public void onDestroy() {
        // Receivers go first so no late result changes state while the service shuts down.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // May start one last save. startSave registers the cache in the static registry, so it
        // stays reachable there after currentCache is cleared below.
        saveIfChanged();

        if (currentCache != null) {
            // Detaches the callbacks, since the cache may live on in the static registry after
            // this instance is gone.
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }

        // From here, the null checks in the public methods return false, an empty path or
        // CacheItem.empty().
        currentCache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        // Only defers to the base class; caches in the static registry stay in memory.
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String command;
        String filename;
        boolean onlyIfChanged;

        // The intent and its action must be non-null, because equals is called on the action. With
        // START_NOT_STICKY the system does not restart the service with a null intent.
        command = intent.getAction();

        if (command.equals(ACTION_DOWNLOAD)) {
            startDownload(intent.getStringExtra(EXTRA_FROM_URI),
                    intent.getBooleanExtra(EXTRA_OVERWRITE, false),
                    intent.getBooleanExtra(EXTRA_AUTOPLAY, false),
                    intent.<PendingIntent>getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
        } else if (command.equals(ACTION_DELETE)) {
            delete(intent.getStringExtra(EXTRA_FROM_URI));
        } else if (command.equals(ACTION_SAVE_CACHE)) {
            // An absent or empty filename falls back to currentFilename. If both are empty, save
            // gets an empty name and startSave does nothing.
            filename = intent.getStringExtra(EXTRA_FILENAME);
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }

            onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            // With ONLY_IF_CHANGED, the save is skipped unless something changed since the last
            // finished save started.
            if (! onlyIfChanged || isSaveNeeded()) {
                save(filename);
            }
        } else if (command.equals(ACTION_LOAD_CACHE)) {
            // Loads the cache of the given filename, or else of the current one
            filename = intent.getStringExtra(EXTRA_FILENAME);
            // A load for a file already being loaded is dropped inside loadCache.
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }
            loadCache(filename);
        }

        // A killed service is not restarted unless start requests are still waiting.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    // Creates the download notification builder on first use
    private NotificationCompat.Builder getDownloadNotification() {
        // The channel id must match the one created in onCreate. setOnlyAlertOnce keeps the
        // frequent progress updates from alerting again, and setOngoing keeps the notification
        // from being swiped away.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory("service")
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true).setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * Created on first use; a repeated URI is stored once.
     */
    private void addPendingDownload(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * This and the broadcast helpers below each send one local broadcast with CATEGORY_DEFAULT and
     * the extras listed with the broadcast constants.
     */
    final void broadcastDownloading(final String fromUri, final String toPath) {
        Intent statusChangeIntent;

        statusChangeIntent = new Intent();
        statusChangeIntent.setAction(AudioCacheService.BROADCAST_DOWNLOADING);
        statusChangeIntent.addCategory(Intent.CATEGORY_DEFAULT);

        statusChangeIntent.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
        statusChangeIntent.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);

        broadcastManager.sendBroadcast(statusChangeIntent);
    }

    final void broadcastDownloaded(final String fromUri, final String toPath) {
        Intent statusChangeIntent;

        statusChangeIntent = new Intent();
        statusChangeIntent.setAction(AudioCacheService.BROADCAST_DOWNLOADED);
        statusChangeIntent.addCategory(Intent.CATEGORY_DEFAULT);

        statusChangeIntent.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
        statusChangeIntent.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);

        broadcastManager.sendBroadcast(statusChangeIntent);
    }

    final void broadcastAlreadyInCache(final String fromUri, final String toPath) {
        Intent statusChangeIntent;

        statusChangeIntent = new Intent();
        statusChangeIntent.setAction(AudioCacheService.BROADCAST_ALREADY_IN_CACHE);
        statusChangeIntent.addCategory(Intent.CATEGORY_DEFAULT);

        statusChangeIntent.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
        statusChangeIntent.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);

        broadcastManager.sendBroadcast(statusChangeIntent);
    }

    /**
     * Here EXTRA_TO_PATH carries the path of the deleted file.
     */
    final void broadcastDeleted(final String fromUri, final String toPath) {
        Intent statusChangeIntent;

        statusChangeIntent = new Intent();
        statusChangeIntent.setAction(AudioCacheService.BROADCAST_DELETED);
        statusChangeIntent.addCategory(Intent.CATEGORY_DEFAULT);

        statusChangeIntent.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
        statusChangeIntent.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);

        broadcastManager.sendBroadcast(statusChangeIntent);
    }

    /**
     * The item key goes in EXTRA_FILE, not EXTRA_FROM_URI, matching the other ERROR broadcasts.
     */
    final void broadcastErrorMessage(final String fromUri, final String message) {
        Intent statusChangeIntent;

        statusChangeIntent = new Intent();
        statusChangeIntent.setAction(AudioCacheService.BROADCAST_ERROR);
        statusChangeIntent.addCategory(Intent.CATEGORY_DEFAULT);

        statusChangeIntent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, message);
        statusChangeIntent.putExtra(AudioCacheService.EXTRA_FILE, fromUri);

        broadcastManager.sendBroadcast(statusChangeIntent);
    }

    final void broadcastSaved(final String filename) {
        Intent statusChangeIntent;

        statusChangeIntent = new Intent();
        statusChangeIntent.setAction(AudioCacheService.BROADCAST_SAVED);
        statusChangeIntent.addCategory(Intent.CATEGORY_DEFAULT);

        statusChangeIntent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(statusChangeIntent);
    }

    final void broadcastLoaded(final String filename) {
        Intent statusChangeIntent;

        statusChangeIntent = new Intent();
        statusChangeIntent.setAction(AudioCacheService.BROADCAST_LOADED);
        statusChangeIntent.addCategory(Intent.CATEGORY_DEFAULT);

        statusChangeIntent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(statusChangeIntent);
    }

    final void broadcastCancelled(final String filename) {
        Intent statusChangeIntent;

        statusChangeIntent = new Intent();
        statusChangeIntent.setAction(AudioCacheService.BROADCAST_CANCELLED);
        statusChangeIntent.addCategory(Intent.CATEGORY_DEFAULT);

        statusChangeIntent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(statusChangeIntent);
    }

    /**
     * Returns true when the URI is already pending, when its file is already cached and present,
     * or when a download starts. It returns false when currentCache is null, the URI is null or
     * empty, or the device is offline and the file is not usable from the cache.
     */
    public final boolean startDownload(final String fromUri, final boolean forceOverwrite, final boolean autoplay, final PendingIntent autoplayIntent) {
        Intent downloadIntent;
        Notification downloadNotification;
        boolean started = false;
        File dir;

        // Checked first, so a repeat request for a pending URI returns true without a second
        // download, even when forceOverwrite is set.
        if (isPending(fromUri)) {
            return true;
        }

        if (currentCache != null && fromUri != null && fromUri.length() > 0) {
            String toPath;

            // An entry marked cached whose file has disappeared falls through to a fresh download.
            // For example, a URI cached at a path since deleted gets status QUEUED and a new
            // download.
            if (! forceOverwrite && currentCache.isInCache(fromUri)) {
                toPath = currentCache.getFilePath(fromUri);
                File file = new File(toPath);
                if (file.exists()) {
                    currentCache.setStatus(fromUri, CacheItem.CacheState.READY);
                    started = true;
                    broadcastAlreadyInCache(fromUri, toPath);
                }
            }

            // Offline, a non-cached URI is left with its status unchanged and false is returned.
            if (! started && ConnectivityChecker.isConnected()) {
                currentCache.setStatus(fromUri, CacheItem.CacheState.QUEUED);

                // Create path to file
                dir = new File(currentCache.getDirectory());
                // The return value is ignored; mkdirs also returns false when the directory
                // already exists.
                dir.mkdirs();

                // Determine filename
                toPath = currentCache.createFilename(fromUri);
                currentCache.setFilename(fromUri, toPath);

                downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra(EXTRA_FROM_URI, fromUri);
                downloadIntent.putExtra(EXTRA_TO_PATH, currentCache.getFilePath(fromUri));

                // Audio is requested, and text/html responses are listed as unacceptable through
                // the extra below.
                downloadIntent.putExtra(EXTRA_ACCEPT_CONTENT_TYPE, "audio/*");

                downloadIntent.putExtra(EXTRA_AUTOPLAY, autoplay);
                // Tags the download with the cache file current at this moment, which
                // FileDownloaderReceiver later compares with currentFilename.
                downloadIntent.putExtra("com.cyrevik.bukhatir.extra.AUDIO_CACHE_FILENAME", currentFilename);
                downloadIntent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());

                if (autoplayIntent != null) {
                    downloadIntent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
                }
                // forceOverwrite only bypasses the cached-file shortcut above; the downloader is
                // always told false here.
                downloadIntent.putExtra(EXTRA_OVERWRITE, false);
                ArrayList<String> urlBlackList = new ArrayList<>();
                urlBlackList.add("text/html");
                downloadIntent.putStringArrayListExtra("com.cyrevik.bukhatir.extra.UNACCEPTABLE_MIME_TYPES", urlBlackList);

                // Only a download that starts counts as active and enters the foreground; its end
                // counts it down.
                downloadNotification = getDownloadNotification().setContentText("").build();
                // Every started download calls startForeground with the same notification id, so
                // one notification stands for all of them.
                activeDownloads++;
                startForeground(R.id.audio_download_notification, downloadNotification);

                started = true;
                startService(downloadIntent);
                addPendingDownload(fromUri);
            }
        }

        return started;
    }

    public final boolean download(String fromUri) {
        // A plain download: it reuses a present cached file, has no autoplay, and has no
        // PendingIntent.
        return startDownload(fromUri, false, false, null);
    }

    final boolean isPending(String filename) {
        // The argument is a URI key, matched against pendingDownloads; null or an absent set gives
        // false.
        return (pendingDownloads != null && filename != null && pendingDownloads.contains(filename));
    }

    private void saveIfChanged() {
        // With an empty currentFilename, startSave starts nothing even when changes exist.
        if (isSaveNeeded()) {
            startSave(currentFilename, currentCache);
        }
    }

    /**
     * For example, a change at 5000 ms after a save started at 4000 ms needs a save. A save
     * started at 6000 ms clears it once it finishes.
     */
    private boolean isSaveNeeded() {
        return (lastUpdateTime > lastSaveTime);
    }

    /**
     * Writes with apply(), which commits to disk in the background; the flag is visible in memory
     * to isNotFound right away. A null or empty name writes nothing.
     */
    private static void markNotFound(Context context, String filename) {
        SharedPreferences.Editor editor;
        SharedPreferences settings;
        String key;

        if (filename != null && filename.length() > 0) {
            settings = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (settings != null) {
                editor = settings.edit();
                if (editor != null) {
                    key = "notfound_" + filename;
                    editor.putBoolean(key, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * The argument is a URI key. It returns true when the device is online and the item is in the
     * cache, even if its path is empty or the later deletion fails. It returns false offline, when
     * currentCache is null, or when the key is null, empty or not cached.
     */
    public final boolean delete(String filename) {
        String filepath;
        File file;
        boolean started = false;

        if (currentCache != null && filename != null && filename.length() > 0) {
            // Deletion is refused offline, so false is returned and the file stays.
            if (ConnectivityChecker.isConnected()) {
                if (currentCache.isInCache(filename)) {
                    filepath = currentCache.getFilePath(filename);
                    if (filepath != null && filepath.length() > 0) {
                        file = new File(filepath);
                        if (file.exists()) {
                            final String finalFile = filepath;
                            final String finalFilename = filename;
                            final AudioCacheMap cache = currentCache;
                            new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                                @Override
                                public final void onResult(boolean success) {
                                    // The cache that held the file is updated, even if the
                                    // current cache was switched or dropped meanwhile.
                                    if (success) {
                                        cache.setCached(finalFilename, false);
                                        cache.setStatus(finalFilename, CacheItem.CacheState.READY);
                                        broadcastDeleted(finalFilename, finalFile);
                                    } else {
                                        broadcastErrorMessage(finalFilename, getString(R.string.unable_to_delete_file, finalFile));
                                    }
                                }
                            }).execute(filepath);
                        } else {
                            // When the file is already gone, the entry is marked not cached and
                            // READY right away, with no DELETED broadcast.
                            currentCache.setCached(filename, false);
                            currentCache.setStatus(filename, CacheItem.CacheState.READY);
                        }
                    }
                    started = true;
                }
            }
        }

        return started;
    }

    /**
     * The queries below read only currentCache and return false, "" or CacheItem.empty() when it
     * is null.
     */
    public final boolean isTracked(String filename) {
        boolean success = false;

        if (currentCache != null) {
            success = currentCache.isTracked(filename);
        }

        return success;
    }

    public final boolean isInCache(String filename) {
        boolean success = false;

        if (currentCache != null) {
            success = currentCache.isInCache(filename);
        }

        return success;
    }

    public final CacheItem getCacheItem(String filename) {
        CacheItem item;

        if (currentCache != null) {
            item = currentCache.getItem(filename);
        } else {
            item = CacheItem.empty();
        }

        return item;
    }

    public final String getFilePath(String filename) {
        String filepath = "";

        if (currentCache != null) {
            filepath = currentCache.getFilePath(filename);
        }

        return filepath;
    }

    /**
     * The setters below change only the current cache; with no current cache they do nothing.
     */
    @Override
    public final void setProgress(String filename, int progress) {
        if (currentCache != null) {
            currentCache.setProgress(filename, progress);
        }
    }

    public final void setStatus(String filename, CacheItem.CacheState status) {
        if (currentCache != null) {
            currentCache.setStatus(filename, status);
        }
    }

    /**
     * "Persisted" here maps to the cache's cached flag.
     */
    public final void setPersisted(String filename, boolean persisted) {
        if (currentCache != null) {
            currentCache.setCached(filename, persisted);
        }
    }

    /**
     * If no cache is registered under filename, an empty one is registered and made current, and a
     * load is requested. When LOADED for that name arrives while it is still current, the receiver
     * calls this again, and whatever is registered then becomes current, merged with the map in
     * use if it is a different object.
     */
    final void selectCache(String filename, boolean mergeFrom) {
        AudioCacheMap loadedCache = getCache(filename);
        if (loadedCache == null) {
            // mergeFrom has no effect on this path; the previous current cache is replaced, not
            // merged.
            currentCache = new AudioCacheMap(deleteListener);
            currentCache.statusListener = statusListener;
            putCache(filename, currentCache);
            loadCache(filename);
        } else {
            loadedCache.deleteListener = deleteListener;
            loadedCache.statusListener = statusListener;
            // Merge the previous cache into the loaded one
            if (mergeFrom && currentCache != null && loadedCache != currentCache) {

                loadedCache.merge(currentCache);
            }
            currentCache = loadedCache;
        }

        // Set in both branches. From here on, download broadcasts tagged with the old name count
        // as current only if the new cache tracks their URI.
        currentFilename = filename;
    }

}
