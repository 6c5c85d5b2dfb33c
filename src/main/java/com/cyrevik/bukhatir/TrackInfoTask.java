package com.cyrevik.bukhatir;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Background work that fetches a track's info for the track info dialog, which cancels it when
 * the wait is given up.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
    interface Callback {
        void onTrackInfo(String title, String album, String artist, String year, String description);
    }

    /**
     * Points a retriever at a track.
     */
    interface Track {
        void open(MediaMetadataRetriever retriever);
    }

    /**
     * The title, album, artist and year tags of the track; null for each tag the track lacks, and
     * all null when it can't be read.
     */
    static String[] readTags(Track track) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();

        try {
            track.open(retriever);
            return new String[]{
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)
            };
        } catch (RuntimeException e) {
            return new String[4];
        } finally {
            try {
                retriever.release();
            } catch (IOException | RuntimeException ignored) {
            }
        }
    }
}
