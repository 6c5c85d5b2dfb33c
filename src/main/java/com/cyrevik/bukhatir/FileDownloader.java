/*
 * Runs download requests one at a time on the IntentService worker thread, while cancels are
 * recorded on the main thread in onStartCommand. Each download writes to a .part file and renames
 * it onto the target, so the target appears only when the download has finished; failures and
 * cancels delete the part file. Every broadcast copies the request's extras, so listeners can
 * match events to requests by address and path.
 */
package com.cyrevik.bukhatir;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads extra.FROM_URI to extra.TO_PATH, one request at a time, and reports DOWNLOADING,
 * PROGRESS, DOWNLOADED, CANCELLED or ERROR with the request's extras. It refuses the content types
 * in extra.UNACCEPTABLE_MIME_TYPES. A CANCEL for an address stops its downloads asked for before
 * the cancel's extra.TIMESTAMP. Without extra.OVERWRITE a file already at the path is kept.
 */
public class FileDownloader extends IntentService {
    private static final String ACTION_CANCEL = "com.cyrevik.bukhatir.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.cyrevik.bukhatir.FileDownloader.broadcast.";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.cyrevik.bukhatir.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_PROGRESS_BYTES = "com.cyrevik.bukhatir.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.cyrevik.bukhatir.extra.TOTAL_BYTES";
    private static final int TIMEOUT_MILLIS = 30000;
    private static final long PROGRESS_INTERVAL_MILLIS = 500L;

    // the time of the last cancel, by address; cancels come on the main thread
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancels are recorded here, not in onHandleIntent, because a queued cancel would run only
        // after the download it should stop; with no timestamp, now is used, stopping every
        // earlier request for the address.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String uri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);

            if (uri != null) {
                cancelTimes.put(uri, intent.getLongExtra(AudioCacheService.EXTRA_TIMESTAMP, System.currentTimeMillis()));
            }
        }

        // Every intent, cancels included, still goes to the queue, where onHandleIntent skips
        // cancels.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        if (request == null || ACTION_CANCEL.equals(request.getAction())) {
            return;
        }

        String fromUri = request.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        File target = new File(request.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        File part = new File(target.getPath() + ".part");

        // A request cancelled while it waited in the queue is reported without connecting.
        if (isCancelled(request)) {
            report(request, "CANCELLED");
            return;
        }

        // Without OVERWRITE an existing target counts as done and is reported DOWNLOADED without
        // fetching.
        if (!request.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false) && target.exists()) {
            report(request, "DOWNLOADED");
            return;
        }

        URLConnection connection = null;
        try {
            connection = new URL(fromUri).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);

            String accept = request.getStringExtra(AudioCacheService.EXTRA_ACCEPT_CONTENT_TYPE);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }

            if (connection instanceof HttpURLConnection) {
                HttpURLConnection http = (HttpURLConnection) connection;

                // Status 400 and above becomes an IOException, reported as ERROR with the status
                // text.
                if (http.getResponseCode() >= 400) {
                    throw new IOException("HTTP " + http.getResponseCode() + " " + http.getResponseMessage());
                }
            }

            String type = connection.getContentType();
            ArrayList<String> refused = request.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            // Only the media type before ";" is compared, trimmed and lowercased, so "Audio/MPEG;
            // charset=x" matches a refused "audio/mpeg".
            if (type != null && refused != null &&
                    refused.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                throw new IOException("Unacceptable content type " + type + " at " + fromUri);
            }

            report(request, "DOWNLOADING");

            // getContentLength gives -1 when the size is unknown, and that -1 is sent as
            // TOTAL_BYTES.
            long total = connection.getContentLength();
            long progress = 0;
            long lastReport = 0;

            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                int count;

                while ((count = in.read(buffer)) > 0) {
                    // Cancellation is checked before each buffer is written, so a cancel takes
                    // effect within one read.
                    if (isCancelled(request)) {
                        break;
                    }

                    out.write(buffer, 0, count);
                    progress += count;

                    // PROGRESS goes out at most once per 500 ms; lastReport starts at 0, so the
                    // first buffer always reports.
                    if (System.currentTimeMillis() - lastReport >= PROGRESS_INTERVAL_MILLIS) {
                        lastReport = System.currentTimeMillis();
                        broadcast(new Intent(BROADCAST + "PROGRESS").putExtras(request)
                                .putExtra(EXTRA_PROGRESS_BYTES, progress)
                                .putExtra(EXTRA_TOTAL_BYTES, total));
                    }
                }
            }

            // Checked again after the streams close, since a break in the loop leaves a partial
            // part file behind.
            if (isCancelled(request)) {
                part.delete();
                report(request, "CANCELLED");
            } else if (part.renameTo(target)) {
                report(request, "DOWNLOADED");
            } else {
                // A failed rename becomes an IOException, so it is reported as ERROR and the part
                // file is deleted.
                throw new IOException("Can't write " + target);
            }
        } catch (IOException | RuntimeException e) {
            // Any failure removes the partial file and broadcasts ERROR with the exception's
            // message, which can be null.
            part.delete();
            broadcast(new Intent(BROADCAST + "ERROR").putExtras(request)
                    .putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, e.getMessage()));
        } finally {
            if (connection instanceof HttpURLConnection) {
                ((HttpURLConnection) connection).disconnect();
            }
        }
    }

    private boolean isCancelled(Intent request) {
        Long cancelTime = cancelTimes.get(request.getStringExtra(AudioCacheService.EXTRA_FROM_URI));

        // A cancel stops requests stamped at or before its time, e.g. a cancel at 1000 stops a
        // request at 1000 but not one at 1001; a request without TIMESTAMP counts as 0.
        return cancelTime != null && cancelTime >= request.getLongExtra(AudioCacheService.EXTRA_TIMESTAMP, 0L);
    }

    private void report(Intent request, String event) {
        broadcast(new Intent(BROADCAST + event).putExtras(request));
    }

    private void broadcast(Intent event) {
        // CATEGORY_DEFAULT is added so that receivers whose filters list that category match.
        LocalBroadcastManager.getInstance(this).sendBroadcast(event.addCategory(Intent.CATEGORY_DEFAULT));
    }
}
