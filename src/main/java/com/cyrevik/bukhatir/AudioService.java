/*
 * Plays one playlist at a time. Intents in onStartCommand and calls from bound screens drive play,
 * pause, stop and track steps, and MediaPlayer callbacks and audio-focus changes move the state
 * on. Every state change goes through setState, which copies it into the playlist and broadcasts
 * it; play and stop also broadcast track and now-playing text changes. A play request for a
 * playlist not yet held is parked in pendingPlaylistId and pendingTrack, and onPlaylistLoaded
 * completes it by posting to the main-thread handler. The static instance is set in onCreate and
 * cleared in onDestroy.
 */
package com.cyrevik.bukhatir;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of a playlist with MediaPlayer: asset tracks from the playlist's folder, files
 * in the audio cache, and remote or live-stream addresses. Activities bind to it and command it
 * with intents; it reports on the local broadcast manager.
 */
public class AudioService extends Service implements
        MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener,
        AudioManager.OnAudioFocusChangeListener {

    /**
     * Stopped has no track, and Preparing lasts from setDataSource until onPrepared; only Playing
     * and Paused count as having a track (see hasTrack).
     */
    enum State {
        Stopped,
        Preparing,
        Playing,
        Paused
    }

    private static final String ACTION_PLAY = "com.cyrevik.bukhatir.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.cyrevik.bukhatir.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.cyrevik.bukhatir.audio.action.STOP";
    private static final String ACTION_PREV = "com.cyrevik.bukhatir.audio.action.PREV";
    private static final String ACTION_NEXT = "com.cyrevik.bukhatir.audio.action.NEXT";
    /**
     * BROADCAST and EXTRA are prefixes: event names and extra keys are appended to them, e.g.
     * BROADCAST + "STATE_CHANGED".
     */
    private static final String BROADCAST = "com.cyrevik.bukhatir.broadcast.";
    private static final String EXTRA = "com.cyrevik.bukhatir.extra.";

    // the cache that the app's screens share (see Audio24244's cacheConnection)
    private static final String CACHE_FILENAME = "audio_cache.dat";

    // how often a stream that fails is tried again
    private static final int MAX_RETRIES = 3;

    // the running service, for the playlist manager's notices
    private static volatile AudioService instance;

    /**
     * Counts stream retries made from onError; once it reaches MAX_RETRIES, a stream error ends in
     * fail instead of another replay.
     */
    public int retryCount;

    /**
     * onPlaylistLoaded posts to this handler, so a load that finished on the manager's thread
     * starts playback on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    private AudioManager audioManager;
    private MediaPlayer player;
    private Playlist playlist;
    private AudioItem currentItem;
    private State state = State.Stopped;
    /**
     * Set in play only when the track is neither an asset nor a cached file, so the player reads
     * item.uri directly; onError retries only in this case.
     */
    private boolean streaming;
    // resume when audio focus comes back after a transient loss
    private boolean autoResume;
    // a play request that waits for its playlist to be loaded
    private String pendingPlaylistId;
    /**
     * -1 asks for no particular track, and play then falls back to the playlist's cursor or 0.
     */
    private int pendingTrack = -1;

    /**
     * Called by the playlist manager on its thread when it has loaded a playlist. A play request
     * that waited for it is carried out.
     */
    static void onPlaylistLoaded(final Playlist loaded) {
        // instance is read once into a local, so the check and the post use the same service even
        // if onDestroy clears the field meanwhile.
        final AudioService service = instance;

        if (service != null && loaded != null) {
            service.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Only the playlist the parked request waits for is taken; loads of other
                    // playlists, and any load once pendingPlaylistId is null, are ignored.
                    if (loaded.playlistId != null && loaded.playlistId.equals(service.pendingPlaylistId)) {
                        service.pendingPlaylistId = null;
                        service.setPlaylist(loaded);
                        service.play(service.pendingTrack);
                    }
                }
            });
        }
    }

    /**
     * Called by the playlist manager when it has expanded a playlist. Screens hand the expanded
     * playlist over themselves, so nothing waits on this here.
     */
    static void onPlaylistExpanded(Playlist playlist) {
    }

    /**
     * These getters give out the action strings, so callers can build intents for onStartCommand
     * without the private constants.
     */
    String getPlayAction() {
        return ACTION_PLAY;
    }

    String getPauseAction() {
        return ACTION_PAUSE;
    }

    String getStopAction() {
        return ACTION_STOP;
    }

    String getPrevAction() {
        return ACTION_PREV;
    }

    String getNextAction() {
        return ACTION_NEXT;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Published so the static onPlaylistLoaded can reach the running service.
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent yields a null action, which matches no branch, so nothing is done.
        String action = intent != null ? intent.getAction() : null;

        if (ACTION_PLAY.equals(action)) {
            int track = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
            String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");

            // A request that names a playlist other than the one held is parked; one with no id,
            // or with the held id, plays at once.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.playlistId))) {
                // the track's playlist is not here: have it loaded, and play when it arrives
                pendingPlaylistId = playlistId;
                pendingTrack = track;
                // The caller supplies the intent that starts the load; without it the request
                // stays parked until a load of that id arrives.
                PendingIntent load = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");

                try {
                    if (load != null) {
                        load.send();
                    }
                } catch (PendingIntent.CanceledException e) {
                    // Clearing the parked id means no later load of that playlist starts this
                    // request.
                    pendingPlaylistId = null;
                }
            } else {
                play(track);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREV.equals(action)) {
            // The cursor moves first, and play runs only when it lands on a track; e.g. Next on
            // the last track with repeat off returns false and playback goes on unchanged.
            if (playlist != null && playlist.movePrevious()) {
                play(playlist.getCurrentIndex());
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.moveNext(Playlist.AdvanceMode.MANUAL)) {
                play(playlist.getCurrentIndex());
            }
        }

        // START_NOT_STICKY: after the system kills the service it is not recreated with a null
        // intent.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        // Focus is given up so the system stops sending focus changes to a destroyed service.
        audioManager.abandonAudioFocus(this);

        // instance is cleared only while it still points to this service.
        if (instance == this) {
            instance = null;
        }

        super.onDestroy();
    }

    Playlist getPlaylist() {
        return playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    State getState() {
        return state;
    }

    boolean isPlaying() {
        return state == State.Playing;
    }

    boolean isPaused() {
        return state == State.Paused;
    }

    boolean isStopped() {
        return state == State.Stopped;
    }

    /**
     * True while a track is fetched from its remote address as it plays.
     */
    boolean isStreaming() {
        return streaming && state != State.Stopped;
    }

    /**
     * True while a track is ready to play or playing, so that its position and length are known.
     */
    boolean hasTrack() {
        return player != null && (state == State.Playing || state == State.Paused);
    }

    AudioItem getCurrentItem() {
        return currentItem;
    }

    String getNowPlayingText() {
        if (currentItem == null) {
            return "";
        }

        // Falls back to the address when the title is null or empty.
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
    }

    int getDuration() {
        // -1 while hasTrack is false, so the player is only queried after onPrepared.
        return hasTrack() ? player.getDuration() : -1;
    }

    int getCurrentPosition() {
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    void seekTo(int millis) {
        if (hasTrack()) {
            player.seekTo(millis);
            // The broadcast carries the requested millis, not a position read back from the
            // player.
            broadcastManager.sendBroadcast(event("POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", millis));
        }
    }

    Playlist.RepeatMode getRepeatMode() {
        // Without a playlist the defaults OFF here and SEQUENTIAL below are reported, and
        // setRepeatMode drops the mode.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Plays the track at index, or the current one when index is not a track of the playlist. A
     * paused track is resumed.
     */
    private void play(int index) {
        // With no playlist or an empty one nothing happens and the state stays as it was.
        if (playlist == null || playlist.size() == 0) {
            return;
        }

        if (!playlist.isValidIndex(index)) {
            // An invalid index falls back to the cursor, else 0; e.g. index -1 with cursor 3 in a
            // 5-track list plays track 3.
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }

        AudioItem item = playlist.getItem(index);
        playlist.setCurrentIndex(index);

        // The same item object while paused is resumed without preparing again, so its position is
        // kept; identity, not equals, is compared.
        if (state == State.Paused && item == currentItem) {
            resume();
            return;
        }

        // The old player is released; only the new one passes the mp == player check in
        // onPrepared.
        releasePlayer();
        currentItem = item;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);

        try {
            String cachedPath = getCachedPath(item.uri);
            streaming = false;

            // Sources are tried in order: an asset in the playlist's folder, then a cached
            // download, then the remote address, the only case marked streaming.
            if (item.isAsset()) {
                AssetFileDescriptor fd = getAssets().openFd(Playlist.getAssetPath(playlist.folder, item.uri));
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // The descriptor may be closed once setDataSource returns, as MediaPlayer allows.
                fd.close();
            } else if (cachedPath != null) {
                player.setDataSource(cachedPath);
            } else {
                streaming = true;
                player.setDataSource(item.uri);
            }

            // Preparing and the track broadcasts go out before prepareAsync, so listeners show the
            // new track while it loads; onPrepared then starts it.
            setState(State.Preparing);
            broadcastManager.sendBroadcast(event("TRACK_CHANGED"));
            broadcastManager.sendBroadcast(event("NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText()));
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail(item);
        }
    }

    private void resume() {
        // Reached only with a prepared player: from onPrepared, from play for the paused item, or
        // on a focus gain while Paused.
        player.start();
        setState(State.Playing);
    }

    private void pause() {
        // Only Playing can pause; calls while Preparing or Stopped are ignored.
        if (state == State.Playing) {
            player.pause();
            setState(State.Paused);
        }
    }

    private void stop() {
        // The playlist and its cursor are kept, so a later play can start again from the cursor.
        releasePlayer();
        currentItem = null;
        streaming = false;
        audioManager.abandonAudioFocus(this);
        setState(State.Stopped);
        broadcastManager.sendBroadcast(event("NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", ""));
    }

    private void fail(AudioItem item) {
        // stop runs first, so listeners get Stopped before ERROR.
        stop();
        broadcastManager.sendBroadcast(event("ERROR").putExtra(EXTRA + "ERROR_MESSAGE",
                getString(R.string.unable_to_play, item.title != null ? item.title : item.uri)));
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Callbacks from a player that a newer play has replaced are ignored.
        if (mp == player) {
            // Focus is asked for only when a track is ready, not while it prepares, and playback
            // starts right after.
            audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            resume();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // AUTOMATIC lets ONE_TRACK replay the same index; when no next track remains, playback
        // stops.
        if (playlist != null && playlist.moveNext(Playlist.AdvanceMode.AUTOMATIC)) {
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        AudioItem item = currentItem;

        // Only streams are retried, by replaying the current index; returning true tells
        // MediaPlayer the error is handled, so onCompletion is not called for it.
        if (streaming && retryCount < MAX_RETRIES) {
            retryCount++;
            play(playlist.getCurrentIndex());
        } else if (item != null) {
            fail(item);
        }

        return true;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // Ducking is treated as a transient loss; a permanent loss pauses without a later resume,
        // and a gain resumes only after a transient loss.
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                if (state == State.Playing) {
                    pause();
                    // Set only when playback was actually running, so a pause the user made is not
                    // undone when focus returns.
                    autoResume = true;
                }
                break;

            case AudioManager.AUDIOFOCUS_GAIN:
                if (autoResume && state == State.Paused) {
                    resume();
                }
                // Each gain clears the flag, so one transient loss yields at most one automatic
                // resume.
                autoResume = false;
                break;

            case AudioManager.AUDIOFOCUS_LOSS:
                autoResume = false;
                pause();
                break;
        }
    }

    private void setState(State newState) {
        // The state is copied into the playlist, so Playlist.toJson saves it, and STATE carries
        // the enum name, e.g. "Paused".
        state = newState;

        if (playlist != null) {
            playlist.state = newState;
        }

        broadcastManager.sendBroadcast(event("STATE_CHANGED").putExtra(EXTRA + "STATE", newState.name()));
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private static Intent event(String name) {
        // Each event carries CATEGORY_DEFAULT, so a receiver's filter must list that category to
        // match.
        return new Intent(BROADCAST + name).addCategory(Intent.CATEGORY_DEFAULT);
    }

    /**
     * The downloaded copy of uri in the shared audio cache, or null when there is none.
     */
    private static String getCachedPath(String uri) {
        AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILENAME);

        if (cache != null && cache.isInCache(uri)) {
            String path = cache.getFilePath(uri);

            // A cache entry whose file is gone counts as uncached, so the track streams from its
            // address.
            if (new File(path).exists()) {
                return path;
            }
        }

        return null;
    }
}
