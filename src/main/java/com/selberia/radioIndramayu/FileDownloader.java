package com.selberia.radioIndramayu;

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
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time on the worker thread. The file
 * is written to TO_PATH + ".tmp" and renamed when complete. Every broadcast carries the extras the
 * request came with. CANCEL is handled in onStartCommand on the main thread, so it reaches the
 * download already running, which stops at its next block.
 */
public class FileDownloader extends IntentService {
    private static final String ACTION_CANCEL = "com.selberia.radioIndramayu.FileDownloader.action.CANCEL";
    private static final String BROADCAST_DOWNLOADING = "com.selberia.radioIndramayu.FileDownloader.broadcast.DOWNLOADING";
    private static final String BROADCAST_PROGRESS = "com.selberia.radioIndramayu.FileDownloader.broadcast.PROGRESS";
    private static final String BROADCAST_DOWNLOADED = "com.selberia.radioIndramayu.FileDownloader.broadcast.DOWNLOADED";
    private static final String BROADCAST_CANCELLED = "com.selberia.radioIndramayu.FileDownloader.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = "com.selberia.radioIndramayu.FileDownloader.broadcast.ERROR";
    private static final String EXTRA_FROM_URI = "com.selberia.radioIndramayu.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.selberia.radioIndramayu.extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = "com.selberia.radioIndramayu.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.selberia.radioIndramayu.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_TIMESTAMP = "com.selberia.radioIndramayu.extra.TIMESTAMP";
    private static final String EXTRA_ERROR_MESSAGE = "com.selberia.radioIndramayu.extra.ERROR_MESSAGE";
    private static final String EXTRA_PROGRESS_BYTES = "com.selberia.radioIndramayu.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.selberia.radioIndramayu.extra.TOTAL_BYTES";
    /**
     * Shortest time between two PROGRESS broadcasts.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 250;

    /**
     * Wall-clock time of the latest cancel of each URL. A request whose TIMESTAMP is not later is
     * cancelled. Written on the main thread, read on the worker thread.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
            cancelTimes.put(intent.getStringExtra(EXTRA_FROM_URI), intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
        // The cancel intent is still queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction()))
            return;
        if (isCancelled(intent)) {
            send(result(BROADCAST_CANCELLED, intent));
            return;
        }
        send(result(BROADCAST_DOWNLOADING, intent));

        File target = new File(intent.getStringExtra(EXTRA_TO_PATH));
        File temp = new File(target.getPath() + ".tmp");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(intent.getStringExtra(EXTRA_FROM_URI)).openConnection();
            String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null)
                connection.setRequestProperty("Accept", accept);

            int code = connection.getResponseCode();
            if (code / 100 != 2) {
                sendError(intent, getString(R.string.download_error_http, code, connection.getResponseMessage()));
                return;
            }
            // "audio/mpeg; charset=x" is compared as "audio/mpeg".
            String type = connection.getContentType();
            String mimeType = type == null ? "" : type.split(";")[0].trim().toLowerCase(Locale.ROOT);
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            if (unacceptable != null && unacceptable.contains(mimeType)) {
                sendError(intent, getString(R.string.download_error_mime_type, mimeType));
                return;
            }

            long total = connection.getContentLength();
            long done = 0;
            long reported = 0;
            boolean cancelled;
            byte[] buffer = new byte[8192];
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
                int n;
                while (!(cancelled = isCancelled(intent)) && (n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    done += n;
                    if (System.currentTimeMillis() - reported >= PROGRESS_INTERVAL_MILLIS) {
                        reported = System.currentTimeMillis();
                        send(result(BROADCAST_PROGRESS, intent).putExtra(EXTRA_PROGRESS_BYTES, done).putExtra(EXTRA_TOTAL_BYTES, total));
                    }
                }
            }

            if (cancelled) {
                temp.delete();
                send(result(BROADCAST_CANCELLED, intent));
            } else if (temp.renameTo(target)) {
                send(result(BROADCAST_DOWNLOADED, intent));
            } else {
                throw new IOException("Unable to rename " + temp + " to " + target);
            }
        } catch (IOException e) {
            temp.delete();
            sendError(intent, e.toString());
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    private boolean isCancelled(Intent intent) {
        Long cancelTime = cancelTimes.get(intent.getStringExtra(EXTRA_FROM_URI));
        return cancelTime != null && cancelTime >= intent.getLongExtra(EXTRA_TIMESTAMP, 0L);
    }

    /**
     * A broadcast of the action with all extras of the request.
     */
    private static Intent result(String action, Intent request) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        return intent;
    }

    private void sendError(Intent request, String message) {
        send(result(BROADCAST_ERROR, request).putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
