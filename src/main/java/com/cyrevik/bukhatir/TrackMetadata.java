package com.cyrevik.bukhatir;

/**
 * The artist, album and year tags of a track.
 */
final class TrackMetadata {
    String artist;
    String album;
    String year;
}
