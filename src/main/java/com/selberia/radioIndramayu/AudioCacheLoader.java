package com.selberia.radioIndramayu;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app file FILENAME into a new map and registers it under that name
 * (AudioCacheService.registerCache). The broadcasts carry FILENAME and MERGE_AND_DELETE as given.
 */
public class AudioCacheLoader extends AudioCacheWorker {
    private static final String BROADCAST_LOADED = "com.selberia.radioIndramayu.AudioCacheLoader.broadcast.LOADED";
    private static final String BROADCAST_FILE_NOT_FOUND = "com.selberia.radioIndramayu.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    private static final String BROADCAST_ERROR = "com.selberia.radioIndramayu.AudioCacheLoader.broadcast.ERROR";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void handle(Intent intent) {
        String name = intent.getStringExtra(EXTRA_FILENAME);
        try {
            AudioCacheService.registerCache(name, readMap(name));
            broadcast(BROADCAST_LOADED, intent);
        } catch (FileNotFoundException e) {
            broadcast(BROADCAST_FILE_NOT_FOUND, intent);
        } catch (IOException | IllegalArgumentException e) {
            // IllegalArgumentException: a status name the enum lacks
            broadcast(BROADCAST_ERROR, intent);
        }
    }
}
