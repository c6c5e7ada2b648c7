package com.selberia.radioIndramayu;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Base of AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater. Each start puts the service in
 * the foreground, as a service started with startForegroundService must be. The requests run one
 * at a time on the worker thread, and the service ends, leaving the foreground, when none is left.
 * The cache map files are app files named by the caller.
 */
abstract class AudioCacheWorker extends IntentService {
    static final String EXTRA_FILENAME = "com.selberia.radioIndramayu.extra.FILENAME";
    /**
     * Created by AudioCacheService too. Creating it again changes nothing.
     */
    private static final String CHANNEL_ID = "audio_cache";

    AudioCacheWorker(String name) {
        super(name);
    }

    /**
     * Runs one request on the worker thread.
     */
    protected abstract void handle(Intent intent);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        // The class name keeps each worker's notification apart from the others'.
        startForeground(getClass().getName().hashCode(), new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected final void onHandleIntent(Intent intent) {
        if (intent != null)
            handle(intent);
    }

    /**
     * Broadcasts the action with all extras of the request.
     */
    final void broadcast(String action, Intent request) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Reads the map saved in the app file of that name. FileNotFoundException when there is none.
     */
    final AudioCacheMap readMap(String name) throws IOException {
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        try (InputStream in = openFileInput(name)) {
            map.load(in);
        }
        return map;
    }

    final void writeMap(String name, AudioCacheMap map) throws IOException {
        try (OutputStream out = openFileOutput(name, MODE_PRIVATE)) {
            map.save(out);
        }
    }
}
