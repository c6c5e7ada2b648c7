package com.selberia.radioIndramayu;

import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Cache entries by URL, oldest first. The methods lock the map, since the saver, loader and
 * updater read and write it on their worker threads while the main thread changes it. Past its
 * capacity, adding an entry drops the oldest downloaded one (or else the oldest one) and deletes
 * its file. Every cached file lives in one directory, so an entry keeps only its file name.
 */
public class AudioCacheMap {
    public interface DeleteCallback {
        void onDeleted(String key, String path, boolean deleted);
    }

    /**
     * Shared placeholder that is never filled.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Android sets java.io.tmpdir to the app's cache directory (getCacheDir()) when the process
     * starts, so the map needs no Context to find it.
     */
    private static final String DIRECTORY = new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();

    public DeleteCallback deleteCallback;
    public AudioCacheController.CacheStatusListener statusListener;

    private final int capacity;
    /**
     * Insertion order is age order.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(int capacity, DeleteCallback deleteCallback) {
        this.capacity = capacity;
        this.deleteCallback = deleteCallback;
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    /**
     * CacheItem.empty() for a URL the map does not hold.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public CacheItem.Status getStatus(String key) {
        return getItem(key).status;
    }

    /**
     * The listener hears every call, changed or not, so each one counts as a change to save.
     */
    public void setStatus(String key, CacheItem.Status status) {
        synchronized (this) {
            item(key).status = status;
        }
        if (statusListener != null)
            statusListener.onStatusChanged(key, status);
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        item(key).downloaded = downloaded;
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.downloaded;
    }

    /**
     * Keeps the file name only: the path is always in getDirectory().
     */
    public synchronized void setPath(String key, String path) {
        item(key).filename = new File(path).getName();
    }

    /**
     * Full path of the URL's file, "" when it has none.
     */
    public synchronized String getPath(String key) {
        return pathOf(getItem(key));
    }

    /**
     * Where FileDownloader writes the file before renaming it to getPath.
     */
    public String getTempPath(String key) {
        return getPath(key) + ".tmp";
    }

    public synchronized void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    public void setProgressAndStatus(String key, int progress, CacheItem.Status status) {
        synchronized (this) {
            item(key).progress = progress;
        }
        setStatus(key, status);
    }

    public String getDirectory() {
        return DIRECTORY;
    }

    /**
     * A file of its own for each URL: a name-based UUID of the URL plus the extension of its last
     * path segment. Example: "http://host/a/song.mp3" gives "<uuid>.mp3".
     */
    public String generatePath(String url) {
        String segment = Uri.parse(url).getLastPathSegment();
        int dot = segment == null ? -1 : segment.lastIndexOf('.');
        String name = UUID.nameUUIDFromBytes(url.getBytes(StandardCharsets.UTF_8)) + (dot < 0 ? "" : segment.substring(dot));
        return new File(DIRECTORY, name).getPath();
    }

    /**
     * Adds the other map's entries for URLs this map lacks.
     */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> entries;
        synchronized (other) {
            entries = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries.entrySet()) {
                if (!items.containsKey(entry.getKey()))
                    put(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Writes the entries oldest first: their count, then for each the URL, file name, downloaded
     * flag, status name and progress.
     */
    public synchronized void save(OutputStream out) throws IOException {
        DataOutputStream data = new DataOutputStream(new BufferedOutputStream(out));
        data.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            data.writeUTF(entry.getKey());
            data.writeUTF(item.filename);
            data.writeBoolean(item.downloaded);
            data.writeUTF(item.status.name());
            data.writeInt(item.progress);
        }
        data.flush();
    }

    /**
     * Adds the entries written by save.
     */
    public synchronized void load(InputStream in) throws IOException {
        DataInputStream data = new DataInputStream(new BufferedInputStream(in));
        for (int count = data.readInt(); count > 0; count--) {
            String key = data.readUTF();
            CacheItem item = new CacheItem();
            item.filename = data.readUTF();
            item.downloaded = data.readBoolean();
            item.status = CacheItem.Status.valueOf(data.readUTF());
            item.progress = data.readInt();
            put(key, item);
        }
    }

    private static String pathOf(CacheItem item) {
        return item.filename.length() == 0 ? "" : new File(DIRECTORY, item.filename).getPath();
    }

    /**
     * The URL's entry, added when absent. Callers hold the lock.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            put(key, item);
        }
        return item;
    }

    /**
     * Callers hold the lock.
     */
    private void put(String key, CacheItem item) {
        items.put(key, item);
        if (items.size() <= capacity)
            return;

        String oldest = items.keySet().iterator().next();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (entry.getValue().downloaded) {
                oldest = entry.getKey();
                break;
            }
        }
        CacheItem removed = items.remove(oldest);
        if (removed.downloaded) {
            String path = pathOf(removed);
            File file = new File(path);
            // A file already gone counts as deleted.
            boolean deleted = file.delete() || !file.exists();
            if (deleteCallback != null)
                deleteCallback.onDeleted(oldest, path, deleted);
        }
    }
}
