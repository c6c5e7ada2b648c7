/*
 * Runs each save request on AudioCacheWorker's single worker thread and answers it with one local
 * broadcast, SAVED or ERROR, that carries the request's extras.
 */
package com.selberia.radioIndramayu;

import android.content.Intent;

import java.io.IOException;

/**
 * Saves the map registered under FILENAME (AudioCacheService.registerCache) to the app file of
 * that name.
 */
public class AudioCacheSaver extends AudioCacheWorker {
    private static final String BROADCAST_SAVED = "com.selberia.radioIndramayu.AudioCacheSaver.broadcast.SAVED";
    private static final String BROADCAST_ERROR = "com.selberia.radioIndramayu.AudioCacheSaver.broadcast.ERROR";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void handle(Intent intent) {
        String name = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(name);
        // A name with no registered map ends in ERROR just as a failed write does; the return
        // after SAVED keeps the two broadcasts from both being sent.
        if (map != null) {
            try {
                writeMap(name, map);
                broadcast(BROADCAST_SAVED, intent);
                return;
            } catch (IOException e) {
                // reported below
            }
        }
        broadcast(BROADCAST_ERROR, intent);
    }
}
