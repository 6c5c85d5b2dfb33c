/*
 * Opens the address passed first to execute in a MediaMetadataRetriever through the base class's
 * readTags. It then hands the first four strings of the result to the callback, with null as the
 * fifth argument.
 */
package com.cyrevik.bukhatir;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote track from its address.
 */
final class MetadataTask extends TrackInfoTask<String, String[]> {
    private final Callback callback;

    MetadataTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected String[] doInBackground(final String... uris) {
        return readTags(new Track() {
            @Override
            public void open(MediaMetadataRetriever retriever) {
                // The header map is empty, so no extra request headers are sent.
                retriever.setDataSource(uris[0], new HashMap<String, String>());
            }
        });
    }

    @Override
    protected void onPostExecute(String[] tags) {
        callback.onTrackInfo(tags[0], tags[1], tags[2], tags[3], null);
    }
}
