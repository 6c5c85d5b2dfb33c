/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome to the app through local broadcasts. Each step records a PlaylistStatus
 * both in a field and in private SharedPreferences, so getStatus, isLoading, isExpanding and
 * isSaving can read progress from any component. A successful load or expand replaces the static
 * currentPlaylist. Later expand and save requests work on that playlist, so one of them needs a
 * load or expand to have succeeded first. Cancel requests skip the queue in onStartCommand and
 * mark the file or expander in use as cancelled.
 */
package com.cyrevik.bukhatir;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio24244_PlaylistManager extends IntentService {
    private static final String ACTION_CANCEL = "com.cyrevik.bukhatir.Audio24244.PlaylistManager.action.CANCEL";
    private static final String ACTION_EXPAND = "com.cyrevik.bukhatir.Audio24244.PlaylistManager.action.EXPAND";
    private static final String ACTION_LOAD = "com.cyrevik.bukhatir.Audio24244.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.cyrevik.bukhatir.Audio24244.PlaylistManager.action.SAVE";
    private static final String BROADCAST_ERROR = "com.cyrevik.bukhatir.Audio24244.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.cyrevik.bukhatir.Audio24244.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.cyrevik.bukhatir.Audio24244.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.cyrevik.bukhatir.Audio24244.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.cyrevik.bukhatir.Audio24244.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.cyrevik.bukhatir.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILENAME = "com.cyrevik.bukhatir.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.cyrevik.bukhatir.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.cyrevik.bukhatir.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.cyrevik.bukhatir.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.cyrevik.bukhatir.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.cyrevik.bukhatir.PlaylistManager.extra.STATUS";
    private static final String EXTRA_TITLES_RES_ID = "com.cyrevik.bukhatir.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.cyrevik.bukhatir.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String PLAYLIST_STATE_PREF_KEY_STATUS = "STATUS";
    private static final String PLAYLIST_STATE_PREF_NAME = "com.cyrevik.bukhatir.Audio24244.PlaylistManager";
    /**
     * Shared by every instance and by static callers. It is set only by a successful load or
     * expand or through setCurrentPlaylist, and it is the input of expand and save.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Set on the main thread in onStartCommand and read on the worker thread, hence volatile. It
     * is never reset, so it stays true for the rest of this instance.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Hold the file or expander of the running request, so that onStartCommand and onDestroy can
     * cancel it from the main thread.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * In-memory copy of the last status written by setStatus; the broadcasts read it for their
     * status extra.
     */
    private volatile PlaylistStatus status;

    public Audio24244_PlaylistManager() {
        super("Audio24244_PlaylistManager");
        this.status = PlaylistStatus.UNKNOWN;
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so the file loads however old
     * it is. Without this extra, onHandleIntent would default to one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio24244_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the loaded playlist, or null on cancellation, failure, staleness or a missing file.
     * The clock is read before loading, so the age is measured from when the request started. A
     * cancelled or FAILED load returns null without changing the status, which stays LOADING from
     * onHandleIntent.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        this.playlistFile = new Playlist.PlaylistFile();
        if (this.playlistFile == null) {
            return null;
        }
        try {
            long nowMillisecs = System.currentTimeMillis();
            this.playlistFile.load(this, filename);
            if (this.playlistFile.isCancelled() || this.playlistFile.state == Playlist.PlaylistFile.State.FAILED) {
                return null;
            }
            long playlistAgeMillisecs = nowMillisecs - this.playlistFile.timestampMillis;
            // A positive limit rejects files that are too old and also timestamps in the future,
            // which give a negative age. Example: with a limit of 86,400,000 ms and a file saved
            // 90,000,000 ms before now, the age exceeds the limit, so the status becomes STALE and
            // null is returned.
            if (maxAgeMillisecs > 0 && (playlistAgeMillisecs < 0 || playlistAgeMillisecs > maxAgeMillisecs)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            Playlist playlist = new Playlist(this.playlistFile, this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is notified here, before onHandleIntent sends the loaded broadcast.
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
            return null;
        }
    }

    /**
     * Reads the persisted status, so it works from any component. With no stored value it answers
     * UNKNOWN.
     */
    static PlaylistStatus getStatus(ContextWrapper ctx) {
        SharedPreferences playlistState = ctx.getSharedPreferences(PLAYLIST_STATE_PREF_NAME, Context.MODE_PRIVATE);
        return (playlistState == null || !playlistState.contains(PLAYLIST_STATE_PREF_KEY_STATUS)) ? PlaylistStatus.UNKNOWN : PlaylistStatus.valueOf(playlistState.getString(PLAYLIST_STATE_PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
    }

    /**
     * Matches the start of every ACTION_ and BROADCAST_ string, but not the extras, which use a
     * different prefix.
     */
    public static String getActionPrefix() {
        return "com.cyrevik.bukhatir.Audio24244.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Writes the playlist to a private app file and broadcasts PLAYLIST_SAVED with the filename. A
     * null playlist, a null or empty filename, or an IOException from opening, writing, flushing
     * or closing ends in ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            this.playlistFile = new Playlist.PlaylistFile(playlist);
            if (this.playlistFile == null) {
                return;
            }
            try {
                Playlist.PlaylistFile file = this.playlistFile;
                // The file state lets onDestroy and onStartCommand see that a write is in
                // progress.
                file.state = Playlist.PlaylistFile.State.WRITING;
                DataOutputStream oStream = null;
                try {
                    oStream = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, Context.MODE_PRIVATE)));
                    file.write(oStream);
                    file.state = Playlist.PlaylistFile.State.DONE;
                } catch (IOException e) {
                    file.state = Playlist.PlaylistFile.State.FAILED;
                    // Rethrown so that the outer catch leads to the ERROR_SAVING path below
                    // instead of the success broadcast.
                    throw e;
                } finally {
                    // An exception from flush or close also ends in ERROR_SAVING, even after the
                    // state was set to DONE. The stream is closed even when flush fails.
                    if (oStream != null) {
                        try {
                            oStream.flush();
                        } finally {
                            oStream.close();
                        }
                    }
                }
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory("android.intent.category.DEFAULT");
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                this.broadcastManager.sendBroadcast(broadcastIntent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the field and the shared preference together. commit writes synchronously, so a
     * getStatus call made right afterwards sees the new value. Call this before broadcastError,
     * which reports the field.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        SharedPreferences playlistState = getSharedPreferences(PLAYLIST_STATE_PREF_NAME, Context.MODE_PRIVATE);
        if (playlistState != null) {
            SharedPreferences.Editor psEditor = playlistState.edit();
            if (psEditor != null) {
                psEditor.putString(PLAYLIST_STATE_PREF_KEY_STATUS, newStatus.name());
                psEditor.commit();
            }
        }
    }

    /**
     * The filename and the playlist id are both optional and are added only when not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory("android.intent.category.DEFAULT");
        broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper ctx) {
        return getStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and also as saving in isSaving, since an expand can end
     * with a save.
     */
    static boolean isLoading(ContextWrapper ctx) {
        PlaylistStatus status = getStatus(ctx);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper ctx) {
        PlaylistStatus status = getStatus(ctx);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any request runs, since every broadcast path uses this manager.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A file being written during SAVING is left untouched. A read, or a write outside saving,
        // is marked cancelled, and so is a pending or running expander.
        if (this.status != PlaylistStatus.SAVING && this.playlistFile != null && (this.playlistFile.state == Playlist.PlaylistFile.State.READING || this.playlistFile.state == Playlist.PlaylistFile.State.WRITING)) {
            this.playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
        }
        if (this.playlistExpander != null && (this.playlistExpander.state == Playlist.PlaylistExpander.State.PENDING || this.playlistExpander.state == Playlist.PlaylistExpander.State.RUNNING)) {
            this.playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            String filename;
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // The max age falls back to one day when the extra is absent.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // A null or empty name reports ERROR_LOADING without touching any file.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                // Cancellation is checked after loading and wins over a successful result. The
                // cancel flag, a cancelled file or a cancelled expander reports CANCELLED_LOADING
                // and leaves currentPlaylist unchanged.
                if (this.cancelled || !((this.playlistFile == null || !this.playlistFile.isCancelled()) && (this.playlistExpander == null || !this.playlistExpander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory("android.intent.category.DEFAULT");
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
                    this.broadcastManager.sendBroadcast(broadcastIntent);
                } else {
                    // The status extra tells why nothing was loaded: STALE, NOT_FOUND,
                    // ERROR_LOADING, or LOADING when the file ended in FAILED.
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                    notLoadedIntent.putExtra(EXTRA_STATUS, this.status.name());
                    notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                    this.broadcastManager.sendBroadcast(notLoadedIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expanding needs a playlist from an earlier load or expand.
                Playlist rawOldPlaylist = currentPlaylist;
                if (rawOldPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // The old id is kept for the error and cancel broadcasts below.
                String rawOldPlaylistId = rawOldPlaylist.playlistId;
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns off saving afterwards. A missing one does not, and
                // savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist newPlaylist = null;
                if (this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, rawOldPlaylist.playlistId);
                } else if (rawOldPlaylist != null) {
                    Resources r = getResources();
                    if (r != null) {
                        // The expander starts from the old playlist's id and size. The track,
                        // shuffle, position and repeat settings are copied onto it before expand
                        // runs.
                        this.playlistExpander = new Playlist.PlaylistExpander(rawOldPlaylist.playlistId, rawOldPlaylist.size());
                        if (this.playlistExpander != null) {
                            String[] rawFiles = r.getStringArray(filesResId);
                            String[] rawTitles = r.getStringArray(titlesResId);
                            String[] rawDescriptions = r.getStringArray(descriptionsResId);
                            String[] rawTrackTypes = r.getStringArray(trackTypesResId);
                            Playlist.PlaylistExpander playlistExpander = this.playlistExpander;
                            playlistExpander.currentTrack = rawOldPlaylist.currentTrack;
                            playlistExpander.shuffleMode = rawOldPlaylist.shuffleMode;
                            playlistExpander.currentPosition = rawOldPlaylist.currentPosition;
                            playlistExpander.repeatMode = rawOldPlaylist.repeatMode;
                            newPlaylist = playlistExpander.expand(rawFiles, rawTitles, rawDescriptions, rawTrackTypes).toPlaylist();
                        }
                    }
                }
                // Only an expander that was not cancelled leads to the success or error paths. A
                // cancelled one reports CANCELLED_EXPANDING with the old id.
                if (this.playlistExpander == null || !this.playlistExpander.isCancelled()) {
                    if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the old playlist; currentPlaylist is replaced by
                        // the new one only afterwards.
                        AudioService.onPlaylistExpanded(rawOldPlaylist);
                        if (newPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory("android.intent.category.DEFAULT");
                            currentPlaylist = newPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.playlistId);
                            this.broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        if (saveAfterExpanding) {
                            // The save goes through savePlaylist, so the status moves from
                            // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                            savePlaylist(newPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, rawOldPlaylistId);
                    }
                    return;
                }
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, rawOldPlaylistId);
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist reads the static currentPlaylist, so a save before any load or
                // expand reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else {
                // A cancel action was already handled in onStartCommand, so nothing is left to do
                // here.
                ACTION_CANCEL.equals(action);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as soon as the intent arrives, so a cancel takes effect while an
        // earlier request is still running on the worker thread. The intent is still passed to the
        // superclass afterwards.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (this.playlistFile != null) {
                this.playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
            }
            if (this.playlistExpander != null) {
                this.playlistExpander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
