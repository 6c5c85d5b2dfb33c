package com.cyrevik.bukhatir;

/**
 * Passes the track info fetched for the item this listener was built with back to the activity.
 */
final class Audio24244_StreamInfoListener implements TrackInfoRequest.Listener {
    final Audio24244 outer;
    final AudioItem item;

    Audio24244_StreamInfoListener(Audio24244 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(StreamInfo trackInfo) {
        this.outer.showTrackInfo(this.item, trackInfo);
    }

    @Override
    public final void onRawResponse(String streamUri, int response) {
        // Only a stream whose status page was bad or unreachable is kept
        switch (response) {
            case TrackInfoRequest.BAD_PAGE:
            case TrackInfoRequest.UNREACHABLE:
                // Each later such stream overwrites the one stored before.
                this.outer.lastBadStreamUri = streamUri;
                return;
            default:
                return;
        }
    }
}
