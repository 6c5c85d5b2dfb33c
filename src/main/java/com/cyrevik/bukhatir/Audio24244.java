/*
 * Shows one playlist of audio tracks and controls playback through a bound AudioService, while a
 * bound AudioCacheService handles downloads and cache records for the same rows. When
 * Playlist.isExpandable says so, the playlist comes from the Audio24244_PlaylistManager service:
 * it is loaded or expanded there, and the results come back as local broadcasts to
 * PlaylistManagerReceiver. Otherwise onCreate builds the playlist from string-array resources.
 * Shuffle and repeat modes are kept in shared preferences and copied into both the activity's
 * playlist and the service's playlist. onStart binds both services and registers three receivers,
 * and onStop saves the playlist, cancels the cache sync, unbinds and unregisters, so the service
 * fields are only usable between the connection callbacks and onStop. Track context menu entries
 * lead to ringtone setting behind a write-settings step and a storage-permission step, to sharing,
 * and to a track info dialog filled by background metadata tasks.
 */
package com.cyrevik.bukhatir;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Listens for clicks on the music control buttons and for the adapter's track click and context
 * menu callbacks. Screen state lives in instance fields, and the ones that must survive recreation
 * are written and read under fixed keys in onSaveInstanceState and onCreate.
 */
public class Audio24244 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener,
        PlaylistAdapter.ContextMenuListener {

    private static boolean initialized = true;
    /**
     * Background colour for the music controls. It is set only when onToolbarSwatchReady receives
     * a colour other than -1.
     */
    private int toolbarColor;
    /**
     * Obtained in onCreate. onStart and onStop use it to register and unregister the receivers, so
     * the broadcasts they handle are local to the app process.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so every instance of this activity shares one checker. isParentReachable is its only
     * caller here.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Assigned in onCreate from R.id.recycler. onClick, playTrack, updateControls and the
     * receivers call list.getAdapter() without a null check, so they depend on onCreate having run
     * first.
     */
    protected RecyclerView list;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action item. It is null until onCreateOptionsMenu finds it, and also whenever
     * the refresh action is removed. showRefreshProgress and hideRefreshProgress only change its
     * action view while it is non-null.
     */
    private MenuItem refreshItem;
    /**
     * Records a request to show the refresh spinner that was made before the options menu existed.
     * onCreateOptionsMenu turns it into a real spinner. It is saved across recreation under
     * "StartProgressWhenActionReady".
     */
    private boolean startProgress;
    /**
     * When true, onCreateOptionsMenu keeps the refresh item. It is set from playlistExpandable in
     * onCreate and restored from the saved state.
     */
    private boolean needRefreshAction;

    /**
     * When true and both the playlist and the service exist, refreshList or onServiceConnected
     * start track 0 and then clear the flag. onCreate resets it to false.
     */
    private boolean refreshPending;
    /**
     * The activity's playlist. onServiceConnected may replace it with the service's own instance
     * when isSameAs matches, and from then on both sides share one object, including its current
     * index and state.
     */
    private Playlist playlist;

    /**
     * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingInstance;

    // display rotation at creation time
    private int displayRotation = -1;

    /**
     * Cleared when the cache service disconnects.
     */
    private PlaylistLoader pendingLoader;
    /**
     * The CacheSyncTask started each time the cache service connects. onStop cancels it so it
     * stops walking the playlist once the activity is stopped.
     */
    private CacheSyncTask cacheTask;
    /**
     * Index of this class in R.array.activity_000_classes, or -1 when it is not listed. onCreate
     * computes it, and the share fallbacks pass it to ActivityNames.getName.
     */
    int activityIndex = -1;

    /**
     * True from the bindService call in onStart or playTrack until onStop unbinds. It stops
     * onStart from binding a second time while the first connection is still pending, and it lets
     * onStop release a binding that has not connected yet.
     */
    private boolean bindRequested = false;

    // for storage permission request
    private int pendingRequestCode = -1;
    /**
     * Together with pendingRequestCode, remembers which ringtone action and which track are
     * waiting for a permission answer. Both return to -1 when the flow finishes or is refused, and
     * a -1 in either blocks the resume step in onActivityResult.
     */
    private int pendingTrackIndex = -1;

    // current stream type (using Wifi or not)
    private StreamType streamType = StreamType.STREAM;

    /**
     * Created on the first showToast call and reused afterwards, so each message updates the same
     * Toast object through setText.
     */
    private Toast toast = null;

    /**
     * This starting value stays until applyThemeColor either resolves a toolbar theme or receives
     * an accent colour from onToolbarSwatchReady.
     */
    private int accentColor = -536870913;
    /**
     * Tint for the shuffle and repeat indicators when they are off. applyThemeColor derives it
     * from the toolbar theme and the accent colour.
     */
    private int iconColor = -536870913;

    /**
     * Track index taken from the launching intent's "AutoPlayTrack" extra, with -1 meaning none.
     * Whichever of refreshList and onServiceConnected first has both a playlist and a service
     * consumes it once.
     */
    private int autoPlayTrack = -1;

    /**
     * Inflated again each time onCreateDialog builds DIALOG_TRACK_INFO. onPrepareDialog fills its
     * views, and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;

    /**
     * The track info dialog's content is kept in these fields rather than in the dialog itself.
     * That way onSaveInstanceState can store it and onCreate can restore it, and onPrepareDialog
     * rebuilds the views from it after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info is being fetched. While it is non-null the wait dialog's work is still
     * outstanding, and onSaveInstanceState stores it under "GettingTrackInfo" so the fetch is
     * started again after recreation.
     */
    AudioItem pendingItem;
    /**
     * The running metadata task. The wait dialog's cancel listener and onDestroy cancel it.
     */
    TrackInfoTask pendingTask;
    /**
     * A stream URI that isNewStream refuses to query again. Being volatile, a write from any
     * thread is seen by the UI thread. It is saved and restored under the "LastBad7Html" key.
     */
    volatile String lastBadStreamUri;
    /**
     * True while the track info dialog is meant to be open. The dialog's OK button and its cancel
     * listener clear it, and onPrepareDialog fills the views only while it is true.
     */
    boolean showingTrackInfo;

    /**
     * Chooses how the playlist is produced: through the playlist manager service when true, or
     * built directly from resources when false. onRestart and onStop act on it only when it is
     * true.
     */
    private boolean playlistExpandable;

    /**
     * The first four flags control whether the matching track context menu entries are added, and
     * onContextItemSelected checks them again before acting. shareMenuEnabled controls the share
     * action in the options menu.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    // context menu groups (also used as permission request codes for groups 1 to 3)
    private static final int GROUP_RINGTONE = 1;
    private static final int GROUP_NOTIFICATION = 2;
    private static final int GROUP_ALARM = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_TRACK_INFO = 6;
    /**
     * Groups 11 to 19 select cache and playback actions in onContextItemSelected. For every group,
     * the menu item id carries the track position.
     */
    private static final int GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int GROUP_DOWNLOAD = 12;
    private static final int GROUP_CANCEL_DOWNLOAD = 13;
    private static final int GROUP_PLAY = 14;
    private static final int GROUP_START = 15;
    private static final int GROUP_PAUSE = 16;
    private static final int GROUP_STOP = 17;
    private static final int GROUP_RESET_PROGRESS = 18;
    private static final int GROUP_DELETE = 19;

    // ringtone types understood by SetRingtoneService
    private static final int TYPE_RINGTONE = 1;
    /**
     * These codes go to SetRingtoneService and to getRingtoneTypeName. They do not equal the group
     * codes: GROUP_ALARM is 3 but maps to TYPE_ALARM, which is 4, so the switch statements
     * translate between the two.
     */
    private static final int TYPE_NOTIFICATION = 2;
    private static final int TYPE_ALARM = 4;

    /**
     * Second step of setting a sound, reached after write-settings access is confirmed. The group
     * and track are stored first because the permission answer arrives later in
     * onRequestPermissionsResult carrying only the request code. For example, GROUP_ALARM with
     * track 5 becomes setRingtone(5, TYPE_ALARM) straight away when storage access is already
     * granted.
     */
    private void requestStorageAndSet(int ringtoneType, int trackIndex) {
        pendingRequestCode = ringtoneType;
        pendingTrackIndex = trackIndex;

        // The check runs against WRITE_EXTERNAL_STORAGE. The request code passed to the system is
        // the group code itself, which is 1, 2 or 3.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Explain to the user why we need to write to storage.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // The explanation dialog asks for the permission only when the positive button is
                // pressed. Negative, any other button, or a cancel clears the pending values, so a
                // later result cannot act on a stale track.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // showPermissionDialog gives the same listener to both buttons, so
                                // which is the only way to tell them apart.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio24244.this,
                                                new String[]{
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        } else {
            // Only groups 1 to 3 map to a sound type. Any other code sets nothing, but the pending
            // values are still cleared below.
            switch (ringtoneType) {
                case GROUP_RINGTONE: {
                    setRingtone(trackIndex, TYPE_RINGTONE);
                }
                break;

                case GROUP_NOTIFICATION: {
                    setRingtone(trackIndex, TYPE_NOTIFICATION);
                }
                break;

                case GROUP_ALARM: {
                    setRingtone(trackIndex, TYPE_ALARM);
                }
                break;
            }

            // This clears the pending values only on the granted path. On the request paths they
            // stay set until onRequestPermissionsResult or the dialog listeners reset them.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    //*****************************************************************************
    private void loadPlaylist(long maxAgeMillisecs) {
        // ask the playlist manager service to load the playlist from persistent storage
        Intent loadPlaylistIntent = new Intent(
                "com.cyrevik.bukhatir.Audio24244.PlaylistManager.action.LOAD",
                null,
                this,
                Audio24244_PlaylistManager.class
        );

        // This file name must match the one savePlaylist and expandPlaylist send, so that load,
        // save and expand all work on the same stored playlist. The outcome arrives as a
        // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
        loadPlaylistIntent.putExtra(
                "com.cyrevik.bukhatir.PlaylistManager.extra.FILENAME",
                "Audio24244_playlist.json"
        );

        // The manager receives this age limit for the stored playlist. onCreate passes
        // DateUtils.DAY_IN_MILLIS normally and 0 when a track info dialog is being restored, and
        // onRestart passes one day.
        loadPlaylistIntent.putExtra(
                "com.cyrevik.bukhatir.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillisecs
        );

        // start the IntentService
        startService(loadPlaylistIntent);
    }

    //*****************************************************************************
    void showTrackInfo(
            final AudioItem item,
            final StreamInfo info
    ) {
        // Clearing the task and item first marks the fetch as finished. onSaveInstanceState then
        // no longer stores an item to fetch again, and the wait dialog's cancel listener finds no
        // task to cancel.
        pendingTask = null;
        pendingItem = null;

        if (handler != null) {
            // The handler is created on the activity's thread, so posting to it moves the dialog
            // changes onto that thread whichever thread calls this method.
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Removes the wait dialog before the info dialog opens, so the two are never
                    // shown together.
                    removeDialog(DIALOG_WAIT);

                    String shoutcastInfo;

                    // add SHOUTcast metadata
                    if (info != null &&
                            info != StreamInfo.empty()) {
                        String newLine = System.getProperty("line.separator");

                        // The song title is added below the item title after a blank line. For
                        // example, item title "Radio" and song title "News" give "Radio", an empty
                        // line, then "News".
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newLine + newLine + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // A non-zero status selects the online text, and a zero status selects the
                        // offline text. The four lines after it format the current and unique
                        // listener counts, the peak, the maximum and the bitrate.
                        shoutcastInfo =
                                getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                                        newLine +
                                        getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
                                        newLine +
                                        getString(R.string.metadata_peak_listeners, info.peakListeners) +
                                        newLine +
                                        getString(R.string.metadata_max_listeners, info.maxListeners) +
                                        newLine +
                                        getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        shoutcastInfo = "";
                    }

                    trackInfoShoutcast = shoutcastInfo;
                    // Artist, album and year are blanked, so onPrepareDialog hides those sections
                    // for streams and for items with no metadata.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog reuses a dialog it created earlier, and onPrepareDialog refills
                    // the views from the fields each time it is shown.
                    showDialog(DIALOG_TRACK_INFO);
                    isNewStream(item.uri);
                }
            });
        }
    }

    // drops the track info dialog, so that it is built anew when shown again
    void closeTrackInfo() {
        removeDialog(DIALOG_TRACK_INFO);
    }

    // tracks have no favourites to check
    void checkTrackInfoFavorite() {
    }

    // track info is not shown for a limited time, so there is nothing to dismiss
    void dismissTimedTrackInfo() {
    }

    /**
     * SHUFFLE tints the current image with accentColor. Every other mode sets the shuffle drawable
     * again and tints it with iconColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);

        // The indicator can be missing when the music controls stub did not inflate, and then
        // nothing changes.
        if (shuffle != null) {
            switch (mode) {
                case SHUFFLE: {
                    shuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                }
                break;

                case SEQUENTIAL: {
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                }
                break;

                default: {
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                }
                break;
            }
        }
    }

    //*****************************************************************************
    private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
        // The activity playlist is updated first so that its new shuffle order exists before the
        // service playlist below tries to copy it.
        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // The service may hold a separate Playlist object, or none, so the mode is applied to it
        // on its own.
        Playlist servicePlaylist = null;

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean shuffled = false;

                if (playlist != null) {
                    // make sure we can copy the shuffle order
                    if (playlist.shuffleOrder != null &&
                            (servicePlaylist.items == null ||
                                    servicePlaylist.items.size() == 0 ||
                                    playlist.shuffleOrder.size() == servicePlaylist.items.size())) {
                        // A new ArrayList is made so that later changes to either order do not
                        // affect the other.
                        servicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                        shuffled = true;
                    }
                }

                if (shuffled == false) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        // getShuffleMode reads this value first, so the choice outlives the activity and seeds
        // every playlist built or loaded later.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        // Options menu calls pass null for msg, so no toast appears for them.
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    //*****************************************************************************
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeat != null) {
            // ONE_TRACK shows the repeat-one icon in accentColor. ALL_TRACKS shows the repeat icon
            // in accentColor. OFF and any other mode show the repeat icon in iconColor.
            switch (mode) {
                case ONE_TRACK: {
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                }
                break;

                case ALL_TRACKS: {
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                }
                break;

                case OFF: {
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                }
                break;

                default: {
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                }
                break;
            }
        }
    }


    //*****************************************************************************
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        // The service gets the mode through setRepeatMode, while the activity playlist gets it
        // through its field. Both are updated before the indicator and the stored preference.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        // getRepeatMode reads this value first, so it also seeds playlists built later.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_REPEAT, mode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    //*****************************************************************************
    private void showPermissionDialog(
            String msg,
            DialogInterface.OnClickListener cb,
            DialogInterface.OnCancelListener cancelCb
    ) {
        // Both buttons share cb, which therefore switches on which. cancelCb runs when the dialog
        // is dismissed without a button, for example with Back.
        new AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, cb)
                .setNegativeButton(android.R.string.cancel, cb)
                .setOnCancelListener(cancelCb)
                .create()
                .show();
    }

    //*****************************************************************************
    @Override
    public final void onTrackClicked(int position) {
        // handle case where item at position has just been removed
        if (position < 0) {
            // The adapter reports a negative position when the item has just been removed, and the
            // click is then ignored.
            return;
        }

        // playTrack moves the playlist cursor and starts the service on that index, provided the
        // service is bound.
        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's item id is the track position, so onContextItemSelected gets the index from
     * getItemId and the action from the group id.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // if there's no playlist, there's nothing to do here
        if (playlist == null ||
                !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);

        // An item gets its title as the header and a track info entry. A null item gets the
        // generic header and no info entry.
        if (item != null) {
            menu.setHeaderTitle(item.title);

            // add info item
            menu.add(
                    GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info
            );
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // add ringtone item
        if (ringtoneEnabled &&
                hasTelephony()) {
            menu.add(
                    GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone
            );
        }

        // add notification sound item
        if (notificationEnabled) {
            menu.add(
                    GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound
            );
        }

        // add alarm sound item
        if (alarmEnabled) {
            menu.add(
                    GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound
            );
        }

        // add share option
        if (shareEnabled) {
            menu.add(
                    GROUP_SHARE, position, 0, R.string.audio_context_menu_share
            );
        }
    }

    //*****************************************************************************
    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio24244_activity_title);
    }

    //*****************************************************************************
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    //*****************************************************************************
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    //*****************************************************************************
    @Override
    public String[] getParentClassNamesArray() {
        // onCreate reads the same array to find activityIndex.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    //*****************************************************************************
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    //*******************************************************************************************
    @Override
    protected boolean isParentReachable() {
        return Audio24244.parentChecker.isReachable(this, "material");
    }

    //*****************************************************************************
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    // helper function to determine if the service is playing this activity's playlist
    private boolean isServicePlayingThisPlaylist() {
        // Both references must exist and Playlist.isSameAs must match. The transport buttons, the
        // seek bar, the play/pause state and AudioServiceReceiver all depend on this check.
        return (audioService != null &&
                playlist != null &&
                playlist.isSameAs(audioService.getPlaylist()));
    }

    //****************************************************************************
    private static String getEventName() {
        // Produces "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    //****************************************************************************
    //preference constants
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    /**
     * Keys inside the file returned by getPrefs. The repeat key's stored string is "REPEAT_MODE",
     * not the constant's name.
     */
    private static final String PLAYLIST_REPEAT = "REPEAT_MODE";

    //****************************************************************************
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles the return from the system write-settings screen. canWriteSettings is checked
        // directly and resultCode is not read. If access was granted and a track is still pending,
        // the flow continues with the storage step; otherwise the pending values are dropped.
        if (requestCode == PERMISSION_REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 &&
                        pendingTrackIndex != -1) {
                    requestStorageAndSet(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        // super runs for every request code, including this one.
        super.onActivityResult(requestCode, resultCode, data);
    }

    //****************************************************************************
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    //******************************************************************************************
    @Override
    public void onClick(View view) {
        // A null view is ignored.
        if (view == null) {
            return;
        }

        int id = view.getId();

        // Play hands the activity playlist to the service and starts its play action at the
        // playlist's current index.
        if (id == R.id.play) {
            // start the audio service in the play state
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                // retryCount is reset before each user-started play.
                audioService.retryCount = 0;

                Intent svc = new Intent(
                        audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass()
                );

                // With no playlist, index 0 is sent.
                int trackIndex = 0;
                if (playlist != null) {
                    trackIndex = playlist.getCurrentIndex();
                }

                svc.putExtra(
                        "com.cyrevik.bukhatir.extra.TRACK_INDEX",
                        trackIndex
                );

                svc.putExtra(
                        "com.cyrevik.bukhatir.extra.PLAYER_TYPE",
                        0
                );

                // start the playback
                startService(svc);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            // start the audio service in the pause state
            if (audioService != null) {
                Intent svc = new Intent(
                        audioService.getPauseAction(),
                        null,
                        this,
                        audioService.getClass()
                );
                startService(svc);
            }
        } else if (id == R.id.stop) {
            // start the audio service in the stop state
            if (audioService != null) {
                Intent svc = new Intent(
                        audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass()
                );
                startService(svc);
            }
        } else if (id == R.id.prev) {
            // When the service is playing this playlist, it moves to the previous track itself.
            // Otherwise only the activity playlist's cursor moves back and the list redraws, and
            // nothing starts playing.
            if (isServicePlayingThisPlaylist()) {
                // tell the audio service to play the previous track
                Intent svc = new Intent(
                        audioService.getPrevAction(),
                        null,
                        this,
                        audioService.getClass()
                );

                startService(svc);
            } else if (playlist != null) {
                // move the cursor to the previous track
                playlist.movePrevious();
                RecyclerView.Adapter adapter = list.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            // Same rule as prev: the service advances, or only the cursor moves, using the MANUAL
            // advance mode.
            if (isServicePlayingThisPlaylist()) {
                // tell the audio service to play the next track
                Intent svc = new Intent(
                        audioService.getNextAction(),
                        null,
                        this,
                        audioService.getClass()
                );

                startService(svc);
            } else if (playlist != null) {
                // move the cursor to the next track
                playlist.moveNext(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = list.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // SEQUENTIAL switches to SHUFFLE. Any other mode switches to SEQUENTIAL.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and ALL_TRACKS back to OFF,
            // showing a toast for each step.
            Playlist.RepeatMode repeatMode = getRepeatMode();

            switch (repeatMode) {
                case OFF: {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                }
                break;

                case ONE_TRACK: {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                }
                break;

                case ALL_TRACKS: {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                }
                break;
            }
        }
    }

    //*****************************************************************************
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // onCreateTrackContextMenu stores the track position as the item id, so -1 marks an item
        // this activity did not add.
        int trackIndex = item.getItemId();

        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        // The group id selects the action. Unknown groups go to super through the default branch.
        int id = item.getGroupId();

        switch (id) {
            case GROUP_TRACK_INFO: {
                // This only records the item and opens the wait dialog. The fetch itself starts in
                // onPrepareDialog for DIALOG_WAIT, which reads pendingItem, so pendingItem must be
                // set before showDialog.
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(trackIndex);

                    if (trackItem != null) {
                        trackItem.type.isLiveStream();

                        // remember which track we are working with
                        pendingItem = trackItem;

                        // show wait dialog
                        showDialog(DIALOG_WAIT);
                    }
                }
            }
            break;

            case GROUP_RINGTONE: {
                if (ringtoneEnabled) {
                    // Setting a sound has two permission steps. Write-settings access comes first,
                    // and requestStorageAndSet then handles storage access.
                    if (canWriteSettings()) {
                        requestStorageAndSet(GROUP_RINGTONE, trackIndex);
                    } else {
                        // Remembers the group and track, then offers the system write-settings
                        // screen. onActivityResult continues the flow from there.
                        requestWriteSettings(GROUP_RINGTONE, trackIndex);
                    }
                }
            }
            break;

            case GROUP_NOTIFICATION: {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStorageAndSet(GROUP_NOTIFICATION, trackIndex);
                    } else {
                        requestWriteSettings(GROUP_NOTIFICATION, trackIndex);
                    }
                }
            }
            break;

            case GROUP_ALARM: {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStorageAndSet(GROUP_ALARM, trackIndex);
                    } else {
                        requestWriteSettings(GROUP_ALARM, trackIndex);
                    }
                }
            }
            break;

            // The share text comes from describeItem, with the activity name used instead when
            // that text is empty.
            case GROUP_SHARE: {
                if (shareEnabled) {
                    Intent intent = null;

                    if (playlist != null) {
                        AudioItem track = playlist.getItem(trackIndex);

                        if (track != null) {
                            String shareText = describeItem(track);
                            if (shareText.length() == 0) {
                                // make up some text
                                shareText =
                                        getString(
                                                R.string.listening_to,
                                                ActivityNames.getName(
                                                        this,
                                                        activityIndex
                                                )
                                        );
                            }

                            // A plain-text ACTION_SEND intent lets the user choose the target app.
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
            }
            break;

            // Queues a download of a downloadable non-stream track together with a PendingIntent
            // that plays it through AudioService once the download is done. Failed preconditions
            // fall through to the common return true.
            case GROUP_DOWNLOAD_AND_PLAY: {
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(trackIndex);

                    if (trackItem != null &&
                            trackItem.isDownloadable() &&
                            !trackItem.type.isLiveStream()) {
                        // create pending intent that will be executed when the download finishes
                        int requestCode = IdGenerator.next();
                        Playlist pl = playlist;
                        String title = trackItem.title;
                        // The play intent carries the index, the player type, the playlist id, the
                        // manager's action prefix and, when not empty, the title. requestCode
                        // comes from IdGenerator.next(): PendingIntents that differ only in extras
                        // count as equal, so a reused request code would return an older intent
                        // with the old extras.
                        Intent playIntent = new Intent(
                                "com.cyrevik.bukhatir.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class
                        );

                        // put the requested playlist index in the extra data part of the intent
                        playIntent.putExtra(
                                "com.cyrevik.bukhatir.extra.TRACK_INDEX",
                                trackIndex
                        );

                        playIntent.putExtra(
                                "com.cyrevik.bukhatir.extra.PLAYER_TYPE",
                                0
                        );

                        // add the playlist id
                        if (pl != null) {
                            playIntent.putExtra(
                                    "com.cyrevik.bukhatir.extra.PLAYLIST_ID",
                                    pl.playlistId
                            );
                        }

                        playIntent.putExtra(
                                "com.cyrevik.bukhatir.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio24244_PlaylistManager.getActionPrefix()
                        );

                        // An empty or null title is left out rather than sent as an empty extra.
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra(
                                    "com.cyrevik.bukhatir.extra.TITLE",
                                    title
                            );
                        }

                        // add intent to load the playlist after the download finished
                        Intent loadPlaylist = Audio24244_PlaylistManager.createLoadIntent(this, "Audio24244_playlist.json");
                        // A second PendingIntent, with its own generated request code, asks the
                        // playlist manager to reload the stored playlist after the download.
                        playIntent.putExtra(
                                "com.cyrevik.bukhatir.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(
                                        this,
                                        IdGenerator.next(),
                                        loadPlaylist,
                                        0
                                )
                        );

                        // convert the intent to a pending intent
                        PendingIntent pendingActivity = PendingIntent.getService(
                                this,
                                requestCode,
                                playIntent,
                                0
                        );

                        // If no PendingIntent was obtained, the download is not queued and an
                        // error toast is shown.
                        if (pendingActivity != null) {
                            // add the file to the queue of downloads
                            if (cacheService != null) {
                                // When the cache service is bound, the download is queued directly
                                // with autoplay. Otherwise AudioCacheService is started with a
                                // DOWNLOAD intent carrying the same URI, autoplay flag and
                                // PendingIntent.
                                cacheService.startDownload(
                                        trackItem.uri,
                                        false,
                                        true,
                                        pendingActivity
                                );
                            } else {
                                Intent dlIntent = new Intent(
                                        "com.cyrevik.bukhatir.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class
                                );

                                dlIntent.putExtra(
                                        "com.cyrevik.bukhatir.extra.FROM_URI",
                                        trackItem.uri
                                );

                                dlIntent.putExtra(
                                        "com.cyrevik.bukhatir.extra.AUTOPLAY",
                                        true
                                );

                                dlIntent.putExtra(
                                        "com.cyrevik.bukhatir.extra.AUTOPLAY_INTENT",
                                        pendingActivity
                                );

                                startService(dlIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                            // Returning here skips the shared return at the end.
                            return true;
                        }

                        // we failed to create the pending intent so tell the user there was a problem
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
            }
            break;

            // Same preconditions as download-and-play, but with no autoplay intent.
            case GROUP_DOWNLOAD: {
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(trackIndex);

                    if (trackItem != null &&
                            trackItem.isDownloadable() &&
                            !trackItem.type.isLiveStream()) {
                        // add the track to the queue of downloads
                        if (cacheService != null) {
                            cacheService.download(trackItem.uri);
                        } else {
                            Intent dlIntent = new Intent(
                                    "com.cyrevik.bukhatir.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class
                            );

                            dlIntent.putExtra(
                                    "com.cyrevik.bukhatir.extra.FROM_URI",
                                    trackItem.uri
                            );

                            dlIntent.putExtra(
                                    "com.cyrevik.bukhatir.extra.AUTOPLAY",
                                    false
                            );

                            startService(dlIntent);
                        }
                    }
                }
            }
            break;

            // Cancelling needs the bound cache service, because the state check reads its loaded
            // cache.
            case GROUP_CANCEL_DOWNLOAD: {
                if (playlist != null &&
                        cacheService != null) {
                    AudioItem trackItem = playlist.getItem(trackIndex);

                    if (trackItem != null) {
                        AudioCacheService cache = cacheService;
                        String uri = trackItem.uri;

                        // Without a loaded cache or a URI, nothing is cancelled.
                        if (cache.currentCache != null &&
                                uri != null &&
                                uri.length() > 0) {
                            final CacheItem.CacheState state = cache.currentCache.getState(uri);

                            // Only a QUEUED or DOWNLOADING record is cancelled. The cancel intent
                            // to FileDownloader carries the URI, the current time and the cache
                            // file name.
                            if (state == CacheItem.CacheState.QUEUED ||
                                    state == CacheItem.CacheState.DOWNLOADING) {
                                // the file is being downloaded or is queued for download
                                Intent cancelIntent = new Intent(
                                        "com.cyrevik.bukhatir.FileDownloader.action.CANCEL",
                                        null,
                                        cache.getApplicationContext(),
                                        FileDownloader.class
                                );

                                // put the remote URI in the intent
                                cancelIntent.putExtra("com.cyrevik.bukhatir.extra.FROM_URI", uri);

                                // put the time in the intent
                                cancelIntent.putExtra("com.cyrevik.bukhatir.extra.TIMESTAMP", System.currentTimeMillis());

                                // put the cache filename in the intent
                                cancelIntent.putExtra("com.cyrevik.bukhatir.extra.AUDIO_CACHE_FILENAME", cache.currentFilename);

                                cache.startService(cancelIntent);
                            }
                        }
                    }
                }
            }
            break;

            // Both groups play the selected track in the same way as a row click.
            case GROUP_PLAY:
            case GROUP_START: {
                playTrack(trackIndex);

                getEventName();
                getActivityTitleForAnalytics();
            }
            break;

            // Pausing applies only to the track that is current in the playlist the service is
            // playing. Any other row selection does nothing.
            case GROUP_PAUSE: {
                if (audioService != null &&
                        playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(trackIndex)) {
                    // Auto-resume is switched off so the pause is not undone automatically.
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);

                    Intent svc = new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass()
                    );

                    startService(svc);
                }
            }
            break;

            case GROUP_STOP: {
                if (audioService != null &&
                        playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(trackIndex)) {
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);

                    Intent svc = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()
                    );

                    startService(svc);
                }
            }
            break;

            // Resets a track's stored progress. For the track that is playing, the service also
            // seeks to 0.
            case GROUP_RESET_PROGRESS: {
                if (audioService != null &&
                        playlist != null) {
                    boolean progressChanged = false;

                    // The current track of the playing playlist gets both the seek and the stored
                    // reset. Any other track only gets the stored reset, and only when the cache
                    // service is bound.
                    if (playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(trackIndex)) {
                        // reset progress of the playing track to zero
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);

                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(trackIndex), 0);
                        }

                        progressChanged = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(trackIndex), 0);
                        progressChanged = true;
                    }

                    // The rows are redrawn only when something was reset.
                    if (progressChanged) {
                        RecyclerView.Adapter adapter = list.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            break;

            // Deletes the track's cached file, directly when the cache service is bound or through
            // a DELETE intent when it is not.
            case GROUP_DELETE: {
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(trackIndex);

                    if (trackItem != null) {
                        if (cacheService != null) {
                            cacheService.delete(trackItem.uri);
                        } else {
                            // send intent to delete the file
                            Intent intent = new Intent(
                                    "com.cyrevik.bukhatir.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class
                            );

                            intent.putExtra(
                                    "com.cyrevik.bukhatir.extra.FROM_URI",
                                    trackItem.uri
                            );

                            startService(intent);
                        }
                    }
                }
            }
            break;

            default:
                // Groups not listed above are left to super.
                return super.onContextItemSelected(item);
        }

        // Every listed group reports the item as handled, even when its preconditions failed.
        return true;
    }

    //*****************************************************************************
    /*
     * Called on the first show of this activity. Sets up the music controls and the
     * playlist view and restores the saved state.
     */
    @Override
    public void onCreate(Bundle icicle) {
        // super runs first, and the findViewById calls below depend on the content view being
        // present.
        super.onCreate(icicle);

        // get the broadcast manager for handling Intent broadcasts
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Local flag that is true when a track info dialog was showing or being fetched. It
        // chooses the load age below.
        boolean showingInfo;

        setToolbarTitle(R.string.Audio24244_activity_title);

        // set up music controls
        ViewStub controlsStub = ((ViewStub) findViewById(R.id.music_controls));

        // The stub is replaced by the music_controls layout. With NO_ID the inflated root keeps
        // its own id from the layout.
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);

            // If inflation returns null, the stub is hidden.
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // wire up callbacks for media controls
        if (playButton == null) {
            // The play and pause buttons are cached in fields for updatePlayPauseButtons. The
            // other buttons only need their listener.
            playButton = ((ImageButton) findViewById(R.id.play));
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = ((ImageButton) findViewById(R.id.pause));
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // All six controls route to onClick, which tells them apart by view id.
        ImageButton prevButton = ((ImageButton) findViewById(R.id.prev));
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = ((ImageButton) findViewById(R.id.next));
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }

        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        // set up playlist view
        list = (RecyclerView) findViewById(R.id.recycler);
        // Row changes do not resize the RecyclerView, so it can skip layout passes.
        list.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        list.setLayoutManager(layoutManager);

        // Finds this activity's position in R.array.activity_000_classes, whose entries are
        // relative to the package. For example, "Audio24244" in the package "com.cyrevik.bukhatir"
        // matches "com.cyrevik.bukhatir.Audio24244". The value stays -1 when absent and feeds
        // ActivityNames.getName for share text.
        if (activityIndex == -1) {
            activityIndex = -1;
            String[] classNames = this.getResources().getStringArray(R.array.activity_000_classes);
            String className = this.getClass().getName();

            // get package name
            String packageName = this.getPackageName();
            packageName += ".";

            int count = classNames.length;

            for (int i = 0; i < count; i++) {
                // compare classname with query string
                String query = packageName + classNames[i];

                if (className.equals(query)) {
                    activityIndex = i;
                    break;
                }
            }
        }

        // These keys must match those written in onSaveInstanceState.
        if (icicle != null) {
            showingInfo = icicle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingInfo;
            // Restores the URI that isNewStream refuses to query again.
            lastBadStreamUri = icicle.getString("LastBad7Html");
            pendingItem = (AudioItem) icicle.getParcelable("GettingTrackInfo");

            // A saved pending fetch counts as showing info, so the playlist load below uses an age
            // limit of 0.
            if (pendingItem != null) {
                showingInfo = true;
            }

            // The dialog text is restored so onPrepareDialog can fill the views again after
            // recreation.
            trackInfoTitle = icicle.getString("TrackInfoTitle");
            trackInfoAlbum = icicle.getString("TrackInfoAlbum");
            trackInfoArtist = icicle.getString("TrackInfoArtist");
            trackInfoYear = icicle.getString("TrackInfoYear");
            trackInfoShoutcast = icicle.getString("TrackInfoShoutcast");
            trackInfoDescription = icicle.getString("TrackInfoDescription");
            trackInfoScrollY = icicle.getInt("TrackInfoScrollY", 0);

            // The last title text is shown again at once, without waiting for the service.
            statusText = icicle.getString("StatusText");

            if (statusText != null) {
                setTitleText(statusText);
            }

            // restore progress dialog state
            startProgress = icicle.getBoolean("StartProgressWhenActionReady");
            // The refresh action state is restored from the saved state; when nothing was saved it
            // is computed below.
            needRefreshAction = icicle.getBoolean("NeedRefreshAction");

            playlistExpandable = icicle.getBoolean("PlaylistIsExpandable");
        } else {
            showingInfo = false;
        }

        // "AutoPlayTrack" chooses a track to start once both the playlist and the service are
        // ready.
        Intent intent = this.getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // assume we will not refresh the playlist
        refreshPending = false;

        // If the manager is already loading, for example after a rotation, no second load is
        // started. The pending broadcast will deliver the playlist.
        if (!Audio24244_PlaylistManager.isLoading(this)) {
            // Expandable playlists go through the manager and arrive later by broadcast. Otherwise
            // the playlist is built synchronously from resources.
            playlistExpandable = Playlist.isExpandable(this);

            if (this.playlistExpandable) {
                // The refresh menu item is kept. The age limit is one day, or 0 when a track info
                // dialog is showing or being fetched.
                needRefreshAction = true;   // user can expand

                // ask the playlist manager service to load the playlist from persistent storage
                loadPlaylist(!showingTrackInfo && !showingInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // Builds the playlist immediately from the track string-array resources, so no
                // broadcast is involved on this path.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

                builder.spec = "Audio24244/playlist_236514_62321_24244";
                builder.origin = Playlist.PlaylistExpander.Origin.RESOURCES;

                Resources resources = getResources();
                builder.setTracks(
                        resources.getStringArray(R.array.Audio24244_track_files),
                        resources.getStringArray(R.array.Audio24244_track_titles),
                        resources.getStringArray(R.array.Audio24244_track_descriptions),
                        resources.getStringArray(R.array.Audio24244_track_types)
                );

                // generate the playlist using the current shuffle and repeat modes
                builder.type = Playlist.Type.AUTOMATIC;
                // The modes come from preferences, so a rebuilt playlist keeps the user's last
                // choice.
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.className = getClass().getName();
                playlist = builder.build();

                // Attaches the list adapter and restores the saved scroll position.
                refreshList();
            }
        } else {
            // recover from orientation change while retrieving playlist
            if (icicle == null) {
                // With no saved state, the expandable flag and the refresh action are computed
                // again here.
                playlistExpandable = Playlist.isExpandable(this);
                needRefreshAction = playlistExpandable;
            }

            // recover from orientation change while expanding playlist
            if (Audio24244_PlaylistManager.isExpanding(this)) {
                // If the menu does not exist yet, showRefreshProgress only sets startProgress, and
                // onCreateOptionsMenu shows the spinner later.
                showRefreshProgress();
            }
        }

        // Request to use the volume control keys to change the music stream volume.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load content Ads
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadContentAds(this, layout);

        // get current display rotation
        WindowManager w = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

        // getDefaultDisplay can return null, which leaves displayRotation at -1.
        Display d = w.getDefaultDisplay();

        if (d != null) {
            displayRotation = d.getRotation();
        }

        // -1 makes applyThemeColor read the accent colour from the toolbar theme.
        applyThemeColor(-1);
    }

    //**********************************************************************************************
    @Override
    protected Dialog onCreateDialog(int id) {
        // Called by showDialog the first time each id is shown, and again after removeDialog.
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // The view is kept in a field because onPrepareDialog and onSaveInstanceState read
                // it later.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear showingTrackInfo, so
                                // onSaveInstanceState does not bring the dialog back after
                                // recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }

            case DIALOG_WAIT: {
                // An indeterminate spinner is shown while the metadata task runs.
                ProgressDialog pd = new ProgressDialog(this);

                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling only has an effect when a task is running. It then cancels the task,
                // drops the pending item and removes the dialog so it is built again next time.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_WAIT);
                        }
                    }
                });
                return pd;
            }

            default:
                return super.onCreateDialog(id);
        }
    }

    //*****************************************************************************
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu content comes from audio_list_options_menu and is then adjusted by the two
        // flags below.
        MenuInflater inflater = this.getMenuInflater();

        // inflate list options menu
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When enabled, share always shows in the toolbar with the share icon. Otherwise it is
        // removed.
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                // add drawable to menu item
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when needRefreshAction is true. A spinner requested
        // earlier through startProgress is shown now that the item exists.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);

            if (startProgress) {
                showRefreshProgress();
            }
        } else {
            // refreshItem becomes null, so showRefreshProgress only records startProgress.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    //*******************************************************************************************
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Load content ads
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadContentAds(this, layout);
    }

    //*****************************************************************************
    @Override
    protected void onDestroy() {
        // The running metadata task is cancelled so its callback does not show dialogs for a
        // destroyed activity.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        // Only the references are cleared here. The service binding itself is released in onStop.
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    //******************************************************************************************
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            // This item only shows the "no current track" toast.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
            }
            break;

            // The list position is stored first so refreshList can scroll back after the expanded
            // playlist arrives.
            case R.id.refresh: {
                // save scroll position so it can be restored when we return
                savePlaybackState();

                // expand the playlist again
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
            }
            break;

            // Stops the service through its stop action whatever playlist it is playing.
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()
                    );
                    startService(intent);
                }

                handled = true;
            }
            break;

            // Builds the share text from the service's now-playing text plus a shareable URI. With
            // no service track, describeItem of the current playlist item is used, and the
            // activity name is the last fallback.
            case R.id.share: {
                String shareText = "";

                // The now-playing text is used only when it differs from the no-track placeholder.
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null &&
                            nowPlaying.length() > 0 &&
                            !nowPlaying.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem nowPlayingTrack = audioService.getCurrentItem();

                    if (nowPlayingTrack != null &&
                            nowPlayingTrack.hasShareableUri()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }

                        shareText += nowPlayingTrack.uri;
                    }
                } else {
                    // The current index must not be -1 for the current item to be described.
                    if (playlist != null &&
                            playlist.getCurrentIndex() != -1) {
                        shareText = describeItem(playlist.getCurrentItem());
                    }
                }

                // The fallback names the activity through activityIndex.
                if (shareText.length() == 0) {
                    // make up some text
                    shareText = getString(R.string.listening_to, ActivityNames.getName(this, activityIndex));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);

                handled = true;
            }
            break;

            // Without a playlist these items stay unhandled and reach super.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
            }
            break;

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
            }
            break;

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
            }
            break;

            // The shuffle items leave handled false, so super.onOptionsItemSelected still runs,
            // and its result is returned.
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            }
            break;

            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            }
            break;
        }

        // Unhandled items go to super.
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }

        return true;
    }

    //*****************************************************************************
    @Override
    protected void onPause() {
        // The list position and player state are stored on every pause.
        super.onPause();

        // save scroll position
        savePlaybackState();

        // This clears the flag set by onRetainCustomNonConfigurationInstance.
        retainingInstance = false;
    }

    //**********************************************************************************************
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs before each showDialog call displays the dialog, including after recreation.
        super.onPrepareDialog(id, dialog);

        switch (id) {
            // Each optional section (artist, album, year, stream metadata and description) shows
            // its heading, divider and text only when its text is non-empty. Otherwise all three
            // are hidden.
            case DIALOG_TRACK_INFO: {
                // fill the track info views with the current track info
                if (showingTrackInfo &&
                        trackInfoView != null) {
                    // The same three variables are reused for each section.
                    TextView textView;
                    View heading;
                    View line;

                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        String text = trackInfoTitle;

                        // An empty or null title is replaced by the no-title string.
                        if (text == null ||
                                text.length() <= 0) {
                            text = getString(R.string.track_has_no_title);
                        }

                        textView.setText(text);
                    }

                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist != null &&
                            trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null &&
                            trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null &&
                            trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null &&
                            trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null &&
                            trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // scroll to previous scroll position
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                            // The scroll is posted so it runs after the dialog is laid out, which
                            // restores the position saved in onSaveInstanceState.
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
            }
            break;

            // Starts the fetch for pendingItem. Each path either runs a task whose callback shows
            // the info dialog, or shows the dialog at once.
            case DIALOG_WAIT: {
                // Kept in a final local so the callbacks below can use it after pendingItem has
                // been cleared.
                final AudioItem item = pendingItem;

                if (item != null) {
                    // Live streams query their status page with StreamInfoTask, and the listener
                    // built here receives the result.
                    if (item.type.isLiveStream()) {
                        // A stream URI equal to lastBadStreamUri is not queried again. For it, the
                        // dialog opens with StreamInfo.empty(), which showTrackInfo treats like no
                        // metadata.
                        if (isNewStream(item.uri)) {
                            // The task is stored in pendingTask so the wait dialog's cancel
                            // listener and onDestroy can cancel it.
                            pendingItem = item;
                            StreamInfoTask task = new StreamInfoTask(new Audio24244_StreamInfoListener(this, item));
                            pendingTask = task;
                            task.execute(new String[]{item.uri});
                            return;
                        }

                        // re-display the current stream info
                        showTrackInfo(item, StreamInfo.empty());
                        // The known-bad stream goes straight to showTrackInfo with empty info,
                        // which closes the wait dialog.
                        return;
                    }

                    pendingItem = item;
                    // Shared by both metadata tasks. It stores the fields, clears the pending
                    // state and then posts the dialog switch to the handler's thread.
                    TrackInfoTask.Callback callback = new TrackInfoTask.Callback() {
                        @Override
                        public final void onTrackInfo(
                                String title,
                                String album,
                                String artist,
                                String year,
                                String description
                        ) {
                            // save the track info for the dialog
                            trackInfoTitle = title;
                            trackInfoAlbum = album;
                            trackInfoArtist = artist;
                            trackInfoYear = year;
                            trackInfoShoutcast = "";
                            trackInfoDescription = description;

                            // Clearing these marks the fetch as done before the dialog switch is
                            // posted.
                            pendingTask = null;
                            pendingItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(DIALOG_WAIT);
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    };

                    // use the correct track info task for local audio or remote audio
                    if (item.isAsset()) {
                        // Assets are read through a file descriptor and not a URI, so they use
                        // their own task.
                        AssetMetadataTask task = new AssetMetadataTask(callback);
                        pendingTask = task;

                        try {
                            String fromUri = item.uri;
                            String folder = playlist.folder;
                            // A non-empty playlist folder is added before the URI. For example,
                            // folder "audio" and URI "a.mp3" open "audio/a.mp3"; a null or empty
                            // folder opens "a.mp3".
                            String path = folder != null && !"".equals(folder) ? folder + "/" + fromUri : fromUri;

                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            return;
                        } catch (IOException e) {
                            // failed to get asset
                            e.printStackTrace();
                            // If the asset cannot be opened, the pending state is cleared and the
                            // dialog is shown with only the title and description.
                            pendingTask = null;
                            pendingItem = null;

                            if (handler != null) {
                                handler.post(
                                        new Runnable() {
                                            @Override
                                            public final void run() {
                                                showTrackInfo(item, null);
                                            }
                                        }
                                );
                            }
                            return;
                        }
                    }

                    // Every other item is read by URI with MetadataTask.
                    MetadataTask task = new MetadataTask(callback);
                    pendingTask = task;
                    task.execute(new String[]{item.uri});
                    return;
                }

                // With no pending item, for example after a fetch finished during recreation, the
                // wait dialog just closes. The removal is posted because this runs while the
                // dialog is being prepared.
                if (handler != null) {
                    handler.post(
                            new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(DIALOG_WAIT);
                                }
                            }
                    );
                }
            }
            break;
        }
    }

    //******************************************************************************************
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // set the checked values for shuffle and repeat mode
        SubMenu subMenu;
        // Ticks the submenu entries that match the stored shuffle and repeat modes each time the
        // menu is prepared.
        MenuItem item = menu.findItem(R.id.shuffle_mode);

        if (item != null) {
            subMenu = item.getSubMenu();

            if (subMenu != null) {
                int itemId;

                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    itemId = R.id.shuffle_mode_off;
                } else {
                    itemId = R.id.shuffle_mode_on;
                }

                item = subMenu.findItem(itemId);

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);

        if (item != null) {
            subMenu = item.getSubMenu();

            if (subMenu != null) {
                int itemId;

                switch (getRepeatMode()) {
                    // default shares the OFF case, so any unmatched mode ticks the off entry.
                    default:
                    case OFF: {
                        itemId = R.id.repeat_mode_off;
                    }
                    break;

                    case ONE_TRACK: {
                        itemId = R.id.repeat_mode_single;
                    }
                    break;

                    case ALL_TRACKS: {
                        itemId = R.id.repeat_mode_all;
                    }
                    break;
                }

                item = subMenu.findItem(itemId);

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    //*****************************************************************************
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // The request codes are the group codes from requestStorageAndSet. A granted permission
        // sets the sound for the remembered track.
        switch (requestCode) {
            case GROUP_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, TYPE_RINGTONE);
                }
            }
            break;

            case GROUP_NOTIFICATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, TYPE_NOTIFICATION);
                }
            }
            break;

            case GROUP_ALARM: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, TYPE_ALARM);
                }
            }
            break;

            // Other request codes go to super.
            default: {
                super.onRequestPermissionsResult(
                        requestCode,
                        permissions,
                        grantResults
                );
            }
            break;
        }

        // The pending values are cleared for every request code, including ones handled by super.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    //*****************************************************************************
    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed on restart.
        if (playlistExpandable) {
            // force reloading ads
            AdLoader.reset();

            // An EXPANDED status leads to a new expansion, and a SAVED status to a reload with a
            // one-day limit. Any other status does nothing.
            PlaylistStatus status = Audio24244_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else {
                // reload the saved playlist from persistent storage
                if (status == PlaylistStatus.SAVED) {
                    loadPlaylist(DateUtils.DAY_IN_MILLIS);
                }
            }
        }
    }

    //*****************************************************************************
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
    }

    //*****************************************************************************
    @Override
    protected void onResume() {
        super.onResume();
    }

    //*****************************************************************************
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks the retention before passing on to super.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    //*****************************************************************************
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(savedInstanceState);

        // A fetch in progress is saved so onCreate can show the wait flow again and
        // onPrepareDialog can start the fetch anew.
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }

        // save the last stream with a bad status page on screen rotation
        savedInstanceState.putString("LastBad7Html", lastBadStreamUri);

        // onCreate reads this to restore showingTrackInfo and to choose the load age.
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll position is read from the live view only while the dialog is showing.
        // Otherwise nothing is written under that key, and onCreate falls back to 0.
        if (showingTrackInfo &&
                trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                // save scroll position so it can be restored when we return
                trackInfoScrollY = scrollView.getScrollY();

                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // save fields for track info
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        // The text fields are written every time, so onCreate restores them whether or not the
        // dialog was open.
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        // save progress dialog state
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgress);
        // These let the refresh action and a pending spinner return after recreation.
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);

        // Stored so onCreate and onRestart keep the same loading path.
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // save area where status messages are displayed
        savedInstanceState.putString("StatusText", statusText);
    }

    //*****************************************************************************
    /*
     * Connect to the audio service and register the broadcast receivers.
     */
    @Override
    protected void onStart() {
        // The stream type is read again on each start.
        super.onStart();

        // determine if WiFi is available and not metered
        streamType = PodcastPreferences.getStreamType(this);

        // A connection that is already bound or requested is reused. The START action with player
        // type 0 is the binding intent.
        if (!serviceBound &&
                !bindRequested) {
            bindRequested = true;

            Intent intent = new Intent(
                    "com.cyrevik.bukhatir.audio.action.START",
                    null,
                    this,
                    AudioService.class
            );

            intent.putExtra(
                    "com.cyrevik.bukhatir.extra.PLAYER_TYPE",
                    0
            );

            bindService(
                    intent,
                    serviceConnection,
                    Context.BIND_AUTO_CREATE
            );
        }

        // connect to the cache service for the row cache actions and the cache sync; the binding
        // counts from the request, so that onStop releases one that has not connected yet
        if (!cacheBound) {
            // bindService returns whether the binding was requested, and cacheBound takes that
            // value.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // create the broadcast receiver to listen for playback events
        if (audioReceiver == null) {
            // The audio receiver covers state, now-playing text, position, track change and error
            // broadcasts.
            IntentFilter audioFilter = new IntentFilter("com.cyrevik.bukhatir.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.cyrevik.bukhatir.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.cyrevik.bukhatir.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.cyrevik.bukhatir.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.cyrevik.bukhatir.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Each receiver is created only while its field is null. onStop clears the fields, so
            // every start registers fresh ones.
            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, audioFilter);
            }
        }

        // create the broadcast receiver to listen for ringtone setting events
        if (ringtoneReceiver == null) {
            // Ringtone results from SetRingtoneService arrive on this receiver.
            IntentFilter ringtoneFilter = new IntentFilter("com.cyrevik.bukhatir.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.cyrevik.bukhatir.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        // create the broadcast receiver to listen for playlist manager events
        if (playlistReceiver == null) {
            // The manager's load, not-loaded, save, expand and error broadcasts all arrive on this
            // receiver.
            IntentFilter playlistFilter = new IntentFilter("com.cyrevik.bukhatir.Audio24244.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.cyrevik.bukhatir.Audio24244.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.cyrevik.bukhatir.Audio24244.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.cyrevik.bukhatir.Audio24244.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.cyrevik.bukhatir.Audio24244.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // The service is usually not connected yet, so this shows the idle controls.
        // onServiceConnected calls it again.
        updateControls();
    }

    //*****************************************************************************
    /*
     * Save the playlist, disconnect from the service and unregister the receivers.
     */
    @Override
    protected void onStop() {
        // Teardown happens on every stop.
        super.onStop();

        // An expandable playlist is saved on stop unless a save is already running.
        if (playlistExpandable &&
                !Audio24244_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // The sync task is cancelled because its loop checks isCancelled.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // unbind the service, also a binding that has not connected yet.
        // The service will still run if it needs to
        if (serviceBound || bindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // Releases the cache binding counted from the bind request in onStart.
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // unregister the broadcast receivers
        if (audioReceiver != null) {
            // Each receiver is unregistered and set to null so onStart registers a new one.
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Clearing these makes setTitleText and updateControls look up the views again.
        titleView = null;
        seekBar = null;
        // Any refresh spinner is removed on stop.
        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int col, int accent) {
        // -1 means no colour was found, so the music controls keep their background.
        if (col != -1) {
            toolbarColor = col;

            // color the music controls if present
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        // A -1 accent makes applyThemeColor fall back to the toolbar theme.
        applyThemeColor(accent);
    }

    //*****************************************************************************
    @Override
    protected void onUserLeaveHint() {
    }

    //================================================================================

    private void applyThemeColor(int c) {
        // get the accent color
        if (c == -1) {
            // get theme color
            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            // A theme id of 0 means the attribute did not resolve, and accentColor then keeps its
            // previous value.
            if (theme != 0) {
                c = ThemeUtils.getAccentColor(ThemeUtils.obtainTheme(this, theme));
                accentColor = c;
            }
        } else {
            accentColor = c;
        }

        // iconColor starts out equal to the accent colour and is replaced by the theme's icon
        // colour when a theme resolves.
        iconColor = accentColor;

        // get theme color
        int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if (theme != 0) {
            iconColor = ThemeUtils.getIconColor(ThemeUtils.obtainTheme(this, theme), accentColor);
        }

        // set icon and text colors
        ImageView icon;

        // Play, pause, prev, next and the time and title texts take accentColor. Shuffle and
        // repeat take iconColor.
        icon = (ImageView) findViewById(R.id.play);
        if (icon != null) {
            icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView) findViewById(R.id.pause);
        if (icon != null) {
            icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView;

        textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        icon = (ImageView) findViewById(R.id.prev);
        if (icon != null) {
            icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView) findViewById(R.id.next);
        if (icon != null) {
            icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        // These tints are the off state. updateShuffleIndicator and updateRepeatIndicator later
        // repaint them to match the mode.
        icon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (icon != null) {
            icon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView) findViewById(R.id.indicator_repeat);
        if (icon != null) {
            icon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    //================================================
    @Override
    protected void setContentView() {
        // Sets audio_main as the screen layout.
        setContentView(R.layout.audio_main);
    }

    //*****************************************************************************
    private void updateControls() {
        // get seek bar
        seekBar = ((SeekBar) findViewById(R.id.seekbar));

        // Without a seek bar, for example when the controls stub did not inflate, no controls
        // change.
        if (seekBar == null) {
            return;
        }

        // When the service is absent or playing another playlist, the controls are reset to idle:
        // seek bar disabled at 0, times "0:00", the no-track title and no blinking.
        if (audioService == null ||
                !isServicePlayingThisPlaylist()) {
            // set up the buttons and seek bar controls
            seekBar.setEnabled(false);
            // The rows are redrawn too, so row state icons drop their playing marks.
            seekBar.setProgress(0);

            // update play/pause buttons
            updatePlayPauseButtons(false);

            // update current time
            setCurrentTimeText("0:00");

            // update total time
            setTotalTimeText("0:00");

            // clear the title
            setTitleText(getString(R.string.no_track));

            // stop blinking
            stopTitleBlink();

            // redraw the list
            RecyclerView.Adapter adapter = list.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }

            return;
        }

        // Below this point the service is bound and playing this playlist.
        seekBar.setEnabled(true);

        if (audioService.hasTrack()) {
            int val;
            // Positions and the duration share one unit, so the progress values map directly onto
            // the seek bar.
            seekBar.setMax(audioService.getDuration());

            // set now playing text
            if (titleView == null ||
                    statusText == null ||
                    statusText.equals(getString(R.string.no_track))) {
                // The title is replaced only when the view has not been looked up, no text is set,
                // or the placeholder is showing, so an error message set by a broadcast stays
                // visible.
                setTitleText(audioService.getNowPlayingText());
            }

            // set the seek bar and the current time
            val = audioService.getCurrentPosition();

            String currentTime;
            // -1 means the position is unknown and is shown as 0 with "0:00".
            if (val != -1) {
                seekBar.setProgress(val);
                currentTime = TimeFormatter.format(val);
            } else {
                seekBar.setProgress(0);
                currentTime = "0:00";
            }
            setCurrentTimeText(currentTime);

            // set total time
            val = audioService.getDuration();
            // A duration of -1 is shown as "0:00".
            setTotalTimeText(val != -1 ? TimeFormatter.format(val) : "0:00");

            // if the service is playing, make sure progress clock is updating
            if (audioService.isPlaying()) {
                // Starts the one-second progress loop, which reposts itself while the service
                // keeps playing.
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        } else {
            // reset the seek bar
            seekBar.setProgress(0);
        }

        // The listener is replaced on each call. It seeks only for user touches and only while the
        // service plays this playlist, but it updates the time text in both cases.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // If user changed the progress and the service is playing our file,
            // then seek accordingly.
            @Override
            public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
                if (fromTouch &&
                        audioService != null) {
                    if (isServicePlayingThisPlaylist()) {
                        audioService.seekTo(progress);
                    }
                    // update the current time text
                    setCurrentTimeText(TimeFormatter.format(progress));
                }
            }

            @Override
            public final void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public final void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // update the play and pause buttons
        updatePlayPauseButtons(audioService.isPlaying());
    }

    //*****************************************************************************
    private void expandPlaylist() {
        // The manager expands the playlist described by a spec held in a static field, rather than
        // one carried in the intent.
        Intent extractIntent = new Intent(
                "com.cyrevik.bukhatir.Audio24244.PlaylistManager.action.EXPAND",
                null,
                this.getApplicationContext(),
                Audio24244_PlaylistManager.class
        );

        // hand the playlist to the manager
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

        // The spec and class name match those used in onCreate, so isSameAs can recognise the
        // expanded playlist.
        builder.spec = "Audio24244/playlist_236514_62321_24244";
        builder.type = Playlist.Type.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();

        // The playlist must be stored before the service starts, because the manager reads it when
        // it handles the intent.
        Audio24244_PlaylistManager.setCurrentPlaylist(builder.build());

        // The track arrays are sent as resource ids. The service reads them itself.
        extractIntent.putExtra(
                "com.cyrevik.bukhatir.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio24244_track_files
        );

        extractIntent.putExtra(
                "com.cyrevik.bukhatir.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio24244_track_titles
        );

        extractIntent.putExtra(
                "com.cyrevik.bukhatir.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio24244_track_descriptions
        );

        extractIntent.putExtra(
                "com.cyrevik.bukhatir.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio24244_track_types
        );

        extractIntent.putExtra(
                "com.cyrevik.bukhatir.PlaylistManager.extra.FILENAME",
                "Audio24244_playlist.json"
        );

        // save the playlist after it is expanded
        extractIntent.putExtra(
                "com.cyrevik.bukhatir.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true
        );

        // The result arrives as PLAYLIST_EXPANDED, or as ERROR with ERROR_EXPANDING, and both hide
        // the spinner shown next.
        startService(extractIntent);

        // show progress
        showRefreshProgress();
    }

    //*****************************************************************************
    private void savePlaylist() {
        // The SAVE action writes the playlist to the same JSON file that loadPlaylist reads.
        Intent saveIntent = new Intent(
                "com.cyrevik.bukhatir.Audio24244.PlaylistManager.action.SAVE",
                null,
                this,
                Audio24244_PlaylistManager.class
        );

        saveIntent.putExtra(
                "com.cyrevik.bukhatir.PlaylistManager.extra.FILENAME",
                "Audio24244_playlist.json"
        );

        // The playlist is stored in the manager's static field before the service starts, so the
        // save sees the current playlist.
        Audio24244_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    //**********************************************************************************************
    private void refreshList() {
        // Returns when list is null, before onCreate has assigned it.
        if (list == null) {
            return;
        }

        // The adapter is created once. Later calls only replace its playlist, which keeps the
        // RecyclerView's adapter instance.
        if (list.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, this.playlist);
            list.setAdapter(adapter);
        } else {
            // The adapter is reused and only its playlist is replaced.
            PlaylistAdapter adapter = (PlaylistAdapter) list.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        // get list position
        SharedPreferences prefs;
        // getPreferences uses a file private to this activity, separate from the getPrefs file
        // that holds the modes.
        prefs = this.getPreferences(Context.MODE_PRIVATE);

        if (prefs != null) {
            // savePlaybackState stores "listIndex". It defaults to 0 when nothing was stored.
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Autoplay and refresh need both the playlist and the service. Without the service,
        // onServiceConnected handles them later.
        if (this.playlist != null &&
                audioService != null) {
            // Autoplay starts only when the service is stopped, or paused on another playlist, so
            // it never interrupts the service's playback. The request is consumed either way. For
            // example, with the service playing another playlist, nothing starts and autoPlayTrack
            // still becomes -1.
            if (autoPlayTrack >= 0) {
                // determine if service is playing our playlist
                boolean isServicePlaylist = this.playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isServicePlaylist)) {
                    // start playing the requested track
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else if (refreshPending) {
                // A pending refresh follows the same rule, starting from track 0.
                boolean isServicePlaylist = this.playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isServicePlaylist)) {
                    playTrack(0);
                }
            } else {
                // With nothing pending the method returns here and refreshPending is left
                // untouched.
                return;
            }

            // Reached only after the autoplay or refresh branch.
            refreshPending = false;
        }
    }

    // shared preferences helper functions
    private SharedPreferences getPrefs() {
        // Shuffle and repeat modes are stored in this file, separate from the activity-private one
        // used for the list position.
        return getSharedPreferences("com.cyrevik.bukhatir.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            // Enum.valueOf maps the stored name back to a constant, and OFF is the default when
            // the key is absent. valueOf does not return null, so the fallbacks below apply only
            // when getPrefs returns null.
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(PLAYLIST_REPEAT, Playlist.RepeatMode.OFF.name()));
        }

        // The fallback order is the activity playlist, then the service, then OFF.
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            // Same lookup as getRepeatMode, with SEQUENTIAL as the default and the same fallback
            // order.
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    // save list position and player state in persistent storage
    private void savePlaybackState() {
        SharedPreferences prefs;
        int listIndex = 0;

        if (layoutManager != null) {
            // The first fully visible row is stored. When none is fully visible, NO_POSITION turns
            // into 0.
            int managerPos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (managerPos != RecyclerView.NO_POSITION) {
                listIndex = managerPos;
            }

            // save the current list position
            prefs = this.getPreferences(Context.MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    // save player state
                    if (playlist != null) {
                        // The playlist's state and current index are stored next to the list
                        // position.
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes the values synchronously before the method returns.
                    editor.commit();
                }
            }
        }
    }

    private boolean canWriteSettings() {
        boolean canWrite = true;

        // Before Android 6.0, write-settings access comes with installation, so the check starts
        // at true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    private boolean hasTelephony() {
        TelephonyManager telMgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        // A missing TelephonyManager counts as telephony. Only PHONE_TYPE_NONE returns false.
        return (telMgr == null ||
                telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private void showRefreshProgress() {
        // With the item present, the spinner layout replaces the item's icon and the deferred
        // request is cleared. Without it, only startProgress records the request.
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            startProgress = false;
        } else {
            // show the progress once the menu item exists
            startProgress = true;
        }
    }

    private void hideRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, null);
        }

        // Clears any deferred request so onCreateOptionsMenu does not show the spinner again.
        startProgress = false;
    }

    // runnable for the handler for the progress updates
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Each run copies the service position to the seek bar and the time text. It reposts
            // itself after one second only while the service is playing, so the loop ends by
            // itself when playback stops.
            if (audioService != null) {
                // update the progress clock
                if (seekBar != null) {
                    int val = audioService.getCurrentPosition();

                    // -1 means the position is unknown, and the time shows "0:00".
                    if (val != -1) {
                        seekBar.setProgress(val);
                        setCurrentTimeText(TimeFormatter.format(val));
                    } else {
                        seekBar.setProgress(val);
                        setCurrentTimeText("0:00");
                    }

                    // if we are still playing, do it again
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    //*****************************************************************************
    // builds the "listening to" text for sharing a track
    private String describeItem(AudioItem item) {
        // Stays empty when the item is null or has neither a title nor a URI.
        String text = "";

        if (item != null) {
            String title = item.title;

            // Comment, interpreter and composer are appended in brackets in that order, separated
            // by commas. For example, title "Song", comment "Live" and composer "Bach" give "Song
            // (Live, Bach)".
            if (title != null &&
                    title.length() > 0) {
                String space = " ";

                String comment = item.comment;
                boolean hasComment = (comment != null &&
                        comment.length() > 0);

                String interpreter = item.interpreter;
                boolean hasInterpreter = (interpreter != null &&
                        interpreter.length() > 0);

                String composer = item.composer;
                boolean hasComposer = (composer != null &&
                        composer.length() > 0);

                // add comment, interpreter and composer to title, if they're present
                if (hasComment ||
                        hasInterpreter ||
                        hasComposer) {
                    title += space + "(";

                    if (hasComment) {
                        title += comment;

                        if (hasInterpreter) {
                            title += ", " + interpreter;
                        }

                        if (hasComposer) {
                            title += ", " + composer;
                        }
                    } else {
                        if (hasInterpreter) {
                            title += interpreter;

                            if (hasComposer) {
                                title += ", " + composer;
                            }
                        } else {
                            if (hasComposer) {
                                title += composer;
                            }
                        }
                    }

                    title += ")";
                }

                // add the URI to the title, if it should be shared
                if (item.hasShareableUri()) {
                    // A shareable URI is added after a space.
                    if (title.length() > 0) {
                        title += space;
                    }

                    title += item.uri;
                }

                text = title;
            } else {
                // if title is empty, use the URI
                if (item.uri != null &&
                        item.uri.length() > 0) {
                    // Without a title, the URI alone is used.
                    text = item.uri;
                }
            }
        }

        // The result is wrapped in the listening_to string whether or not text is empty.
        return getString(R.string.listening_to, text);
    }

    //*****************************************************************************
    private boolean isNewStream(String streamUri) {
        // True only for a non-null URI that differs from lastBadStreamUri.
        boolean isNew = false;

        // A null URI never counts as new.
        if (streamUri != null &&
                !streamUri.equals(lastBadStreamUri)) {
            isNew = true;
        }

        return isNew;
    }

    //*****************************************************************************
    private boolean cacheFileExists(String filename) {
        // Needs the bound cache service and a non-empty file name, then checks that the resolved
        // path exists on disk.
        return cacheService != null &&
                filename != null &&
                filename.length() > 0 &&
                new File(cacheService.getFilePath(filename)).exists();
    }

    //*****************************************************************************
    private void updateServicePlaylist(Playlist target) {
        // Hands target to the service, first moving target's cursor to the track the service is
        // currently on when the playlists differ.
        if (audioService != null &&
                target != null) {
            Playlist source = audioService.getPlaylist();

            if (source != null) {
                Playlist.isLocked();

                // compare the service playlist with ours field by field
                Playlist current = playlist;
                // Compares the activity playlist with the service's one field by field. Identical
                // objects count as the same without any comparison.
                boolean samePlaylist = true;

                if (current != source) {
                    if (current != null) {
                        if (!ObjectUtils.equal(source.spec, current.spec) ||
                                !ObjectUtils.equal(source.playlistId, current.playlistId) ||
                                !ObjectUtils.equal(source.className, current.className) ||
                                !ObjectUtils.equal(source.folder, current.folder) ||
                                !ObjectUtils.equal(source.shuffleMode, current.shuffleMode) ||
                                !ObjectUtils.equal(source.type, current.type) ||
                                !ObjectUtils.equal(source.repeatMode, current.repeatMode) ||
                                !ObjectUtils.equal(source.expiration, current.expiration) ||
                                !ObjectUtils.equal(source.items, current.items) ||
                                !ObjectUtils.equal(source.shuffleOrder, current.shuffleOrder)) {
                            samePlaylist = false;
                        }
                    } else {
                        samePlaylist = false;
                    }
                }

                // When they differ, target must still be isSameAs the service playlist. Otherwise
                // the method returns without giving target to the service.
                if (!samePlaylist) {
                    if (!source.isSameAs(target)) {
                        return;
                    }

                    // select the position in the new list that matches the current track
                    int index = source.getCurrentIndex();

                    // The service's own index is kept only when its item matches the service's
                    // current item. Otherwise target is searched for that item.
                    if (index == -1 ||
                            !AudioItem.isSame(source.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        index = -1;

                        if (item != null) {
                            int count;
                            int i;

                            // find the item that equals the current item
                            if (target.items != null) {
                                // First pass: an item that equals the service's current item.
                                count = target.items.size();

                                for (i = 0; i < count; i++) {
                                    if (item.equals(target.items.get(i))) {
                                        index = i;
                                        break;
                                    }
                                }
                            }

                            // otherwise find the item whose URI matches, ignoring case
                            if (index == -1) {
                                String uri = item.uri;
                                if (target.items != null &&
                                        uri != null) {
                                    count = target.items.size();

                                    for (i = 0; i < count; i++) {
                                        if (uri.equalsIgnoreCase(target.items.get(i).uri)) {
                                            index = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // make sure the index is valid
                    if (target.isValidIndex(index)) {
                        // If neither pass found a match, the index stays -1, fails isValidIndex,
                        // and target keeps its current index.
                        target.setCurrentIndex(index);
                    }
                }

                // target takes over the service's playback state before the service receives it.
                target.state = audioService.getState();
            }

            // Reached when the service has no playlist, when the playlists match, or after the
            // cursor has been aligned.
            audioService.setPlaylist(target);
            audioService.retryCount = 0;
        }
    }

    //*****************************************************************************
    private void showToast(String msg) {
        // Empty or null messages show nothing.
        if (msg != null &&
                msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    //*****************************************************************************
    private void requestWriteSettings(int ringtoneType, int trackIndex) {
        // The pending values are stored before the dialog opens, because the answer arrives in
        // onActivityResult.
        pendingRequestCode = ringtoneType;
        pendingTrackIndex = trackIndex;

        // ask for permission to change system settings
        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // The positive button opens the system screen for this package. Its result
                        // comes back with PERMISSION_REQUEST_WRITE_SETTINGS.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.cyrevik.bukhatir"));
                                startActivityForResult(intent, PERMISSION_REQUEST_WRITE_SETTINGS);
                            }
                            break;

                            // Refusing the dialog or cancelling it ends the flow.
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                            break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    //*****************************************************************************
    private void setTotalTimeText(String text) {
        // The view is looked up once and then cached in the field.
        if (totalTimeView == null) {
            totalTimeView = ((TextView) findViewById(R.id.time_total));
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    //*****************************************************************************
    private void setRingtone(int trackIndex, int ringtoneType) {
        // first make sure external storage is available
        String storageState = Environment.getExternalStorageState();
        // "mounted" is the value of Environment.MEDIA_MOUNTED, so a read-only or missing storage
        // gets the no-storage toast.
        if ("mounted".equals(storageState)) {
            if (this.playlist != null) {
                // get the selected track
                AudioItem selectedTrack = null;

                // An out-of-range index leaves selectedTrack null, which leads to the
                // could-not-get-item toast.
                if (playlist.isValidIndex(trackIndex)) {
                    selectedTrack = playlist.getItem(trackIndex);
                }

                if (selectedTrack != null) {
                    // don't allow setting ringtones to live streams
                    if (selectedTrack.type.isLiveStream()) {
                        // Live streams are refused, and the toast names the requested sound type.
                        Toast.makeText(
                                Audio24244.this,
                                getString(
                                        R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(ringtoneType)
                                ),
                                Toast.LENGTH_LONG
                        ).show();
                    } else {
                        // A ringtone needs telephony, while notification and alarm sounds do not.
                        // The service receives the item, the playlist folder and the type, and
                        // reports back by broadcast to SetRingtoneReceiver.
                        if (hasTelephony() ||
                                ringtoneType != TYPE_RINGTONE) {
                            // send intent to the ringtone service
                            Intent intent = new Intent(Audio24244.this, SetRingtoneService.class);

                            // put the AudioItem in the intent
                            intent.putExtra("com.cyrevik.bukhatir.SetRingtoneService.AUDIO_ITEM", selectedTrack);

                            // put the folder in the intent
                            intent.putExtra("com.cyrevik.bukhatir.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);

                            // put the ringtone type in the intent
                            intent.putExtra("com.cyrevik.bukhatir.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                            // start ringtone setting service
                            startService(intent);
                        } else {
                            Toast.makeText(
                                    Audio24244.this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG
                            ).show();
                        }
                    }
                } else {
                    // A null item at a valid index also ends here.
                    Toast.makeText(
                            Audio24244.this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG
                    ).show();
                }
            } else {
                Toast.makeText(Audio24244.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // getRingtoneTypeName throws for a code other than the three TYPE_ constants.
            Toast.makeText(
                    this,
                    getString(
                            R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)
                    ),
                    Toast.LENGTH_LONG
            ).show();
        }
    }

    //*****************************************************************************
    private void setCurrentTimeText(String text) {
        // Lazy lookup, like setTotalTimeText.
        if (currentTimeView == null) {
            currentTimeView = ((TextView) findViewById(R.id.time_current));
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    // blinks the current time while playback is paused
    private DelayedBlinker titleBlinker = new DelayedBlinker(new Runnable() {
        @Override
        public final void run() {
            // Each run flips the current time view between visible and invisible. Nothing happens
            // before the view has been looked up.
            if (currentTimeView != null) {
                // toggle the visibility
                currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
                titleVisible = !titleVisible;
            }
        }
    });

    //*****************************************************************************
    /*
     * Play the track at the requested location
     */
    private void playTrack(int position) {
        // The index is set before the service receives the playlist, so both hold the same cursor.
        if (this.playlist != null) {
            // update the location of the track
            this.playlist.setCurrentIndex(position);
        }

        // get the adapter for the track
        PlaylistAdapter adapter = (PlaylistAdapter) list.getAdapter();

        // The item is looked up through the adapter's playlist. If it is missing or the service is
        // not connected, nothing plays.
        AudioItem item = (adapter != null
                ? (adapter.playlist != null ? adapter.playlist.getItem(position) : null)
                : null);

        if (item != null &&
                audioService != null) {
            // The service receives this playlist with retries and auto-resume reset before the
            // play action.
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoResume(false);

            Intent svc = new Intent(
                    audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass()
            );

            // put the requested playlist index in the extra data part of the intent
            svc.putExtra("com.cyrevik.bukhatir.extra.TRACK_INDEX", position);

            // start playback
            startService(svc);

            // look up the title view again
            titleView = null;

            // bind to the AudioService if we are not bound yet
            if (!serviceBound) {
                // When the service connection has been lost, the play intent is also used to bind.
                // updateControls then waits for onServiceConnected.
                bindRequested = true;

                bindService(
                        svc,
                        serviceConnection,
                        Context.BIND_AUTO_CREATE
                );
                return;
            }

            // update the controls to match the requested track
            updateControls();
        }
    }

    /**
     * Converts a TYPE_ constant into the user-visible name used in toasts.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int id;

        switch (ringtoneType) {
            case TYPE_ALARM: {
                id = R.string.alarm_sound;
            }
            break;

            case TYPE_NOTIFICATION: {
                id = R.string.notification_sound;
            }
            break;

            case TYPE_RINGTONE: {
                id = R.string.ringtone;
            }
            break;

            // Any value other than the three TYPE_ constants throws.
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }

        return getString(id);
    }

    private void setTitleText(String text) {
        // statusText is updated even when the view is missing, because onSaveInstanceState and
        // updateControls read it.
        statusText = text;

        if (titleView == null) {
            titleView = ((TextView) findViewById(R.id.track_title));
        }

        if (titleView != null) {
            titleView.setText(text);
        }
    }

    //=================================================

    static final int DIALOG_TRACK_INFO = 2;
    /**
     * showDialog ids. onCreateDialog and onPrepareDialog switch on them.
     */
    static final int DIALOG_WAIT = 3;

    /**
     * Request code for the write-settings screen. It differs from the group codes 1 to 3 used for
     * storage permission requests.
     */
    private static final int PERMISSION_REQUEST_WRITE_SETTINGS = 50;

    /**
     * Looked up again by each updateControls call, and cleared in onStop.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;

    // current visibility state of the blinking time view
    private boolean titleVisible = false;

    /**
     * Created when the activity is constructed, so posted work runs on the activity's thread.
     */
    private final Handler handler = new Handler();

    // The user visible title
    private String statusText;

    //*****************************************************************************
    /*
     * Receives the audio service once it is bound, syncs the playlists and
     * updates the controls.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder holds a reference to the service, which can be null, so every use below
            // checks audioService.
            audioService = (AudioService) (((ServiceBinder) service).reference.get());
            serviceBound = true;

            updateControls();

            // A service paused on this playlist makes the time blink at once.
            if (audioService != null &&
                    isServicePlayingThisPlaylist() &&
                    audioService.getState() == AudioService.State.Paused) {
                startTitleBlink();
            }

            // tell the service about the playlist
            if (playlist != null &&
                    audioService != null) {
                // Syncs the playlists: a non-empty service playlist that isSameAs ours replaces
                // ours, and an empty or missing one is replaced by ours. A different non-empty
                // service playlist is left alone.
                Playlist p = audioService.getPlaylist();

                if (p != null &&
                        p.size() != 0) {
                    // Adopting the service's instance keeps its current index and state, and the
                    // adapter is pointed at it too.
                    if (playlist.isSameAs(p)) {
                        // use the service's playlist
                        playlist = p;
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) list.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(p);
                        }
                    }
                } else {
                    // update the service playlist
                    audioService.setPlaylist(playlist);
                    // Retries and auto-resume are reset whenever the service receives this
                    // activity's playlist.
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                }

                // An autoplay request or a pending refresh that refreshList could not serve before
                // the service was bound is carried out here. As there, autoplay never interrupts
                // the service's playback of this playlist.
                if (autoPlayTrack >= 0) {
                    // The same rule as in refreshList: autoplay never interrupts playback.
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    refreshPending = false;
                } else if (refreshPending) {
                    // A pending refresh plays track 0 here without the service-state check that
                    // refreshList makes.
                    playTrack(0);
                    refreshPending = false;
                }
            }

            // The indicators are repainted from the stored modes once the service is known.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the flag is cleared. audioService keeps its reference until onDestroy.
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Set when the connection completes and cleared in onDestroy. Most uses check it for null.
     */
    private AudioService audioService;   // service object used to control playback
    private boolean serviceBound = false;   // track whether service is bound

    /**
     * On connect, makes sure the shared cache file is loaded, merges the activity's own older
     * cache file, and starts CacheSyncTask.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) (((ServiceBinder) service).reference.get());
            cacheBound = true;

            // The shared cache file and this activity's own older file.
            String cacheFilename = "audio_cache.dat";
            String oldCacheFilename = "Audio24244_cache.dat";

            // make sure the shared cache file is the loaded one
            if (cacheFilename.length() > 0) {
                AudioCacheService cache = cacheService;

                // With no cache loaded, the shared file is selected. With a cache loaded under
                // another name, that cache is registered and saved before the switch. With a cache
                // loaded under no name, the shared file is selected with the flag set to true.
                if (cache.currentCache != null) {
                    if (!cacheFilename.equals(cache.currentFilename)) {
                        if (cache.currentFilename == null ||
                                cache.currentFilename.length() <= 0) {
                            cache.selectCache(
                                    cacheFilename,
                                    true
                            );
                        } else {
                            // merge and save the loaded cache, then switch to the shared cache
                            AudioCacheService.putCache(cache.currentFilename, cache.currentCache);

                            // The current cache is written to its own file before the switch.
                            cache.save(cache.currentFilename);

                            cache.selectCache(
                                    cacheFilename,
                                    false
                            );
                        }
                    }
                } else {
                    cache.selectCache(
                            cacheFilename,
                            false
                    );
                }
            }

            // if the activity's own cache file exists and is not the loaded one,
            // merge it into the current cache
            AudioCacheService audioCache = cacheService;
            // If the old file is not reported missing and is not the loaded one, AudioCacheLoader
            // merges it into the current cache and deletes it.
            if (oldCacheFilename.length() > 0 &&
                    !AudioCacheService.isNotFound(
                            audioCache,
                            oldCacheFilename
                    ) &&
                    !oldCacheFilename.equals(audioCache.currentFilename)) {
                Intent mergeIntent = new Intent(
                        audioCache,
                        AudioCacheLoader.class
                );

                mergeIntent.putExtra(
                        "com.cyrevik.bukhatir.extra.FILENAME",
                        oldCacheFilename
                );

                mergeIntent.putExtra(
                        "com.cyrevik.bukhatir.extra.MERGE_AND_DELETE",
                        true
                );

                audioCache.startService(mergeIntent);
            }

            // reconcile each row's cache record with the files and the player
            cacheTask = new CacheSyncTask();
            // The task reads the activity's fields through this reference, so it must be set
            // before execute.
            cacheTask.activity = Audio24244.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag and pendingLoader are cleared. cacheService keeps its reference.
            cacheBound = false;
            pendingLoader = null;
        }
    };

    /**
     * Set when the cache connection completes. Code that uses it checks it for null first.
     */
    private AudioCacheService cacheService;   // service object used to control downloads
    private boolean cacheBound = false;   // track whether service is bound
    /**
     * These receivers are registered in onStart and cleared in onStop.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    // References to UI elements that are accessed a lot.
    private TextView titleView;
    private TextView totalTimeView;

    //=================================================
    // the play and pause buttons
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Shows exactly one of the two buttons: pause while this playlist is playing, play otherwise.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // only show playing if the service is playing our playlist
        isPlaying = isPlaying && isServicePlayingThisPlaylist();

        // get play button
        if (playButton == null) {
            playButton = ((ImageButton) findViewById(R.id.play));
        }

        // hide the play button if we are playing
        if (playButton != null) {
            // Missing buttons are looked up once and then left alone.
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        // get pause button
        if (pauseButton == null) {
            pauseButton = ((ImageButton) findViewById(R.id.pause));
        }

        // hide the pause button if we are not playing
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    //*****************************************************************************
    private void startTitleBlink() {
        // Starts the current time blinking while playback is paused.
        if (titleBlinker != null) {
            DelayedBlinker blinker = titleBlinker;

            // The running flag stops a second start from posting the task twice.
            if (!blinker.running) {
                blinker.handler.postDelayed(blinker.task, blinker.interval);
                blinker.running = true;
            }
        }
    }

    //*****************************************************************************
    private void stopTitleBlink() {
        // The stop only takes effect once the current time view has been looked up. It also leaves
        // the view visible.
        if (titleBlinker != null &&
                currentTimeView != null) {
            DelayedBlinker blinker = titleBlinker;
            blinker.handler.removeCallbacks(blinker.task);
            blinker.running = false;
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    //=================================================
    /*
     * Handles playlist manager messages: PLAYLIST_LOADED and PLAYLIST_EXPANDED (update view),
     * PLAYLIST_NOT_LOADED (expand playlist), ERROR (stop progress on expanding errors)
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Handles the manager's result broadcasts for this activity's playlist.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // A loaded playlist replaces the activity's one and is passed on to the service.
            if ("com.cyrevik.bukhatir.Audio24244.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean isServicePlaylist = true;

                // Computed before playlist is replaced, against the old playlist. It is true when
                // the service has no playlist.
                if (audioService == null ||
                        (audioService.getPlaylist() != null &&
                                !audioService.getPlaylist().isSameAs(playlist))) {
                    isServicePlaylist = false;
                }

                // The stored modes override whatever the loaded playlist was saved with.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // get the playlist from the manager
                Playlist p = Audio24244_PlaylistManager.getCurrentPlaylist();

                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Aligns the cursor with the service's current track, or returns early when
                    // the service plays another playlist.
                    updateServicePlaylist(playlist);

                    // update the adapter
                    refreshList();

                    // update the shuffle and repeat indicators
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The loaded playlist is saved again with the stored modes applied.
                    savePlaylist();

                    // If the service was playing the old version of this playlist, it switches to
                    // the loaded one.
                    if (isServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    // Controls and blinking are refreshed to match the service on the new
                    // playlist.
                    updateControls();

                    if (audioService != null &&
                            isServicePlayingThisPlaylist() &&
                            audioService.getState() == AudioService.State.Paused) {
                        startTitleBlink();
                    }
                }
            } else if ("com.cyrevik.bukhatir.Audio24244.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // playlist was not loaded, so expand it now
                expandPlaylist();
            } else if ("com.cyrevik.bukhatir.Audio24244.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as PLAYLIST_LOADED, but without saving (the expand request asked
                // the manager to save) and with the spinner hidden afterwards.
                boolean isServicePlaylist = true;

                if (audioService == null ||
                        (audioService.getPlaylist() != null &&
                                !audioService.getPlaylist().isSameAs(playlist))) {
                    isServicePlaylist = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // get the playlist from the manager
                Playlist p = Audio24244_PlaylistManager.getCurrentPlaylist();

                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updateServicePlaylist(playlist);

                    // update the adapter
                    refreshList();

                    // update the shuffle and repeat indicators
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (isServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                // stop showing progress
                hideRefreshProgress();
            } else if ("com.cyrevik.bukhatir.Audio24244.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.cyrevik.bukhatir.Audio24244.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra holds a PlaylistStatus name, which is converted back with
                // valueOf.
                String extra = intent.getStringExtra("com.cyrevik.bukhatir.PlaylistManager.extra.STATUS");

                if (extra != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(extra);

                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING: {
                        }
                        break;

                        // Only an expansion error affects the screen, by hiding the spinner. Load
                        // and save errors change nothing.
                        case ERROR_EXPANDING: {
                            // if expanding the playlist failed, stop showing the progress indicator
                            hideRefreshProgress();
                        }
                        break;
                    }
                }
            }
        }
    }

    //=================================================
    /*
     * Receives ringtone setting messages: RINGTONE_SET and ERROR.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.cyrevik.bukhatir.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.cyrevik.bukhatir.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    //=================================================
    // A class to handle CacheService broadcasts
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    //*****************************************************************************
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Handles the audio service's broadcasts, acting only on those about this activity's
         * playlist.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every broadcast is ignored while the service is playing another playlist or is not
            // bound.
            String action = intent.getAction();

            // ignore broadcasts if we are not playing this playlist
            if (!isServicePlayingThisPlaylist()) {
                return;
            }

            if ("com.cyrevik.bukhatir.broadcast.STATE_CHANGED".equals(action)) {
                // get the new state of playback
                String extra = intent.getStringExtra("com.cyrevik.bukhatir.extra.STATE");
                intent.getIntExtra("com.cyrevik.bukhatir.extra.PLAYER_TYPE", 0);
                // The state extra holds an AudioService.State name, which is converted back with
                // valueOf.
                AudioService.State state = AudioService.State.valueOf(extra);

                // update the UI
                switch (state) {
                    // Playing refreshes all controls, shows the pause button and stops the
                    // blinking.
                    case Playing: {
                        updateControls();

                        // show that playback was started
                        updatePlayPauseButtons(true);

                        // make sure time is not blinking
                        stopTitleBlink();
                    }
                    break;

                    // Paused shows the play button and starts the blinking.
                    case Paused: {
                        updatePlayPauseButtons(false);

                        // make the current time blink
                        startTitleBlink();
                    }
                    break;

                    // Preparing shows the new track's title and the pause button before playback
                    // starts, and resets the time to zero.
                    case Preparing: {
                        // get the current item info from the service
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        // make sure time is not blinking
                        stopTitleBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        // make sure that current time starts at zero
                        setCurrentTimeText("0:00");
                    }
                    break;

                    // Stopped resets the seek bar and time, shows the play button and stops the
                    // blinking.
                    case Stopped: {
                        // reset progress indicator
                        if (seekBar == null) {
                            seekBar = ((SeekBar) findViewById(R.id.seekbar));
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");

                        // update button controls
                        updatePlayPauseButtons(false);

                        // make sure time is not blinking
                        stopTitleBlink();

                        // update status text view
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            // The title is cleared on stop unless the no-track placeholder is
                            // showing.
                            setTitleText("");
                        }
                    }
                    break;
                }

                // update track icon indicators
                RecyclerView.Adapter adapter = list.getAdapter();

                // Every state change redraws the rows so their state icons follow.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.cyrevik.bukhatir.broadcast.POSITION_CHANGED".equals(action)) {
                // update the seek bar position and current time display
                if (seekBar != null) {
                    // The seek bar and time follow the position the service reports, with 0 as the
                    // default.
                    int position = intent.getIntExtra("com.cyrevik.bukhatir.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.cyrevik.bukhatir.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // show the new status message on the main UI
                String extra = intent.getStringExtra("com.cyrevik.bukhatir.extra.NOW_PLAYING_TEXT");

                // An empty text becomes the placeholder. Otherwise the text is cleared when the
                // service is stopped and the title is not already the placeholder.
                if (extra == null ||
                        extra.length() == 0) {
                    extra = getString(R.string.no_track);
                } else {
                    // if we are stopped, erase the text
                    if (audioService != null &&
                            audioService.getState() == AudioService.State.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        extra = "";
                    }
                }

                setTitleText(extra);
            } else if ("com.cyrevik.bukhatir.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.cyrevik.bukhatir.broadcast.ERROR".equals(action)) {
                // display an error message if the service reports one
                String errorMessage = intent.getStringExtra("com.cyrevik.bukhatir.extra.ERROR_MESSAGE");

                // A service error message replaces the title.
                if (errorMessage != null) {
                    setTitleText(errorMessage);
                }
            }
        }
    }

    /**
     * Runs off the UI thread and compares each row's cache record with the file on disk and with
     * the player, correcting the records through the cache service. onPostExecute redraws the list
     * when anything changed.
     */
    final class CacheSyncTask extends AsyncTask {
        //========================================
        Audio24244 activity;
        //========================================

        // Syncs the cache state with the audio item state in the background and
        // reports whether the list needs to be redrawn.
        @Override
        protected final Object doInBackground(Object[] pArgs) {
            // This becomes true whenever a record is changed, and decides the redraw.
            boolean needUpdate = false;

            // Without a playlist or a bound cache service the task does nothing and returns false.
            if (activity.playlist != null &&
                    activity.cacheService != null) {
                // find out if the external storage is present
                String state = Environment.getExternalStorageState();
                // Mounted and read-only storage both count, because existing files only need to be
                // read.
                boolean isCacheable = Environment.MEDIA_MOUNTED.equals(state) ||
                        Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);

                // Queued downloads are started only when there is a connection.
                boolean hasConnectivity = ConnectivityChecker.isConnected();

                // With the service bound, records are also checked against playback. Without it,
                // the else branch only reconciles files.
                if (activity.audioService != null) {
                    // determine whether the service is playing the current playlist
                    boolean playlistIsPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());

                    AudioItem playerItem;
                    // A service on another playlist gives AudioItem.none(), so no row counts as
                    // current.
                    if (playlistIsPlaying) {
                        playerItem = activity.audioService.getCurrentItem();
                    } else {
                        playerItem = AudioItem.none();
                    }

                    // The loop stops early once the task is cancelled.
                    int trackCount = activity.playlist.size();

                    for (int index = 0; index < trackCount && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;

                            // check if the URIs match
                            boolean isCurrent;
                            // URIs are compared after normalizeUri and ignoring case. A null URI
                            // on either side means the row is not current.
                            if (playerItem != null &&
                                    item.uri != null &&
                                    playerItem.uri != null) {
                                isCurrent = AudioItem.normalizeUri(item.uri)
                                        .equalsIgnoreCase(AudioItem.normalizeUri(playerItem.uri));
                            } else {
                                isCurrent = false;
                            }

                            // Untracked URIs have no record, so only the playback branch below can
                            // change them.
                            if (activity.cacheService.isTracked(uri)) {
                                CacheItem record = activity.cacheService.getCacheItem(uri);

                                // A record marked cached whose file is missing, or whose storage
                                // is unavailable, loses its persisted mark.
                                if (record.cached) {
                                    if (!(isCacheable && activity.cacheFileExists(record.filename))) {
                                        // the cached file is missing, so clear the cache entry
                                        activity.cacheService.setPersisted(uri, false);
                                        needUpdate = true;
                                    }
                                } else if (record.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED record that is not yet marked cached becomes
                                    // persisted if its file exists, and goes back to NONE if it
                                    // does not.
                                    if (isCacheable && activity.cacheFileExists(record.filename)) {
                                        activity.cacheService.setPersisted(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    needUpdate = true;
                                }

                                // The state is read from the record fetched before the changes
                                // above.
                                CacheItem.CacheState dlState = record.state;

                                // if there is a queued download, start it now
                                if (hasConnectivity &&
                                        dlState == CacheItem.CacheState.QUEUED) {
                                    // Only downloadable non-stream items are queued for download.
                                    if (item.isDownloadable() &&
                                            !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri);
                                    }
                                } else if ((dlState == CacheItem.CacheState.PLAYING ||
                                        dlState == CacheItem.CacheState.STREAMING) &&
                                        (!playlistIsPlaying ||
                                                !isCurrent)) {
                                    // Records left in PLAYING or STREAMING for a row that is not
                                    // the current track are set to STOPPED.
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    needUpdate = true;
                                }
                            }

                            // if the item is playing, use the current playback state
                            if (playlistIsPlaying &&
                                    isCurrent) {
                                // The current row takes STREAMING or PLAYING from the service, or
                                // PAUSED while paused.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                } else {
                                    // In any other service state the row is left as it is and
                                    // needUpdate is not set.
                                    continue;
                                }

                                needUpdate = true;
                            }
                        }
                    }
                } else {
                    // Without the service, only file-backed records are reconciled.
                    int trackCount = activity.playlist.size();

                    for (int index = 0; index < trackCount && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;

                            if (activity.cacheService.isTracked(uri)) {
                                CacheItem record = activity.cacheService.getCacheItem(uri);

                                // A cached record with its file present needs no change. Without
                                // the file, it loses its persisted mark.
                                if (record.cached) {
                                    if (isCacheable && activity.cacheFileExists(record.filename)) {
                                        continue;
                                    }

                                    activity.cacheService.setPersisted(uri, false);
                                } else {
                                    // Only a DOWNLOADED record that is not marked cached is
                                    // checked. It becomes persisted when its file exists, and NONE
                                    // otherwise.
                                    if (record.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if (isCacheable && activity.cacheFileExists(record.filename)) {
                                        activity.cacheService.setPersisted(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }

                                needUpdate = true;
                            }
                        }
                    }
                }
            }

            // The result is boxed because the task is declared with raw types.
            return new Boolean(needUpdate);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the UI thread after doInBackground returns.
         */
        @Override
        protected final void onPostExecute(Object pResult) {
            Boolean needUpdate = (Boolean) pResult;
            // The list is redrawn only if the task was not cancelled, something changed, and the
            // list still exists.
            if (!isCancelled() &&
                    needUpdate.booleanValue() &&
                    activity.list != null) {
                RecyclerView.Adapter adapter = activity.list.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
