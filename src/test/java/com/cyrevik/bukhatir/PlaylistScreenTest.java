/*
 * Checks how the screen gets its playlist: expanded from the shipped arrays when no usable saved
 * file exists, read back from the saved file when it is fresh, and saved again on launch, refresh
 * and stop. Helpers write that file with a chosen timestamp and read it back through
 * Playlist.PlaylistFile. Further tests drive Audio24244_PlaylistManager's intents directly to
 * cover a save-and-load round trip and a cancelled load, then run PlaylistExpander on local and
 * served .m3u entries.
 */
package com.cyrevik.bukhatir;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;

import static com.cyrevik.bukhatir.Screens.rows;
import static com.cyrevik.bukhatir.Screens.shownPlaylist;
import static com.cyrevik.bukhatir.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The playlist screen, the playlist model and the playlist manager service.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistScreenTest {
    /**
     * The one file name that the saves, the loads and both helpers use in app storage.
     */
    private static final String FILE = "Audio24244_playlist.json";
    /**
     * The six rows the screen shows after expanding the shipped arrays, with the .m3u entry
     * already replaced by its tracks.
     */
    private static final List<String> SHIPPED_ROWS = Arrays.asList("Morning", "Evening", "Interview", "Live radio", "Noon", "Night");

    private final Application app = RuntimeEnvironment.getApplication();
    private final AppHost host = new AppHost();

    private Playlist savedPlaylist() throws Exception {
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        // Reads the file from storage, so checks see what was written rather than what the screen
        // holds.
        file.load(app, FILE);
        return new Playlist(file, app);
    }

    private void writePlaylistFile(long timestamp, String... titles) throws Exception {
        Playlist playlist = new Playlist();
        playlist.playlistId = "Audio24244/playlist_236514_62321_24244";
        for (String title : titles) {
            // Each title becomes an asset entry named after it in lower case, e.g. "Saved one"
            // gives "saved one.wav".
            playlist.items.add(new AudioItem(title, "", title.toLowerCase() + ".wav", AudioItem.Type.ASSET));
        }

        // The timestamp is put into the JSON by hand, so a test can make the file look fresh or
        // stale.
        JSONObject json = playlist.toJson().put("timestamp", timestamp);
        // Mode 0 is MODE_PRIVATE, which replaces any earlier file of that name.
        try (FileOutputStream out = app.openFileOutput(FILE, 0)) {
            out.write(json.toString().getBytes("UTF-8"));
        }
    }

    @Test
    public void launchShowsTheTitleTheExpandedRowsIdleControlsAndTheAdArea() throws Exception {
        Audio24244 screen = host.launch().get();

        assertEquals("Audio", screen.getSupportActionBar().getTitle());
        // no saved playlist: it is expanded from the arrays, the .m3u entry replaced by its tracks
        assertEquals(SHIPPED_ROWS, rows(screen));
        assertEquals("No track", text(screen, R.id.track_title));
        assertEquals("0:00", text(screen, R.id.time_current));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(1, ((LinearLayout) screen.findViewById(R.id.contentAdLayout)).getChildCount());
        // and saved
        assertEquals(PlaylistStatus.SAVED, Audio24244_PlaylistManager.getStatus(app));
        assertEquals(SHIPPED_ROWS.size(), savedPlaylist().size());
    }

    @Test
    public void refreshExpandsAgainAndShowsProgressUntilExpanded() throws Exception {
        Audio24244 screen = host.launch().get();
        Menu menu = shadowOf(screen).getOptionsMenu();
        MenuItem refresh = menu.findItem(R.id.refresh);
        assertNotNull(refresh);
        // The file is removed first, so the checks after refresh can only pass if refresh writes
        // it again.
        app.deleteFile(FILE);

        shadowOf(screen).clickMenuItem(R.id.refresh);
        // While the refresh runs, the menu item shows an action view; after settle it must be gone
        // again.
        assertNotNull(refresh.getActionView());

        host.settle();
        assertNull(refresh.getActionView());
        assertEquals(SHIPPED_ROWS, rows(screen));
        assertEquals(SHIPPED_ROWS.size(), savedPlaylist().size());

        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        // After refresh there is no current track, so asking to jump to it only shows a toast.
        assertEquals("There is no current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aFreshSavedPlaylistIsShownAndAStaleOneIsExpanded() throws Exception {
        // A file one minute old is used as it is: its two rows replace the shipped ones.
        writePlaylistFile(System.currentTimeMillis() - 60000L, "Saved one", "Saved two");
        Audio24244 screen = host.launch().get();
        assertEquals(Arrays.asList("Saved one", "Saved two"), rows(screen));
        assertEquals(PlaylistStatus.SAVED, Audio24244_PlaylistManager.getStatus(app));

        // Two days old (2 × 86,400,000 ms) is treated as stale, so a new launch ignores "Old one"
        // and expands the shipped rows.
        writePlaylistFile(System.currentTimeMillis() - 2 * 86400000L, "Old one");
        screen = new AppHost().launch().get();
        assertEquals(SHIPPED_ROWS, rows(screen));
    }

    @Test
    public void aFileThatHoldsNoPlaylistIsExpandedOver() throws Exception {
        // Text that is not JSON ends the same way as no file at all.
        try (FileOutputStream out = app.openFileOutput(FILE, 0)) {
            out.write("not a playlist".getBytes("UTF-8"));
        }

        assertEquals(SHIPPED_ROWS, rows(host.launch().get()));
    }

    @Test
    public void savedPlaylistLoadsBackWithItsTracksModesAndCursor() throws Exception {
        Audio24244_PlaylistManager manager = host.service(Audio24244_PlaylistManager.class);
        // Starts from an expander-built playlist, then sets each field the round trip must keep:
        // id, folder, items, both modes, shuffle order and cursor.
        Playlist playlist = new Playlist.PlaylistExpander(app).build();
        playlist.playlistId = "list";
        playlist.folder = "folder";
        AudioItem item = new AudioItem("Song", "About it", "http://host/song.mp3", AudioItem.Type.FILE);
        item.composer = "Comp";
        playlist.items.add(item);
        playlist.items.add(new AudioItem("Other", "", "other.wav", AudioItem.Type.ASSET));
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        playlist.setCurrentIndex(1);
        // Set as current first, because the save intent carries only the file name.
        Audio24244_PlaylistManager.setCurrentPlaylist(playlist);

        manager.onHandleIntent(new Intent("com.cyrevik.bukhatir.Audio24244.PlaylistManager.action.SAVE")
                .putExtra("com.cyrevik.bukhatir.PlaylistManager.extra.FILENAME", FILE));
        // Cleared, so the playlist checked afterwards can only have come from the file.
        Audio24244_PlaylistManager.setCurrentPlaylist(null);
        manager.onHandleIntent(Audio24244_PlaylistManager.createLoadIntent(app, FILE));

        Playlist loaded = Audio24244_PlaylistManager.getCurrentPlaylist();
        // A load from file reports FRESH, unlike the SAVED status seen after a save.
        assertEquals(PlaylistStatus.FRESH, Audio24244_PlaylistManager.getStatus(app));
        assertEquals(playlist.items, loaded.items);
        assertEquals(playlist.shuffleOrder, loaded.shuffleOrder);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(1, loaded.getCurrentIndex());
        assertTrue(loaded.isSameAs(playlist));
    }

    @Test
    public void aCancelledLoadEndsCancelledLoading() throws Exception {
        writePlaylistFile(System.currentTimeMillis(), "Saved one");
        Audio24244_PlaylistManager manager = host.service(Audio24244_PlaylistManager.class);

        // The cancel goes through onStartCommand, as a real start would, while the load is handled
        // straight after on this thread.
        manager.onStartCommand(new Intent("com.cyrevik.bukhatir.Audio24244.PlaylistManager.action.CANCEL"), 0, 1);
        manager.onHandleIntent(Audio24244_PlaylistManager.createLoadIntent(app, FILE));

        assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio24244_PlaylistManager.getStatus(app));
        // A cancelled load installs no playlist.
        assertNull(Audio24244_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void stoppingTheScreenSavesThePlaylist() throws Exception {
        ActivityController<Audio24244> controller = host.launch();
        // The cursor moves to 3, so the saved file shows that stopping wrote the current state.
        shownPlaylist(controller.get()).setCurrentIndex(3);

        controller.pause().stop();
        host.settle();

        assertEquals(PlaylistStatus.SAVED, Audio24244_PlaylistManager.getStatus(app));
        assertEquals(3, savedPlaylist().getCurrentIndex());
    }

    @Test
    public void aRotationKeepsTheSavedStateAndTheRefreshItem() {
        ActivityController<Audio24244> controller = host.launch();
        Bundle state = new Bundle();
        controller.saveInstanceState(state);
        // These three keys are what the screen writes into its saved state.
        assertTrue(state.getBoolean("NeedRefreshAction"));
        assertTrue(state.getBoolean("PlaylistIsExpandable"));
        assertEquals("No track", state.getString("StatusText"));

        // recreate rebuilds the activity from its saved state; the refresh item, status text and
        // rows must all come back.
        controller.recreate();
        host.settle();
        Audio24244 screen = controller.get();

        assertNotNull(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh));
        assertEquals("No track", text(screen, R.id.track_title));
        assertEquals(SHIPPED_ROWS, rows(screen));
    }

    @Test
    public void expandingSkipsAPlaylistEntryThatCantBeRead() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio24244/playlist_236514_62321_24244", 0);

        // Entries go in as parallel arrays of address, title, description and type; missing.m3u
        // cannot be read and is skipped, morning.wav is kept, and more.m3u gives noon.wav and
        // night.wav.
        Playlist playlist = expander.expand(
                new String[]{"missing.m3u", "morning.wav", "more.m3u"},
                new String[]{"Missing", "Morning", "More"},
                new String[]{"", "", ""},
                new String[]{"playlist", "asset", "playlist"}).toPlaylist();

        assertEquals(Arrays.asList("morning.wav", "noon.wav", "night.wav"),
                Arrays.asList(playlist.getUri(0), playlist.getUri(1), playlist.getUri(2)));
        assertEquals(3, playlist.size());
        // Skipping an unreadable entry does not mark the expander cancelled.
        assertFalse(expander.isCancelled());
    }

    @Test
    public void aRemotePlaylistEntryIsReplacedByItsTracksAtTheirAddresses() throws Exception {
        try (LoopbackServer server = new LoopbackServer()) {
            // An extended M3U: #EXTINF names the first track "First", one.mp3 is a relative
            // address and the second track's is absolute.
            server.serve("/list/more.m3u", 200, "audio/x-mpegurl", "#EXTM3U\n#EXTINF:5,First\none.mp3\nhttp://other/two.mp3\n");
            Playlist playlist = new Playlist.PlaylistExpander("id", 0).expand(
                    new String[]{server.url("/list/more.m3u")}, new String[]{"More"}, new String[]{""}, new String[]{"playlist"}).toPlaylist();

            // The relative one.mp3 is resolved against the playlist's own folder, /list/, on the
            // loopback server.
            assertEquals(server.url("/list/one.mp3"), playlist.getUri(0));
            assertEquals("First", playlist.getItem(0).title);
            // An absolute address is kept as it is, and its item counts as downloadable.
            assertEquals("http://other/two.mp3", playlist.getUri(1));
            assertTrue(playlist.getItem(1).isDownloadable());
        }
    }
}
