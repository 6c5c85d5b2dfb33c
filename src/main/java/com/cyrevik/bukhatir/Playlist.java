package com.cyrevik.bukhatir;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of one playlist, its play order and cursor. Its id is its spec, which also names the
 * asset folder of its asset tracks, so that a playlist stays the same one when it is loaded again
 * or expanded.
 */
public class Playlist {
    enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    /**
     * MANUAL: the user asked for another track. AUTOMATIC: the track has ended.
     */
    enum AdvanceMode {
        MANUAL,
        AUTOMATIC
    }

    enum Type {
        AUTOMATIC
    }

    // set while an expander fills a playlist on the manager's thread
    private static volatile boolean locked;

    String playlistId;
    String spec;
    String folder;
    String className;
    Type type = Type.AUTOMATIC;
    long expiration;
    List<AudioItem> items = new ArrayList<>();
    ArrayList<Integer> shuffleOrder;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    AudioService.State state = AudioService.State.Stopped;
    // index of the current track in items, or -1
    int currentTrack = -1;
    // playback position in the current track, in milliseconds
    int currentPosition;

    Playlist() {
    }

    /**
     * The playlist that file holds.
     */
    Playlist(PlaylistFile file, Context context) {
        JSONObject json = file.json;

        playlistId = json.optString("id", null);
        spec = json.optString("spec", null);
        folder = json.optString("folder", null);
        className = json.optString("className", null);
        type = Type.valueOf(json.optString("type", type.name()));
        expiration = json.optLong("expiration");
        shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", shuffleMode.name()));
        repeatMode = RepeatMode.valueOf(json.optString("repeatMode", repeatMode.name()));
        state = AudioService.State.valueOf(json.optString("state", state.name()));
        currentTrack = json.optInt("currentTrack", -1);
        currentPosition = json.optInt("currentPosition");

        JSONArray order = json.optJSONArray("shuffleOrder");
        if (order != null) {
            shuffleOrder = new ArrayList<>();
            for (int i = 0; i < order.length(); i++) {
                shuffleOrder.add(order.optInt(i));
            }
        }

        JSONArray tracks = json.optJSONArray("items");
        for (int i = 0; tracks != null && i < tracks.length(); i++) {
            JSONObject track = tracks.optJSONObject(i);
            AudioItem item = new AudioItem(
                    track.optString("title", null),
                    track.optString("description", null),
                    track.optString("uri", null),
                    AudioItem.Type.valueOf(track.optString("type", AudioItem.Type.FILE.name()))
            );
            item.comment = track.optString("comment", null);
            item.interpreter = track.optString("interpreter", null);
            item.composer = track.optString("composer", null);
            items.add(item);
        }
    }

    JSONObject toJson() throws JSONException {
        JSONArray tracks = new JSONArray();

        for (AudioItem item : items) {
            tracks.put(new JSONObject()
                    .put("title", item.title)
                    .put("description", item.description)
                    .put("uri", item.uri)
                    .put("comment", item.comment)
                    .put("interpreter", item.interpreter)
                    .put("composer", item.composer)
                    .put("type", item.type.name()));
        }

        return new JSONObject()
                .put("id", playlistId)
                .put("spec", spec)
                .put("folder", folder)
                .put("className", className)
                .put("type", type.name())
                .put("expiration", expiration)
                .put("shuffleMode", shuffleMode.name())
                .put("repeatMode", repeatMode.name())
                .put("state", state.name())
                .put("currentTrack", currentTrack)
                .put("currentPosition", currentPosition)
                .put("shuffleOrder", shuffleOrder != null ? new JSONArray(shuffleOrder) : null)
                .put("items", tracks);
    }

    /**
     * The path in the assets of the asset track uri of a playlist whose folder is folder.
     */
    static String getAssetPath(String folder, String uri) {
        return folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
    }

    static boolean isLocked() {
        return locked;
    }

    /**
     * The shipped playlist can be expanded when one of its entries stands for other tracks.
     */
    static boolean isExpandable(Context context) {
        for (String type : context.getResources().getStringArray(R.array.Audio24244_track_types)) {
            if (AudioItem.Type.from(type) == AudioItem.Type.PLAYLIST) {
                return true;
            }
        }

        return false;
    }

    int size() {
        return items.size();
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    int getCurrentIndex() {
        return currentTrack;
    }

    void setCurrentIndex(int index) {
        currentTrack = index;
    }

    boolean isCurrentIndex(int index) {
        return index == currentTrack;
    }

    AudioItem getCurrentItem() {
        return getItem(currentTrack);
    }

    boolean isSameAs(Playlist other) {
        return other != null && ObjectUtils.equal(playlistId, other.playlistId);
    }

    /**
     * Makes a new random play order.
     */
    void shuffle() {
        shuffleOrder = new ArrayList<>();

        for (int i = 0; i < items.size(); i++) {
            shuffleOrder.add(i);
        }

        Collections.shuffle(shuffleOrder);
    }

    /**
     * Moves the cursor to the track before it in play order. From the first track it wraps to the
     * last only when all tracks repeat. Returns whether the cursor is on a track to play.
     */
    boolean movePrevious() {
        return step(-1);
    }

    /**
     * Moves the cursor to the next track in play order. At the end of a track that repeats it
     * stays; past the last track it wraps to the first only when all tracks repeat. Returns whether
     * the cursor is on a track to play.
     */
    boolean moveNext(AdvanceMode mode) {
        if (mode == AdvanceMode.AUTOMATIC &&
                repeatMode == RepeatMode.ONE_TRACK &&
                isValidIndex(currentTrack)) {
            return true;
        }

        return step(1);
    }

    private boolean step(int delta) {
        int count = items.size();

        if (count == 0) {
            return false;
        }

        boolean shuffled = shuffleMode == ShuffleMode.SHUFFLE;
        if (shuffled && (shuffleOrder == null || shuffleOrder.size() != count)) {
            shuffle();
        }

        int position = shuffled ? shuffleOrder.indexOf(currentTrack) : (isValidIndex(currentTrack) ? currentTrack : -1);
        int next = position < 0 ? 0 : position + delta;

        if (next < 0 || next >= count) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }

            next = (next + count) % count;
        }

        currentTrack = shuffled ? shuffleOrder.get(next) : next;
        return true;
    }

    /**
     * Builds a playlist from track arrays. Expanding it replaces each entry that stands for other
     * tracks (an .m3u file in the playlist's asset folder, or a remote one) by the tracks it lists;
     * an entry that can't be read or fetched is left out. Expanding can be cancelled from another
     * thread.
     */
    static class PlaylistExpander {
        enum Origin {
            RESOURCES
        }

        enum State {
            PENDING,
            RUNNING,
            DONE,
            CANCELLED
        }

        String spec;
        Origin origin;
        Type type = Type.AUTOMATIC;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        String className;
        int currentTrack = -1;
        int currentPosition;
        volatile State state = State.PENDING;

        private final Context context;
        private final List<AudioItem> items;
        private String[] files;
        private String[] titles;
        private String[] descriptions;
        private String[] types;

        PlaylistExpander(Context context) {
            this.context = context;
            items = new ArrayList<>();
        }

        /**
         * Expands the playlist with id again; numTracks is how many tracks it has now.
         */
        PlaylistExpander(String id, int numTracks) {
            context = AudioApplication.context;
            spec = id;
            items = new ArrayList<>(numTracks);
        }

        void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
        }

        /**
         * The playlist of the tracks set, as they are.
         */
        Playlist build() {
            for (int i = 0; files != null && i < files.length; i++) {
                items.add(newItem(i));
            }

            return toPlaylist();
        }

        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            setTracks(files, titles, descriptions, types);
            state = State.RUNNING;
            locked = true;

            try {
                for (int i = 0; i < files.length && !isCancelled(); i++) {
                    AudioItem item = newItem(i);

                    if (item.type == AudioItem.Type.PLAYLIST) {
                        items.addAll(readTracks(item.uri));
                    } else {
                        items.add(item);
                    }
                }
            } finally {
                locked = false;

                if (!isCancelled()) {
                    state = State.DONE;
                }
            }

            return this;
        }

        void cancel() {
            state = State.CANCELLED;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        Playlist toPlaylist() {
            Playlist playlist = new Playlist();

            playlist.playlistId = spec;
            playlist.spec = spec;
            playlist.folder = spec;
            playlist.className = className;
            playlist.type = type;
            playlist.items = new ArrayList<>(items);
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.currentTrack = playlist.isValidIndex(currentTrack) ? currentTrack : -1;
            playlist.currentPosition = currentPosition;

            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }

            return playlist;
        }

        private AudioItem newItem(int i) {
            return new AudioItem(
                    i < titles.length ? titles[i] : "",
                    i < descriptions.length ? descriptions[i] : "",
                    files[i],
                    AudioItem.Type.from(types[i])
            );
        }

        /**
         * The tracks that the .m3u file at uri lists, with their #EXTINF titles. Entries are
         * relative to the file: assets in the playlist's folder, or addresses beside a remote file.
         */
        private List<AudioItem> readTracks(String uri) {
            List<AudioItem> tracks = new ArrayList<>();
            boolean remote = AudioItem.isRemote(uri);

            try {
                InputStream stream = remote
                        ? new URL(uri).openStream()
                        : context.getAssets().open(getAssetPath(spec, uri));

                try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"))) {
                    String title = null;
                    String line;

                    while ((line = reader.readLine()) != null && !isCancelled()) {
                        line = line.trim();

                        if (line.startsWith("#EXTINF:")) {
                            int comma = line.indexOf(',');
                            title = comma >= 0 ? line.substring(comma + 1).trim() : null;
                        } else if (line.length() > 0 && !line.startsWith("#")) {
                            String track = remote ? new URL(new URL(uri), line).toString() : line;
                            tracks.add(new AudioItem(
                                    title != null ? title : line,
                                    "",
                                    track,
                                    AudioItem.isRemote(track) ? AudioItem.Type.FILE : AudioItem.Type.ASSET
                            ));
                            title = null;
                        }
                    }
                }
            } catch (IOException e) {
                // the entry can't be read or fetched, so it is left out
                e.printStackTrace();
                tracks.clear();
            }

            return tracks;
        }
    }

    /**
     * A playlist as it is saved to and loaded from a JSON file in the app's files. Reading can be
     * cancelled from another thread.
     */
    static class PlaylistFile {
        enum State {
            READING,
            WRITING,
            DONE,
            FAILED,
            CANCELLED
        }

        volatile State state;
        // when the playlist was saved
        long timestampMillis;
        JSONObject json;
        private Playlist playlist;

        PlaylistFile() {
        }

        PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file. A file that holds no playlist ends FAILED.
         */
        void load(Context context, String filename) throws IOException {
            state = State.READING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();

            try (InputStream in = context.openFileInput(filename)) {
                byte[] buffer = new byte[8192];
                int count;

                while ((count = in.read(buffer)) > 0) {
                    if (isCancelled()) {
                        return;
                    }

                    bytes.write(buffer, 0, count);
                }
            }

            try {
                json = new JSONObject(bytes.toString("UTF-8"));
                timestampMillis = json.getLong("timestamp");
            } catch (JSONException e) {
                state = State.FAILED;
                return;
            }

            if (!isCancelled()) {
                state = State.DONE;
            }
        }

        void write(DataOutputStream out) throws IOException {
            try {
                timestampMillis = System.currentTimeMillis();
                out.write(playlist.toJson().put("timestamp", timestampMillis).toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }
    }
}
