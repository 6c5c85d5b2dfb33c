package com.cyrevik.bukhatir;

/**
 * Passes the track info fetched for the item this listener was built with back to the activity.
 */
final class Audio24244$16 implements TrackInfoRequest.Listener {
    final Audio24244 outer;
    final AudioItem item;

    Audio24244$16(Audio24244 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(StreamInfo trackInfo) {
        this.outer.showTrackInfo(this.item, trackInfo);
    }

    @Override
    public final void onRawResponse(String dataReceived, int dataRate) {
        // Only the response of the -3 and -1 codes is kept
        switch (dataRate) {
            case -3:
            case -1:
                // Each later -3 or -1 response overwrites the one stored before.
                this.outer.lastBadHtml = dataReceived;
                return;
            default:
                return;
        }
    }
}
