/*
 * Robolectric tests drive AudioCacheService through start intents, its own methods and the
 * Audio24244 screen's row context menu. The audio comes from a LoopbackServer that serves an MP3,
 * an HTML page under an .mp3 path and a 404. launch saves an old per-screen cache file, launches
 * the screen through AppHost, points row 2 at the server and records the cache's local broadcasts
 * as bare event names. Most tests let the work finish with host.settle() and then check cache
 * states, files on disk, notifications, the recorded events or the AudioService player.
 */
package com.cyrevik.bukhatir;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static com.cyrevik.bukhatir.Screens.shownPlaylist;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The audio cache: downloads, deletes, saving and loading the cache, and the row cache actions.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    /**
     * The exact body that /episode.mp3 returns; a finished download must hold these bytes
     * unchanged.
     */
    private static final byte[] AUDIO = "ID3 some audio bytes".getBytes();
    /**
     * The row that launch points at the loopback server; the playback and download-and-play tests
     * expect it to become the current track.
     */
    private static final int ROW = 2;

    private final Application app = RuntimeEnvironment.getApplication();
    private final AppHost host = new AppHost();
    /**
     * Event names kept in broadcast order, so a test can check order and count, not just presence.
     */
    private final List<String> events = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Keeps the text after the last dot, e.g.
            // com.cyrevik.bukhatir.AudioCache.broadcast.SAVED is stored as SAVED.
            events.add(intent.getAction().substring(intent.getAction().lastIndexOf(".") + 1));
        }
    };
    private LoopbackServer server;
    private ActivityController<Audio24244> controller;
    private Audio24244 screen;
    private AudioCacheService cache;
    private String uri;

    @Before
    public void launch() throws Exception {
        // Every data source reports a 60000 ms duration and no preparation delay, so the player
        // can prepare any track the tests play.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        server = new LoopbackServer();
        server.serve("/episode.mp3", 200, "audio/mpeg", AUDIO);
        // Served with an HTML content type although the path ends in .mp3; a download of it is
        // expected to end in ERROR.
        server.serve("/page.mp3", 200, "text/html; charset=utf-8", "<html></html>");
        server.serve("/gone.mp3", 404, "text/plain", "gone");
        uri = server.url("/episode.mp3");

        // the cache file that the screen kept before the cache was shared
        AudioCacheMap old = new AudioCacheMap(null);
        // This one stopped record lets theScreenMergesItsOldCacheFileIntoTheSharedOne see that the
        // old file's records reach the shared cache.
        old.setStatus("http://old/one.mp3", CacheItem.CacheState.STOPPED);
        old.save(app, "Audio24244_cache.dat");

        // The old file must already be on disk here, because the merge is complete by the time
        // launch returns; theScreenMerges checks it with no settle.
        controller = host.launch();
        screen = controller.get();
        cache = host.service(AudioCacheService.class);
        // Replaces row ROW with a file track on the loopback server, so row actions on it download
        // from the test server.
        shownPlaylist(screen).items.set(ROW, new AudioItem("Episode", "", uri, AudioItem.Type.FILE));

        IntentFilter filter = new IntentFilter();
        // Only the cache's six result broadcasts are recorded; the prefix plus each name rebuilds
        // the full action.
        for (String event : new String[]{"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED", "LOADED"}) {
            filter.addAction("com.cyrevik.bukhatir.AudioCache.broadcast." + event);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    @After
    public void stopServer() {
        // launch starts a fresh server for each test, and this closes it afterwards.
        server.close();
    }

    /**
     * The action suffix, such as DOWNLOAD or DELETE, picks the cache command, and FROM_URI names
     * the track.
     */
    private Intent command(String action, String from) {
        return new Intent("com.cyrevik.bukhatir.AudioCache.action." + action, null, app, AudioCacheService.class)
                .putExtra("com.cyrevik.bukhatir.extra.FROM_URI", from);
    }

    /**
     * Feeds the screen a context-menu selection: the group id picks the action and the item id
     * carries the row, e.g. rowAction(12, ROW) sends group 12 with item 2.
     */
    private void rowAction(int group, int row) {
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
    }

    private Notification downloadNotification() {
        // Null means no download notification is posted.
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(R.id.audio_download_notification);
    }

    private File cachedFile(String from) {
        // Where the cache stores, or would store, its copy of from; the file need not exist.
        return new File(cache.getFilePath(from));
    }

    @Test
    public void aDownloadIsFetchedIntoTheCacheAndItsAutoplayFires() throws Exception {
        // The cache fires this PendingIntent when the download completes, asking AudioService to
        // play row ROW.
        Intent autoplay = new Intent("com.cyrevik.bukhatir.audio.action.PLAY", null, app, AudioService.class)
                .putExtra("com.cyrevik.bukhatir.extra.TRACK_INDEX", ROW);
        app.startService(command("DOWNLOAD", uri)
                .putExtra("com.cyrevik.bukhatir.extra.AUTOPLAY", true)
                .putExtra("com.cyrevik.bukhatir.extra.AUTOPLAY_INTENT", PendingIntent.getService(app, 1, autoplay, 0)));
        // settle runs the queued work, so both the download and the autoplay finish before the
        // checks.
        host.settle();

        assertTrue(cache.isInCache(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getCacheItem(uri).state);
        assertArrayEquals(AUDIO, Files.readAllBytes(cachedFile(uri).toPath()));
        assertTrue(events.contains("DOWNLOADED"));
        // the autoplay intent played the track from its downloaded copy
        AudioService player = host.service(AudioService.class);
        assertTrue(player.isPlaying());
        // Not streaming shows that the player used the downloaded file.
        assertFalse(player.isStreaming());

        // A second download of a cached track is answered with ALREADY_IN_CACHE, leaves the item
        // READY and posts no download notification.
        app.startService(command("DOWNLOAD", uri));
        host.settle();
        assertTrue(events.contains("ALREADY_IN_CACHE"));
        assertEquals(CacheItem.CacheState.READY, cache.getCacheItem(uri).state);
        assertNull(downloadNotification());
    }

    @Test
    public void refusedTypesAndHttpErrorsEndInError() {
        // Both addresses must fail the same way: ERROR state, not in the cache and no partial file
        // left behind.
        for (String path : new String[]{"/page.mp3", "/gone.mp3"}) {
            String from = server.url(path);
            app.startService(command("DOWNLOAD", from));
            host.settle();

            assertEquals(CacheItem.CacheState.ERROR, cache.getCacheItem(from).state);
            assertFalse(cache.isInCache(from));
            assertFalse(cachedFile(from).exists());
        }
        // The exact list shows that each failure broadcasts ERROR followed by one save, and that
        // nothing else is broadcast.
        assertEquals(List.of("ERROR", "SAVED", "ERROR", "SAVED"), events);
    }

    @Test
    public void noDownloadStartsWithoutANetwork() {
        // With no active network, the command is expected to be dropped before any tracking,
        // request or notification.
        shadowOf(app.getSystemService(android.net.ConnectivityManager.class)).setActiveNetworkInfo(null);

        app.startService(command("DOWNLOAD", uri));
        host.settle();

        assertFalse(cache.isTracked(uri));
        assertEquals(0, server.requests());
        assertNull(downloadNotification());
    }

    @Test
    public void aQueuedDownloadThatIsCancelledEndsCancelled() {
        // the cancel reaches the downloader before the file comes
        server.delayResponses(300);
        rowAction(12, ROW);
        // The state is already QUEUED when the row action returns, before settle lets the delayed
        // response arrive.
        assertEquals(CacheItem.CacheState.QUEUED, cache.getCacheItem(uri).state);
        // The second action is sent while delayResponses still holds back the file.
        rowAction(13, ROW);
        host.settle();

        assertEquals(CacheItem.CacheState.CANCELLED, cache.getCacheItem(uri).state);
        assertFalse(cachedFile(uri).exists());
        assertFalse(cache.isInCache(uri));
    }

    @Test
    public void deletingRemovesTheCachedCopy() {
        rowAction(12, ROW);
        host.settle();
        // Taken before the delete, so the same path can be checked afterwards.
        File copy = cachedFile(uri);
        assertTrue(copy.exists());

        app.startService(command("DELETE", uri));
        host.settle();

        assertFalse(copy.exists());
        assertFalse(cache.isInCache(uri));
        assertTrue(events.contains("DELETED"));
    }

    @Test
    public void aDeleteThatEndsAfterTheCacheIsSwitchedMarksTheCacheItCameFrom() {
        rowAction(12, ROW);
        host.settle();
        // Keeps the shared map itself, because after the switch cache points at other.dat.
        AudioCacheMap shared = AudioCacheService.getCache("audio_cache.dat");

        // delete and selectCache both run before settle, so the delete finishes only after the
        // switch. The shared map must still lose the entry, and the new cache must not gain it.
        cache.delete(uri);
        cache.selectCache("other.dat", false);
        host.settle();

        assertFalse(shared.isInCache(uri));
        assertFalse(cache.isTracked(uri));
    }

    @Test
    public void theCacheIsSavedAndComesBackAtTheNextStart() {
        rowAction(12, ROW);
        host.settle();
        // An explicit save writes the shared file that the next launch reads.
        app.startService(new Intent(AudioCacheService.ACTION_SAVE_CACHE, null, app, AudioCacheService.class));
        host.settle();
        assertTrue(events.contains("SAVED"));

        // a new process loads the shared cache file when the screen connects
        controller.pause().stop().destroy();
        // A second AppHost launch, after the screen is destroyed, checks what comes back from
        // disk.
        AppHost next = new AppHost();
        next.launch();
        AudioCacheService nextCache = next.service(AudioCacheService.class);

        // The new service comes up on the shared file and still finds the downloaded track.
        assertEquals("audio_cache.dat", nextCache.currentFilename);
        assertTrue(nextCache.isInCache(uri));
    }

    @Test
    public void anotherCacheFileCanBeLoadedAgain() throws Exception {
        AudioCacheMap other = new AudioCacheMap(null);
        other.setStatus("http://other/one.mp3", CacheItem.CacheState.STOPPED);
        other.save(app, "other.dat");
        Intent load = new Intent(AudioCacheService.ACTION_LOAD_CACHE, null, app, AudioCacheService.class)
                .putExtra(AudioCacheService.EXTRA_FILENAME, "other.dat");
        app.startService(load);
        host.settle();

        // Changing and saving the file again checks that a second load of the same name rereads it
        // instead of keeping the first copy.
        other.setStatus("http://other/two.mp3", CacheItem.CacheState.STOPPED);
        other.save(app, "other.dat");
        app.startService(load);
        host.settle();

        assertTrue(AudioCacheService.getCache("other.dat").isTracked("http://other/two.mp3"));
        // Loading other.dat through the intent fills its map without switching the service's
        // current file.
        assertEquals("audio_cache.dat", cache.currentFilename);
    }

    @Test
    public void aChangeMadeWhileASaveIsUnderWayIsSavedNextTime() {
        cache.save(cache.currentFilename);
        // Idling the main looper for one second lets the save get under way before the next change
        // is made.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // This change lands while the save is running.
        cache.setStatus(uri, CacheItem.CacheState.PLAYING);
        host.settle();
        // Only the first save has reported so far.
        assertEquals(List.of("SAVED"), events);

        app.startService(new Intent(AudioCacheService.ACTION_SAVE_CACHE, null, app, AudioCacheService.class)
                .putExtra(AudioCacheService.EXTRA_ONLY_IF_CHANGED, true));
        host.settle();
        assertEquals(List.of("SAVED", "SAVED"), events);
    }

    @Test
    public void aDownloadFinishedForAnotherCacheFileIsRecordedThere() throws Exception {
        // The download starts on audio_cache.dat, and the cache switches before it ends.
        cache.download(uri);
        cache.selectCache("other.dat", false);
        host.settle();

        assertFalse(cache.isInCache(uri));
        // Read back from disk: the finished download is recorded in the file it started for, not
        // in the now current map.
        assertTrue(AudioCacheMap.load(app, "audio_cache.dat").isInCache(uri));
        assertTrue(events.contains("DOWNLOADED"));
    }

    @Test
    public void theScreenMergesItsOldCacheFileIntoTheSharedOne() {
        // launch has already merged Audio24244_cache.dat into audio_cache.dat, removed the old
        // file and marked its name not found.
        assertEquals("audio_cache.dat", cache.currentFilename);
        assertTrue(cache.isTracked("http://old/one.mp3"));
        assertFalse(app.getFileStreamPath("Audio24244_cache.dat").exists());
        assertTrue(AudioCacheService.isNotFound(app, "Audio24244_cache.dat"));
    }

    @Test
    public void onRestartTheRowsCacheRecordsAreCheckedAgainstTheFiles() throws Exception {
        // Row 3's address; its PLAYING state is expected to fall back to STOPPED on restart.
        String stream = shownPlaylist(screen).getUri(3);
        server.serve("/kept.mp3", 200, "audio/mpeg", AUDIO);
        String kept = server.url("/kept.mp3");
        shownPlaylist(screen).items.set(0, new AudioItem("Kept", "", kept, AudioItem.Type.FILE));
        rowAction(12, ROW);
        rowAction(12, 0);
        host.settle();
        // Removing the file behind the record leaves it stale, so the restart check must drop uri
        // while keeping kept.
        cachedFile(uri).delete();
        cache.setStatus(stream, CacheItem.CacheState.PLAYING);

        // A full stop and restart cycle; the check runs as the screen comes back, and settle lets
        // it finish.
        controller.pause().stop().restart().start().resume();
        host.settle();

        assertFalse(cache.isInCache(uri));
        assertTrue(cache.isInCache(kept));
        assertEquals(CacheItem.CacheState.STOPPED, cache.getCacheItem(stream).state);
    }

    @Test
    public void downloadAndPlayPlaysTheTrackOnceItIsDownloaded() {
        // This row action is expected to download first and then play from the copy, not stream.
        rowAction(11, ROW);
        host.settle();

        AudioService player = host.service(AudioService.class);
        assertTrue(cache.isInCache(uri));
        assertTrue(player.isPlaying());
        assertEquals("Episode", player.getNowPlayingText());
        assertFalse(player.isStreaming());
    }

    @Test
    public void downloadAndPlayLoadsThePlaylistWhenTheServiceHoldsAnother() {
        AudioService player = host.service(AudioService.class);
        // With the screen stopped and the service holding another playlist, the row action must
        // load the screen's playlist into the service before playing.
        controller.pause().stop();
        host.settle();
        Playlist other = new Playlist();
        other.playlistId = "another list";
        player.setPlaylist(other);

        rowAction(11, ROW);
        host.settle();

        assertEquals(shownPlaylist(screen).playlistId, player.getPlaylist().playlistId);
        assertTrue(player.isPlaying());
        assertEquals(ROW, player.getPlaylist().getCurrentIndex());
    }

    @Test
    public void theRowsPlaybackActionsActOnlyOnTheCurrentTrack() {
        AudioService player = host.service(AudioService.class);
        // Starts ROW playing, so it becomes the current track.
        rowAction(14, ROW);
        host.settle();
        assertTrue(player.isPlaying());

        // The same action on row 0, which is not the current track, must leave playback running.
        rowAction(16, 0);
        host.settle();
        assertTrue(player.isPlaying());
        rowAction(16, ROW);
        host.settle();
        assertTrue(player.isPaused());

        rowAction(15, ROW);
        host.settle();
        assertTrue(player.isPlaying());
        rowAction(17, ROW);
        host.settle();
        assertTrue(player.isStopped());
    }

    @Test
    public void resetProgressClearsTheStoredPositionAndRewindsTheCurrentTrack() {
        AudioService player = host.service(AudioService.class);
        rowAction(14, ROW);
        host.settle();
        // Both the player's position and the stored progress are set, so the reset has to clear
        // both.
        player.seekTo(20000);
        cache.setProgress(uri, 20000);
        cache.setProgress("morning.wav", 5000);

        rowAction(18, ROW);
        // Row 0 is not current; the test expects the progress stored under "morning.wav" to reset
        // to 0 while only the current track is rewound.
        rowAction(18, 0);
        host.settle();

        // Below one second allows for a little playback after the rewind.
        assertTrue(player.getCurrentPosition() < 1000);
        assertEquals(0, cache.getCacheItem(uri).progress);
        assertEquals(0, cache.getCacheItem("morning.wav").progress);
    }

    @Test
    public void mergingKeepsADownloadedCopyAndDeletesADuplicate() throws Exception {
        AudioCacheMap mine = new AudioCacheMap(null);
        AudioCacheMap theirs = new AudioCacheMap(null);
        List<String> deleted = new ArrayList<>();
        // Records each delete as the key plus its outcome, e.g. "c deleted" when the file was
        // removed.
        theirs.deleteListener = (key, path, ok) -> deleted.add(key + (ok ? " deleted" : " kept"));
        mine.deleteListener = theirs.deleteListener;

        // a: mine has only a stopped record and theirs has a cached copy, so the merge must take
        // the cached copy.
        mine.setStatus("a", CacheItem.CacheState.STOPPED);
        theirs.setCached("a", true);
        theirs.setFilename("a", "a.mp3");
        // b exists only in theirs and must arrive with its QUEUED state.
        theirs.setStatus("b", CacheItem.CacheState.QUEUED);
        // c is cached in both under different names; mine's c1.mp3 must win and theirs' file must
        // be deleted.
        mine.setCached("c", true);
        mine.setFilename("c", "c1.mp3");
        theirs.setCached("c", true);
        theirs.setFilename("c", "c2.mp3");
        // Makes the cache directory, so the empty file for theirs' c can be created and its delete
        // can succeed.
        new File(mine.getDirectory()).mkdirs();
        new FileOutputStream(theirs.getFilePath("c")).close();

        mine.merge(theirs);

        assertTrue(mine.isInCache("a"));
        assertEquals(CacheItem.CacheState.QUEUED, mine.getState("b"));
        assertEquals("c1.mp3", mine.getItem("c").filename);
        // Exactly one delete, because a and b had no duplicate files.
        assertEquals(List.of("c deleted"), deleted);
    }

    @Test
    public void cacheFileNamesKeepTheExtensionAndDifferByAddress() {
        AudioCacheMap map = new AudioCacheMap(null);
        // The address carries a query string, yet the name is expected to end in .mp3.
        String one = map.createFilename("http://host/a/track.mp3?x=1");

        assertTrue(one.endsWith(".mp3"));
        // The same address gives the same name, so the cache can find its file again; another path
        // with the same last segment gives another name.
        assertEquals(one, map.createFilename("http://host/a/track.mp3?x=1"));
        assertNotEquals(one, map.createFilename("http://host/b/track.mp3"));
    }
}
