package com.cyrevik.bukhatir;

/**
 * What a live stream's server tells of the stream on its status page (7.html).
 */
final class StreamInfo {
    private static final StreamInfo EMPTY = new StreamInfo();

    int currentListeners;
    int status;
    int peakListeners;
    int maxListeners;
    int uniqueListeners;
    int bitrate;
    private String songTitle = "";

    /**
     * The info of a stream that told nothing.
     */
    static StreamInfo empty() {
        return EMPTY;
    }

    String getSongTitle() {
        return songTitle;
    }

    /**
     * Reads a status page, whose body is "current listeners,status,peak listeners,max listeners,
     * unique listeners,bitrate,song title". Returns null for a page that holds no such line.
     */
    static StreamInfo parse(String page) {
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);

        if (fields.length < 7) {
            return null;
        }

        StreamInfo info = new StreamInfo();
        try {
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.status = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }

        info.songTitle = fields[6].trim();
        return info;
    }
}
