package com.cyrevik.bukhatir;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Fetches the status page (7.html) from a live stream's server and reports the stream's info. A
 * stream that gave no usable page is reported with StreamInfo.empty().
 */
final class StreamInfoTask extends TrackInfoTask<String, StreamInfo> {
    private static final int TIMEOUT_MILLIS = 10000;
    private static final int MAX_PAGE_BYTES = 8192;

    private final TrackInfoRequest.Listener listener;
    private String uri;
    private int response;

    StreamInfoTask(TrackInfoRequest.Listener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamInfo doInBackground(String... uris) {
        uri = uris[0];
        StreamInfo info;

        try {
            info = StreamInfo.parse(fetchStatusPage(uri));
        } catch (IOException e) {
            response = TrackInfoRequest.UNREACHABLE;
            return StreamInfo.empty();
        }

        response = info != null ? info.bitrate : TrackInfoRequest.BAD_PAGE;
        return info != null ? info : StreamInfo.empty();
    }

    @Override
    protected void onPostExecute(StreamInfo info) {
        listener.onRawResponse(uri, response);
        listener.onTrackInfo(info);
    }

    private static String fetchStatusPage(String streamUri) throws IOException {
        URLConnection connection = new URL(new URL(streamUri), "/7.html").openConnection();
        // the server sends the stream itself, not the page, to clients that are not browsers
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);

        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count;

            while (page.size() < MAX_PAGE_BYTES && (count = in.read(buffer)) > 0) {
                page.write(buffer, 0, count);
            }

            return page.toString("ISO-8859-1");
        }
    }
}
