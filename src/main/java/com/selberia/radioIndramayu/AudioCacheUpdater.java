package com.selberia.radioIndramayu;

import android.content.Intent;

import java.io.IOException;

/**
 * SET_DOWNLOADED records KEY as downloaded at PATH in the cache file AUDIO_CACHE_FILENAME: in its
 * registered map, else in the map saved in that app file, else in a new one. The map is then
 * saved to that file. The broadcasts carry all extras of the request.
 */
public class AudioCacheUpdater extends AudioCacheWorker {
    private static final String ACTION_SET_DOWNLOADED = "com.selberia.radioIndramayu.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String BROADCAST_SAVED = "com.selberia.radioIndramayu.AudioCacheUpdater.broadcast.SAVED";
    private static final String BROADCAST_ERROR = "com.selberia.radioIndramayu.AudioCacheUpdater.broadcast.ERROR";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.selberia.radioIndramayu.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "com.selberia.radioIndramayu.extra.KEY";
    private static final String EXTRA_PATH = "com.selberia.radioIndramayu.extra.PATH";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void handle(Intent intent) {
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction()))
            return;
        String name = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(name);
            if (map == null) {
                map = getFileStreamPath(name).exists() ? readMap(name)
                        : new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
            }
            map.setPath(key, intent.getStringExtra(EXTRA_PATH));
            map.setDownloaded(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            writeMap(name, map);
            broadcast(BROADCAST_SAVED, intent);
        } catch (IOException | IllegalArgumentException e) {
            broadcast(BROADCAST_ERROR, intent);
        }
    }
}
