/*
 * Callback that receives a TrackMetadata holding a track's artist, album and year.
 */
package com.cyrevik.bukhatir;

interface TrackMetadataListener {
    void onTrackMetadata(TrackMetadata trackInfo);
}
