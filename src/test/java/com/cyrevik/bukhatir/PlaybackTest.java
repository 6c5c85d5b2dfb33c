/*
 * Drives the player screen and AudioService together under Robolectric: each test launches the
 * screen through AppHost, taps rows and controls, advances the main looper so simulated playback
 * time passes, then checks both the service's state and what the screen shows. The shadow media
 * player reports every data source as 65 seconds long, so track ends, totals and clock texts can
 * be predicted. A few tests work on a Playlist alone, or send the screen's broadcasts directly to
 * see how it reacts without the service.
 */
package com.cyrevik.bukhatir;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.concurrent.TimeUnit;

import static com.cyrevik.bukhatir.Screens.row;
import static com.cyrevik.bukhatir.Screens.shownPlaylist;
import static com.cyrevik.bukhatir.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Playback: AudioService and the play controls.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * 65000 ms shows as the total "1:05"; tests pass 66 seconds to get just past a track's end.
     */
    private static final int TRACK_MILLIS = 65000;

    private final AppHost host = new AppHost();
    private ActivityController<Audio24244> controller;
    private Audio24244 screen;
    private AudioService service;

    @Before
    public void launch() {
        // the device plays every track it is given for 65 seconds
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        controller = host.launch();
        screen = controller.get();
        service = host.service(AudioService.class);
    }

    private void tapRow(int position) {
        row(screen, position).performClick();
        host.settle();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        host.settle();
    }

    /**
     * Only moves the main looper's clock and runs what falls due within it; unlike tapRow and
     * click, no settle follows.
     */
    private void passTime(int seconds) {
        ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS);
    }

    @Test
    public void tappingARowPlaysItsTrackAndTheControlsFollow() {
        tapRow(1);

        assertTrue(service.isPlaying());
        assertEquals("Evening", service.getCurrentItem().title);
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals("Evening", text(screen, R.id.track_title));
        assertEquals("1:05", text(screen, R.id.time_total));

        // After 3 simulated seconds the bar is only required to be at 2000 ms or more, leaving
        // room for when its updates fall.
        passTime(3);
        int progress = ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress();
        assertTrue(progress >= 2000);
        // The current time text must equal the bar's own progress run through TimeFormatter.
        assertEquals(TimeFormatter.format(progress), text(screen, R.id.time_current));
    }

    @Test
    public void pauseBlinksTheTimeAndPlayResumes() {
        tapRow(0);
        passTime(2);

        click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        View time = screen.findViewById(R.id.time_current);
        // The blink is sampled one second into the pause and again 500 ms later; the two
        // visibilities must differ.
        passTime(1);
        int first = time.getVisibility();
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertNotEquals(first, time.getVisibility());

        click(R.id.play);
        assertTrue(service.isPlaying());
        assertEquals(View.VISIBLE, time.getVisibility());
        // Only the 2 seconds played before the pause count; the time spent paused is not added.
        assertEquals("0:02", text(screen, R.id.time_current));
    }

    @Test
    public void stopFromTheMenuResetsBarAndTimes() {
        tapRow(0);
        passTime(4);

        // Clicking a menu item does not settle by itself, so settle is called separately
        // afterwards.
        shadowOf(screen).clickMenuItem(R.id.stop);
        host.settle();

        assertTrue(service.isStopped());
        assertEquals(0, ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress());
        assertEquals("0:00", text(screen, R.id.time_current));
        assertEquals("No track", text(screen, R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void nextAndPreviousStepTheServiceWhenItHoldsThisPlaylist() {
        tapRow(0);

        // Row 0 is "Morning" and row 1 "Evening", so one step forward and one back returns to the
        // first track.
        click(R.id.next);
        assertEquals("Evening", service.getCurrentItem().title);
        assertEquals("Evening", text(screen, R.id.track_title));

        click(R.id.prev);
        assertEquals("Morning", service.getCurrentItem().title);
    }

    @Test
    public void aLaunchWithAnAutoplayTrackPlaysItOnlyWhenNothingPlays() {
        // The first screen is torn down while the service keeps its state; track 2 of the shipped
        // list is "Interview".
        controller.pause().stop().destroy();
        Intent launch = new Intent(screen, Audio24244.class).putExtra("AutoPlayTrack", 2);
        Robolectric.buildActivity(Audio24244.class, launch).setup();
        host.settle();
        assertEquals("Interview", service.getCurrentItem().title);
        // Three seconds of play give a position that the final check uses to show the track was
        // not restarted.
        passTime(3);

        // the service already plays this playlist: the new screen leaves it playing, also when the
        // playlist manager answers before the player connects, as it may on a device
        Robolectric.buildActivity(Audio24244.class, launch.putExtra("AutoPlayTrack", 0)).create().start();
        // sendBroadcastSync delivers to the registered receivers on this thread before returning,
        // so the screen handles the broadcast before host.settle runs anything else.
        LocalBroadcastManager.getInstance(screen).sendBroadcastSync(new Intent(
                "com.cyrevik.bukhatir.Audio24244.PlaylistManager.broadcast.PLAYLIST_LOADED").addCategory(Intent.CATEGORY_DEFAULT));
        host.settle();
        assertTrue(service.isPlaying());
        assertEquals("Interview", service.getCurrentItem().title);
        // At least 3000 ms means playback went on from where it was rather than starting over with
        // track 0.
        assertTrue(service.getCurrentPosition() >= 3000);
    }

    @Test
    public void withoutTheServiceOnThisPlaylistNextAndPreviousMoveTheCursorWithinItsEnds() {
        Playlist other = new Playlist();
        other.playlistId = "another list";
        // A playlist with a different id leaves the service holding some other list, so the
        // buttons act on the screen's own cursor.
        service.setPlaylist(other);
        Playlist playlist = shownPlaylist(screen);
        int last = playlist.size() - 1;

        click(R.id.next);
        // Next leaves the cursor at 0 here, and prev cannot move it below 0.
        assertEquals(0, playlist.getCurrentIndex());
        click(R.id.prev);
        assertEquals(0, playlist.getCurrentIndex());

        playlist.setCurrentIndex(last);
        click(R.id.next);
        // At the last index next cannot pass the end, and none of these clicks starts the service.
        assertEquals(last, playlist.getCurrentIndex());
        assertTrue(service.isStopped());
    }

    @Test
    public void withoutAPlaylistNextTellsSo() {
        // a screen whose playlist has not come yet
        screen = Robolectric.buildActivity(Audio24244.class).setup().get();

        screen.findViewById(R.id.next).performClick();
        assertEquals("There is no playlist", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void draggingTheSeekBarSeeksTheService() {
        tapRow(0);
        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);

        // The listener is called directly with fromUser true, as a drag would call it; 30000 ms
        // shows as "0:30".
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
        host.settle();

        assertEquals(30000, service.getCurrentPosition());
        assertEquals("0:30", text(screen, R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatButtonsSetTheModesAndTheyAreKeptAcrossStarts() {
        tapRow(0);

        // The screen's playlist and the service's must share one shuffle order.
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertEquals(shownPlaylist(screen).shuffleOrder, service.getPlaylist().shuffleOrder);

        // Repeat cycles off, current song, all songs, so two clicks from off land on ALL_TRACKS.
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());

        controller.pause().stop().destroy();
        // A fresh AppHost and screen must read both modes back and show them as checked menu
        // items.
        Audio24244 again = new AppHost().launch().get();
        shadowOf(again).getOptionsMenu();
        assertTrue(shadowOf(again).getOptionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(shadowOf(again).getOptionsMenu().findItem(R.id.repeat_mode_all).isChecked());

        // Turning both off through the menu puts the repeat button back at its start, so one tap
        // again means current song.
        shadowOf(again).clickMenuItem(R.id.repeat_mode_off);
        shadowOf(again).clickMenuItem(R.id.shuffle_mode_off);
        again.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void atTheEndOfATrackTheServiceMovesOnByTheRepeatMode() {
        Playlist playlist = shownPlaylist(screen);
        int last = playlist.size() - 1;

        // off: the last track ends playback
        tapRow(last);
        // 66 s is one second past the 65 s track, so its end has been handled.
        passTime(66);
        assertTrue(service.isStopped());

        // one: the track plays again
        click(R.id.indicator_repeat);
        // One repeat click from off gives repeat-current; the stopped last track is tapped again
        // to restart it.
        tapRow(last);
        passTime(66);
        assertTrue(service.isPlaying());
        assertEquals(last, service.getPlaylist().getCurrentIndex());

        // all: past the last comes the first
        click(R.id.indicator_repeat);
        // This click moves from current song to all songs; the last track is still current, and
        // its end wraps to index 0.
        passTime(66);
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        assertTrue(service.isPlaying());

        // off again: the next track follows
        click(R.id.indicator_repeat);
        // The third click turns repeat off; track 0 ends and playback moves on to index 1.
        passTime(66);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
    }

    @Test
    public void shuffledPlayFollowsTheShuffleOrderAndCoversEveryTrackOnce() {
        Playlist playlist = new Playlist();
        for (int i = 0; i < 5; i++) {
            playlist.items.add(new AudioItem("t" + i, "", "t" + i, AudioItem.Type.FILE));
        }
        // Shuffle is set on the model alone, with no screen or service, and shuffle() draws the
        // order that moveNext follows.
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();

        java.util.Set<Integer> seen = new java.util.HashSet<>();
        for (int i = 0; i < 5; i++) {
            // Each automatic step takes the next entry of shuffleOrder, so five steps must reach
            // five distinct indices.
            assertTrue(playlist.moveNext(Playlist.AdvanceMode.AUTOMATIC));
            assertEquals(playlist.shuffleOrder.get(i).intValue(), playlist.getCurrentIndex());
            seen.add(playlist.getCurrentIndex());
        }
        assertEquals(5, seen.size());
        // A sixth automatic step, past all five tracks, returns false.
        assertFalse(playlist.moveNext(Playlist.AdvanceMode.AUTOMATIC));
    }

    @Test
    public void aStateChangeFromTheServiceUpdatesTheButtons() {
        tapRow(0);

        // The paused state comes only from the broadcast's extra; the test never pauses the
        // service.
        LocalBroadcastManager.getInstance(screen).sendBroadcast(new Intent("com.cyrevik.bukhatir.broadcast.STATE_CHANGED")
                .putExtra("com.cyrevik.bukhatir.extra.STATE", "Paused"));
        host.settle();

        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void shareFromTheMenuSendsWhatIsPlaying() {
        shadowOf(screen).clickMenuItem(R.id.share);
        // With nothing playing, the shared text names only the screen's title, "Audio".
        Intent idle = shadowOf(screen).getNextStartedActivity();
        assertEquals("Listening to Audio", idle.getStringExtra(Intent.EXTRA_TEXT));

        tapRow(2);
        shadowOf(screen).clickMenuItem(R.id.share);
        Intent playing = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, playing.getAction());
        // Once row 2 plays, the shared text carries its title followed by its address.
        assertEquals("Listening to Interview https://www.example.com/audio/interview.mp3", playing.getStringExtra(Intent.EXTRA_TEXT));
    }
}
