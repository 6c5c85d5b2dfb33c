package com.cyrevik.bukhatir;

/**
 * The request for a live stream's status page, as its listener sees it.
 */
final class TrackInfoRequest {
    // the status page could not be fetched
    static final int UNREACHABLE = -1;
    // the page held no status line
    static final int BAD_PAGE = -3;

    private TrackInfoRequest() {
    }

    interface Listener {
        void onTrackInfo(StreamInfo trackInfo);

        /**
         * Tells how the status page of the stream at streamUri answered: with the stream's
         * bitrate, UNREACHABLE or BAD_PAGE. It comes before onTrackInfo.
         */
        void onRawResponse(String streamUri, int response);
    }
}
