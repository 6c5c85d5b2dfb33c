/*
 * Checks the track info dialog opened from a row's menu: tags read through MediaMetadataRetriever
 * for asset and remote tracks, and for a live stream the status page fetched from a LoopbackServer
 * and parsed by StreamInfo. askTrackInfo chooses the entry and settles pending work; field then
 * reads the dialog's text views, treating hidden ones as null. Stream tests put a stream item at
 * row 3 pointing at the local server, and check screen.lastBadStreamUri, which marks a stream
 * whose status failed so it is not fetched again. Further tests cover cancelling the wait dialog
 * before the fetch runs and bringing the dialog back after a rotation.
 */
package com.cyrevik.bukhatir;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

import static com.cyrevik.bukhatir.Screens.chooseFromRowMenu;
import static com.cyrevik.bukhatir.Screens.shownPlaylist;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The track info dialog: file tags and a live stream's status.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * As the stream test asserts: 12 listeners, status 1 shown as online, peak 40, max 100, 9
     * unique, bitrate 128, and all text after the sixth comma is the song, its comma kept.
     */
    private static final String STATUS_PAGE = "<html><body>12,1,40,100,9,128,Band - Song, Part 2</body></html>";

    private final AppHost host = new AppHost();
    /**
     * Kept so a test can recreate the activity.
     */
    private ActivityController<Audio24244> controller;
    private Audio24244 screen;

    @Before
    public void launch() {
        controller = host.launch();
        screen = controller.get();
    }

    private void askTrackInfo(int position) {
        chooseFromRowMenu(screen, position, "Track info");
        host.settle();
    }

    /**
     * Dialog id 2 is the info dialog; null if it was never created.
     */
    private Dialog infoDialog() {
        return shadowOf(screen).getDialogById(2);
    }

    private String field(int id) {
        TextView view = (TextView) infoDialog().findViewById(id);
        // A hidden view reads as null, so an absent tag is asserted with assertNull.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /**
     * Replaces row 3 with a stream and returns its position; the playlist must have at least four
     * items.
     */
    private int stream(String url) {
        shownPlaylist(screen).items.set(3, new AudioItem("Radio", "All day", url, AudioItem.Type.STREAM));
        return 3;
    }

    @Test
    public void anAssetTrackShowsTheTagsOfItsFile() {
        // the device reads these tags from the asset's file descriptor
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset track");
        // Every asset descriptor maps to this one key, so tags registered on it are what the
        // retriever returns for the asset.
        DataSource asset = DataSource.toDataSource("asset track");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_TITLE, "Morning Tone");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");

        askTrackInfo(0);

        assertTrue(infoDialog().isShowing());
        // Once work has settled, the wait dialog (id 3) was never created or has been removed.
        assertNull(shadowOf(screen).getDialogById(3));
        assertEquals("Morning Tone", field(R.id.title_text));
        assertEquals("The Band", field(R.id.artist_text));
        assertEquals("2024", field(R.id.year_text));
        // A tag the file lacks hides both its text and its heading.
        assertNull(field(R.id.album_text));
        assertEquals(View.GONE, infoDialog().findViewById(R.id.album_heading).getVisibility());
    }

    @Test
    public void anAssetThatCantBeOpenedStillShowsTheItemsTitleAndDescription() {
        // A name not among the bundled assets, so opening fails and only the item's own title and
        // description show.
        shownPlaylist(screen).items.set(0, new AudioItem("Lost", "Not shipped", "lost.wav", AudioItem.Type.ASSET));

        askTrackInfo(0);

        assertEquals("Lost", field(R.id.title_text));
        assertEquals("Not shipped", field(R.id.description_text));
        assertNull(field(R.id.artist_text));
    }

    @Test
    public void aRemoteTrackShowsTheTagsReadFromItsAddress() {
        // Tags for a remote track are keyed by the row's address string.
        String uri = shownPlaylist(screen).getUri(2);
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_TITLE, "The Interview");
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Talks");

        askTrackInfo(2);

        assertEquals("The Interview", field(R.id.title_text));
        assertEquals("Talks", field(R.id.album_text));
    }

    @Test
    public void aLiveStreamShowsItsSongAndListenersFromTheStatusPage() throws Exception {
        try (LoopbackServer server = new LoopbackServer()) {
            // The screen fetches the status page at this path on the stream's server.
            server.serve("/7.html", 200, "text/html", STATUS_PAGE);

            askTrackInfo(stream(server.url("/stream")));

            // Lines in the dialog are joined with the platform line separator.
            String newLine = System.getProperty("line.separator");
            assertEquals("Radio" + newLine + newLine + "Band - Song, Part 2", field(R.id.title_text));
            assertEquals("Status: online" + newLine + "Listeners: 12 (9 unique)" + newLine + "Peak listeners: 40"
                    + newLine + "Max listeners: 100" + newLine + "Bitrate: 128 kbps", field(R.id.shoutcast_text));
            assertEquals("All day", field(R.id.description_text));
            // A status that parses leaves no stream marked as bad.
            assertNull(screen.lastBadStreamUri);
        }
    }

    @Test
    public void aStreamWhoseStatusPageIsBadIsNotAskedAgain() throws Exception {
        try (LoopbackServer server = new LoopbackServer()) {
            // A page with no comma-separated status fails parsing.
            server.serve("/7.html", 200, "text/html", "<html><body>Not a status</body></html>");
            int row = stream(server.url("/stream"));

            askTrackInfo(row);
            assertEquals(server.url("/stream"), screen.lastBadStreamUri);
            assertEquals("Radio", field(R.id.title_text));
            assertNull(field(R.id.shoutcast_text));

            infoDialog().dismiss();
            askTrackInfo(row);
            // The second ask makes no request, since the address is marked bad; the dialog still
            // opens with the item's title.
            assertEquals(1, server.requests());
            assertTrue(infoDialog().isShowing());
            assertEquals("Radio", field(R.id.title_text));
        }
    }

    @Test
    public void anUnreachableStatusPageOpensTheDialogWithoutStreamLines() throws Exception {
        String url;
        // Closing the server at once leaves an address where nothing listens, so the fetch fails.
        try (LoopbackServer server = new LoopbackServer()) {
            url = server.url("/stream");
        }

        askTrackInfo(stream(url));

        assertEquals("Radio", field(R.id.title_text));
        assertNull(field(R.id.shoutcast_text));
        assertEquals(url, screen.lastBadStreamUri);
    }

    @Test
    public void statusPagesThatAreShortOrGarbledHoldNoStatus() {
        // Four fields are too few, and a non-number where the listener count goes makes the page
        // unreadable.
        assertNull(StreamInfo.parse("<html><body>1,1,2,3</body></html>"));
        assertNull(StreamInfo.parse("<html><body>a,1,2,3,4,5,song</body></html>"));
        // Line breaks and spaces around the numbers are trimmed, and status 0 still parses.
        assertEquals(0, StreamInfo.parse("<html>\n<body> 0,0,1,2,3,64,x </body></html>").status);
    }

    @Test
    public void cancellingTheWaitCancelsTheFetch() {
        // the fetch is still to run when the wait is given up
        List<Runnable> fetches = new ArrayList<>();
        // Fetches are collected instead of run, so the wait can be cancelled before one starts.
        ShadowPausedAsyncTask.overrideExecutor(fetches::add);
        chooseFromRowMenu(screen, 0, "Track info");
        Dialog wait = shadowOf(screen).getDialogById(3);
        assertTrue(wait.isShowing());

        wait.cancel();
        // Each held fetch runs only after the cancel, so its result must be dropped.
        fetches.forEach(Runnable::run);
        shadowOf(Looper.getMainLooper()).idle();

        // Cancelling clears the screen's pending task and no info dialog is ever made.
        assertNull(screen.pendingTask);
        assertNull(infoDialog());
    }

    @Test
    public void aRotationBringsTheDialogBackWithItsText() {
        shownPlaylist(screen).items.set(0, new AudioItem("Lost", "Not shipped", "lost.wav", AudioItem.Type.ASSET));
        askTrackInfo(0);
        assertTrue(infoDialog().isShowing());

        // Recreating the activity replaces the screen, so the test must fetch the new one.
        controller.recreate();
        host.settle();
        // the system shows again, on the new screen, the managed dialog that was showing; Robolectric does not
        screen = controller.get();
        // Showing id 2 on the new screen must restore the text from saved state, not from a new
        // fetch.
        screen.showDialog(2);
        Dialog restored = infoDialog();

        assertTrue(restored.isShowing());
        assertEquals("Lost", ((TextView) restored.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Not shipped", ((TextView) restored.findViewById(R.id.description_text)).getText().toString());
    }
}
