/*
 * Reads a packed asset's tags off the main thread with TrackInfoTask.readTags, pointing the
 * retriever at the descriptor's slice. It then hands the first four tags to the callback on the
 * main thread.
 */
package com.cyrevik.bukhatir;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset track through its file descriptor, which it closes.
 */
final class AssetMetadataTask extends TrackInfoTask<AssetFileDescriptor, String[]> {
    private final Callback callback;

    AssetMetadataTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected String[] doInBackground(AssetFileDescriptor... files) {
        // Only the first descriptor passed to execute is read.
        final AssetFileDescriptor file = files[0];

        try {
            return readTags(new Track() {
                @Override
                public void open(MediaMetadataRetriever retriever) {
                    // An asset descriptor covers a slice of a larger file, so the offset and
                    // length are needed to read just this track.
                    retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
                }
            });
        } finally {
            // Closing in finally frees the descriptor whether readTags returns or throws. A failed
            // close is ignored, so the tags are still returned.
            try {
                file.close();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    protected void onPostExecute(String[] tags) {
        // The tags array must hold at least four entries. The fifth argument is always null.
        callback.onTrackInfo(tags[0], tags[1], tags[2], tags[3], null);
    }
}
