package com.selberia.radioIndramayu;

import android.app.PendingIntent;

/**
 * What a client of the audio cache asks of it: download a URL into the cache and drop a cached
 * file.
 */
public interface AudioCacheController {
    /**
     * Told of every status set on an entry of the cache map. file is the entry's URL.
     */
    interface CacheStatusListener {
        void onStatusChanged(String file, CacheItem.Status status);
    }

    boolean download(String from_uri, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent);

    boolean downloadIfAbsent(String from_uri);

    boolean deleteCached(String key);
}
