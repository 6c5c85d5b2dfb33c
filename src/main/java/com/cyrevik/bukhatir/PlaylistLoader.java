package com.cyrevik.bukhatir;

/**
 * A playlist load that an activity waits on.
 */
final class PlaylistLoader {
}
