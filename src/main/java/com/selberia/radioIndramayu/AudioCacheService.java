/*
 * Runs a background service that keeps a map of audio files downloaded from source URIs, saves
 * that map to a named file, reloads it, and starts downloads into it. It does this by starting
 * separate downloader, saver, loader and updater services, then listening for their local
 * broadcasts. Requests arrive as start intents or through the AudioCacheController methods.
 * download() raises a foreground notification, counts the job in activeDownloads and records the
 * URI in pendingUrls; the receivers then update item status, rebroadcast the outcome under this
 * service's own action names, and leave the foreground state once the count falls back to zero.
 * savingName, loadingName and pendingLoad stop a second save or load of the same name from
 * starting while one is running, and lastChangeTime compared with lastSaveTime decides whether a
 * save is due.
 */
package com.selberia.radioIndramayu;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients get a ServiceBinder built around this instance and can call the controller methods
 * directly; started clients use the ACTION_ intents handled in onStartCommand.
 */
public class AudioCacheService extends Service implements AudioCacheController {
    /**
     * Set to the wall-clock time of every map status change and of each successful load or merge;
     * hasPendingChange compares it with lastSaveTime, so a change at 1000 ms and a save at 900 ms
     * means a save is due.
     */
    private long lastChangeTime;
    /**
     * Set only when the saver reports SAVED for the name in savingName; a cancelled or failed save
     * leaves it alone, so the change still counts as unsaved.
     */
    private long lastSaveTime;

    /**
     * Static and shared by all instances in the process, created lazily by registerCache as a
     * ConcurrentHashMap; it is null until the first registration and outlives a destroyed service
     * instance.
     */
    private static Map<String, AudioCacheMap> caches;
    /**
     * Handles results from the AudioCacheUpdater, which the DOWNLOADED branch of
     * FileDownloaderReceiver starts when a finished download belongs to a cache file other than
     * the active one; for a key still in pendingUrls, each outcome removes it and releases one
     * active download.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        public AudioCacheUpdaterReceiver() {
        }

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.selberia.radioIndramayu.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.selberia.radioIndramayu.extra.KEY");
                if (key != null && key.length() > 0) {
                    String dstPath = intent.getStringExtra("com.selberia.radioIndramayu.extra.PATH");
                    // The autoplay PendingIntent fires before any pending bookkeeping and whether
                    // or not the key is still pending; an intent that was already cancelled is
                    // skipped without error.
                    if (intent.getBooleanExtra("com.selberia.radioIndramayu.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.selberia.radioIndramayu.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // ignore
                            }
                        }
                    }
                    // pendingUrls is set back to null rather than left empty once its last key
                    // goes, because isPending treats null as nothing pending and trackDownload
                    // recreates the set on demand.
                    if (AudioCacheService.this.isPending(key)) {
                        AudioCacheService.this.pendingUrls.remove(key);
                        if (AudioCacheService.this.pendingUrls.isEmpty()) {
                            AudioCacheService.this.pendingUrls = null;
                        }
                        AudioCacheService.this.broadcastDownloaded(key, dstPath);
                        --AudioCacheService.this.activeDownloads;
                        // The count is clamped at zero, so an extra completion cannot push it
                        // negative. When the last download ends, the map is saved if it changed
                        // and the progress notification is removed together with the foreground
                        // state.
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    } else {
                        // A key that is not pending still produces a DOWNLOADED broadcast for
                        // listeners, but activeDownloads is not touched.
                        AudioCacheService.this.broadcastDownloaded(key, dstPath);
                    }
                }
            } else if ("com.selberia.radioIndramayu.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // A cancelled or failed update only releases a pending key and sends no broadcast
                // of its own; the downloader receiver has already reported the download itself.
                String key = intent.getStringExtra("com.selberia.radioIndramayu.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (AudioCacheService.this.isPending(key)) {
                        if (AudioCacheService.this.pendingUrls != null) {
                            AudioCacheService.this.pendingUrls.remove(key);
                            if (AudioCacheService.this.pendingUrls.isEmpty()) {
                                AudioCacheService.this.pendingUrls = null;
                            }
                        }
                        --AudioCacheService.this.activeDownloads;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            } else if ("com.selberia.radioIndramayu.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // Same release path as CANCELLED above: remove the key, lower the count, and save
                // and leave the foreground state at zero.
                String key = intent.getStringExtra("com.selberia.radioIndramayu.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (AudioCacheService.this.isPending(key)) {
                        if (AudioCacheService.this.pendingUrls != null) {
                            AudioCacheService.this.pendingUrls.remove(key);
                            if (AudioCacheService.this.pendingUrls.isEmpty()) {
                                AudioCacheService.this.pendingUrls = null;
                            }
                        }
                        --AudioCacheService.this.activeDownloads;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
        }
    }
    private NotificationManager notificationManager;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Name of the file the saver is working on, or empty. startSaver refuses another save of the
     * same name until the saver receiver clears this on SAVED, CANCELLED or ERROR.
     */
    private String savingName;
    /**
     * Name of the file the loader is working on, or empty. startLoader skips a second load of this
     * name, and the loader receiver clears it when a matching result arrives.
     */
    private String loadingName;
    /**
     * When non-empty, the saver receiver starts a load of this name as soon as the current save
     * ends, whatever its outcome, and then clears it.
     */
    private String pendingLoad = "";
    /**
     * URIs whose download is in flight, as seen by this service; null rather than empty when
     * nothing is pending.
     */
    private Set<String> pendingUrls;
    /**
     * Number of downloads started through download(): showForeground adds one per start and each
     * finished, cancelled or failed pending download takes one away. The foreground notification
     * stays up while it is above zero.
     */
    private int activeDownloads;
    /**
     * Follows the FileDownloader broadcasts. An event counts as belonging to the active cache file
     * (fileMatch) when its AUDIO_CACHE_FILENAME equals currentFile; otherwise most branches act
     * only if the current map already tracks the URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public FileDownloaderReceiver() {
        }

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean fileMatch = false;
            String audioCacheFile = intent.getStringExtra("com.selberia.radioIndramayu.extra.AUDIO_CACHE_FILENAME");
            // download() always sends currentFile with the request, so this comparison tells
            // whether the result belongs to the file that is active now or to one that was active
            // when the download started.
            if (audioCacheFile != null && audioCacheFile.equals(AudioCacheService.this.currentFile)) {
                fileMatch = true;
            }

            // DOWNLOADING marks the item, adds the URI to pendingUrls so that its later result
            // releases a count, and rebroadcasts with the target path. This is a separate if, so a
            // DOWNLOADING intent also runs through the chain below without matching any branch.
            if ("com.selberia.radioIndramayu.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.selberia.radioIndramayu.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (fileMatch || AudioCacheService.this.currentMap.contains(fromUri))) {
                    String name = intent.getStringExtra("com.selberia.radioIndramayu.extra.TO_PATH");
                    AudioCacheService.this.currentMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                    AudioCacheService.this.trackDownload(fromUri);
                    AudioCacheService.this.broadcastDownloading(fromUri, name);
                }
            }

            if ("com.selberia.radioIndramayu.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.selberia.radioIndramayu.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fileMatch || AudioCacheService.this.currentMap.contains(fromUri)) {
                        String name = intent.getStringExtra("com.selberia.radioIndramayu.extra.TO_PATH");
                        AudioCacheService.this.currentMap.setDownloaded(fromUri, true);
                        AudioCacheService.this.currentMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                        // Autoplay fires only after the downloaded flag and DOWNLOADED status are
                        // set, so whatever the intent starts can find the file marked as cached.
                        if (intent.getBooleanExtra("com.selberia.radioIndramayu.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.selberia.radioIndramayu.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // ignore
                                }
                            }
                        }

                        // For the active file the download always counts as pending. For another
                        // file it counts only if the URI is still in pendingUrls. For example, a
                        // result for an older file whose URI was never tracked lowers nothing.
                        boolean pending = false;
                        if (!fileMatch) {
                            if (AudioCacheService.this.isPending(fromUri)) {
                                pending = true;
                            }
                        } else {
                            pending = true;
                        }

                        // The URI leaves pendingUrls whether or not it was counted, so a later
                        // CANCELLED or ERROR for a non-matching file no longer lowers
                        // activeDownloads.
                        if (AudioCacheService.this.pendingUrls != null) {
                            AudioCacheService.this.pendingUrls.remove(fromUri);
                            if (AudioCacheService.this.pendingUrls.isEmpty()) {
                                AudioCacheService.this.pendingUrls = null;
                            }
                        }

                        AudioCacheService.this.broadcastDownloaded(fromUri, name);
                        if (pending) {
                            --AudioCacheService.this.activeDownloads;
                            if (AudioCacheService.this.activeDownloads <= 0) {
                                AudioCacheService.this.activeDownloads = 0;
                                AudioCacheService.this.saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }

                    }
                    // This runs whether or not the current map tracks the URI. A download that
                    // finished for another cache file is recorded in that file by starting the
                    // AudioCacheUpdater with the file name, key and path, and its outcome comes
                    // back through AudioCacheUpdaterReceiver.
                    if (!fileMatch) {
                        String dstPath = intent.getStringExtra("com.selberia.radioIndramayu.extra.TO_PATH");
                        if (audioCacheFile != null && audioCacheFile.length() > 0 && fromUri != null && fromUri.length() > 0 && dstPath != null && dstPath.length() > 0) {
                            Intent updateIntent = new Intent("com.selberia.radioIndramayu.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // All incoming extras are copied first, which carries AUTOPLAY,
                                // AUTOPLAY_INTENT and the original TO_PATH along; the explicit
                                // puts after it then set the file name, key and path.
                                updateIntent.putExtras(intent.getExtras());
                            }
                            updateIntent.putExtra("com.selberia.radioIndramayu.extra.AUDIO_CACHE_FILENAME", audioCacheFile);
                            updateIntent.putExtra("com.selberia.radioIndramayu.extra.KEY", fromUri);
                            updateIntent.putExtra("com.selberia.radioIndramayu.extra.PATH", dstPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            } else if ("com.selberia.radioIndramayu.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Progress only refreshes the notification and leaves the map unchanged.
                String fromUri = intent.getStringExtra("com.selberia.radioIndramayu.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (fileMatch || AudioCacheService.this.currentMap.contains(fromUri))) {
                    long progress = intent.getLongExtra("com.selberia.radioIndramayu.extra.PROGRESS_BYTES", 0L);
                    long total = intent.getLongExtra("com.selberia.radioIndramayu.extra.TOTAL_BYTES", 0L);
                    String name = intent.getStringExtra("com.selberia.radioIndramayu.extra.TO_PATH");
                    if (name == null)
                        name = "";
                    else {
                        // Only the last path segment is shown, and a backslash is tried when there
                        // is no slash; for example "/data/cache/a.mp3" is shown as "a.mp3", and a
                        // null path as an empty text.
                        int pos = name.lastIndexOf('/');
                        if (pos < 0)
                            pos = name.lastIndexOf('\\');
                        if (pos >= 0)
                            name = name.substring(pos + 1);
                    }
                    // The shared builder is reused with the same notification id that
                    // showForeground passes to startForeground, so each update replaces the one
                    // ongoing notification instead of adding another.
                    Notification n = getNotificationBuilder()
                            .setContentText(name)
                            .setProgress((int) total, (int) progress, false)
                            .build();
                    notificationManager.notify(R.id.audio_download_notification, n);
                }
            } else if ("com.selberia.radioIndramayu.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // The item becomes CANCELLED. The count is released when the file matches or the
                // URI is still pending; a URI that is neither changes status only.
                String fromUri = intent.getStringExtra("com.selberia.radioIndramayu.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (fileMatch || AudioCacheService.this.currentMap.contains(fromUri))) {
                    AudioCacheService.this.currentMap.setStatus(fromUri, CacheItem.Status.CANCELLED);
                    if (fileMatch || AudioCacheService.this.isPending(fromUri)) {
                        if (AudioCacheService.this.pendingUrls != null) {
                            AudioCacheService.this.pendingUrls.remove(fromUri);
                            if (AudioCacheService.this.pendingUrls.isEmpty()) {
                                AudioCacheService.this.pendingUrls = null;
                            }
                        }
                        --AudioCacheService.this.activeDownloads;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            } else if ("com.selberia.radioIndramayu.FileDownloader.broadcast.ERROR".equals(action)) {
                // A non-empty error text from the downloader is forwarded together with the URI.
                // Without one, a generic error with an empty EXTRA_FILE goes out, so listeners
                // cannot tell which item failed.
                String fromUri = intent.getStringExtra("com.selberia.radioIndramayu.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (fileMatch || AudioCacheService.this.currentMap.contains(fromUri))) {
                    AudioCacheService.this.currentMap.setStatus(fromUri, CacheItem.Status.ERROR);
                    String error = intent.getStringExtra("com.selberia.radioIndramayu.extra.ERROR_MESSAGE");
                    if (error != null && error.length() > 0) {
                        AudioCacheService.this.broadcastErrorMessage(fromUri, error);
                    } else
                        AudioCacheService.this.broadcastError();
                    // The release works as in the CANCELLED branch, after the status and the error
                    // broadcast.
                    if (fileMatch || AudioCacheService.this.isPending(fromUri)) {
                        if (AudioCacheService.this.pendingUrls != null) {
                            AudioCacheService.this.pendingUrls.remove(fromUri);
                            if (AudioCacheService.this.pendingUrls.isEmpty()) {
                                AudioCacheService.this.pendingUrls = null;
                            }
                        }
                        --AudioCacheService.this.activeDownloads;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Acts only on results whose FILENAME equals savingName and ignores those for other names.
     * Every accepted outcome clears savingName, so the same name can be saved again, and starts
     * any deferred load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        public AudioCacheSaverReceiver() {
        }

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.selberia.radioIndramayu.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String name = intent.getStringExtra(EXTRA_FILENAME);

                if (name != null && name.equals(AudioCacheService.this.savingName)) {
                    // Recording the save time makes hasPendingChange false until the next status
                    // change or load sets lastChangeTime again.
                    AudioCacheService.this.lastSaveTime = System.currentTimeMillis();
                    AudioCacheService.this.broadcastSaved(name);
                    AudioCacheService.this.savingName = "";

                    if (AudioCacheService.this.pendingLoad != null && AudioCacheService.this.pendingLoad.length() > 0) {
                        AudioCacheService.this.startLoader(pendingLoad);
                        AudioCacheService.this.pendingLoad = "";
                    }
                }
            } else if ("com.selberia.radioIndramayu.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                // The save time is not updated here, so a change that led to this save still
                // counts as pending for the next saveIfChanged.
                String name = intent.getStringExtra(EXTRA_FILENAME);

                if (name != null && name.equals(AudioCacheService.this.savingName)) {
                    AudioCacheService.this.broadcastCancelled(name);
                    AudioCacheService.this.savingName = "";

                    if (AudioCacheService.this.pendingLoad != null && AudioCacheService.this.pendingLoad.length() > 0) {
                        AudioCacheService.this.startLoader(pendingLoad);
                        AudioCacheService.this.pendingLoad = "";
                    }
                }
            } else if ("com.selberia.radioIndramayu.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                // A failed save reports a generic error only and, as with cancel, leaves
                // lastSaveTime unchanged.
                String name = intent.getStringExtra(EXTRA_FILENAME);

                if (name != null && name.equals(AudioCacheService.this.savingName)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.savingName = "";

                    if (AudioCacheService.this.pendingLoad != null && AudioCacheService.this.pendingLoad.length() > 0) {
                        AudioCacheService.this.startLoader(AudioCacheService.this.pendingLoad);

                        AudioCacheService.this.pendingLoad = "";
                    }
                }
            }
        }
    }
    private AudioCacheSaverReceiver saverReceiver;

    /**
     * Handles two kinds of load. In a normal load, the active file has been read into its
     * registered map. In a MERGE_AND_DELETE load, another file's map is merged with the current
     * one, becomes current under currentFile, and the source file is deleted.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        public AudioCacheLoaderReceiver() {
        }

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.selberia.radioIndramayu.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String name = intent.getStringExtra(EXTRA_FILENAME);

                if (name != null && name.length() > 0) {
                    if (intent.getBooleanExtra("com.selberia.radioIndramayu.extra.MERGE_AND_DELETE", false)) {
                        boolean merged = false;
                        // There is no merge for the active file itself, nor when nothing is
                        // registered under the loaded name; in both cases merged stays false.
                        if (name != null && name.length() > 0 && !name.equals(AudioCacheService.this.currentFile)) {
                            AudioCacheMap cache = AudioCacheService.getCacheMap(name);

                            if (cache != null) {
                                // The loaded map takes over this service's callbacks, so its
                                // deletes and status changes go out as this service's broadcasts.
                                cache.deleteCallback = AudioCacheService.this.mapDeleteCallback;
                                cache.statusListener = AudioCacheService.this.mapStatusListener;
                                // mergeFrom is called on the loaded map with the current map as
                                // argument. The combined result is the loaded map object, which
                                // then replaces currentMap.
                                if (cache != AudioCacheService.this.currentMap && AudioCacheService.this.currentMap != null)
                                    cache.mergeFrom(AudioCacheService.this.currentMap);
                                AudioCacheService.this.currentMap = cache;

                                // The combined map is registered under the active file's name, not
                                // the loaded one.
                                AudioCacheService.registerCache(AudioCacheService.this.currentFile, AudioCacheService.this.currentMap);

                                // getFileStreamPath resolves the name in the app's private files
                                // directory. The deletion runs as a background task and its result
                                // is ignored.
                                File saveFile = AudioCacheService.this.getFileStreamPath(name);
                                String saveFilePath = saveFile.getAbsolutePath();
                                if (saveFile.exists()) {
                                    (new FileDeleteTask(
                                        new FileDeleteTask.FileDeleteCallback() {
                                            public final void onComplete(final boolean deleted) {
                                            }
                                        }
                                    )).execute(new String[]{saveFilePath});
                                }

                                // The merged-away name is flagged as not found in
                                // SharedPreferences and its registry entry is dropped, after its
                                // map has already become current under the other name.
                                AudioCacheService.markNotFound(AudioCacheService.this, name);
                                if (name != null && name.length() > 0 && AudioCacheService.caches != null)
                                    AudioCacheService.caches.remove(name);

                                merged = true;
                            }
                        }

                        // merged is true only when a merge happened. Only then is the change time
                        // bumped and LOADED broadcast.
                        if (merged) {
                            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                            AudioCacheService.this.broadcastLoaded(name);
                        }
                    } else {
                        // A normal load is accepted only for the file that is active now; a LOADED
                        // for any other name is ignored.
                        if (name.equals(AudioCacheService.this.currentFile)) {
                            // Called with startLoad true, setActiveFile picks up the map
                            // registered under this name and merges the previous current map into
                            // it when the two are different objects. If nothing is registered, it
                            // creates a map and starts another load.
                            AudioCacheService.this.setActiveFile(name, true);

                            if (name.equals(AudioCacheService.this.pendingLoad))
                                AudioCacheService.this.pendingLoad = "";
                            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                            AudioCacheService.this.broadcastLoaded(name);
                            AudioCacheService.this.loadingName = "";
                        }
                    }
                }
            } else if ("com.selberia.radioIndramayu.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // Only a cancel for the name being loaded is reported and clears loadingName.
                String name = intent.getStringExtra(EXTRA_FILENAME);

                if (name != null && name.equals(AudioCacheService.this.loadingName)) {
                    AudioCacheService.this.broadcastCancelled(name);
                    AudioCacheService.this.loadingName = "";
                }
            } else if ("com.selberia.radioIndramayu.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                // In merge mode a missing file is only flagged in preferences and nothing is
                // broadcast. Otherwise it is reported as an error if it matches loadingName.
                String name = intent.getStringExtra(EXTRA_FILENAME);

                if (intent.getBooleanExtra("com.selberia.radioIndramayu.extra.MERGE_AND_DELETE", false)) {
                    AudioCacheService.markNotFound(AudioCacheService.this, name);
                } else if (name != null && name.equals(AudioCacheService.this.loadingName)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingName = "";
                }
            } else if ("com.selberia.radioIndramayu.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                // Merge-mode load errors send nothing; only a failed normal load of loadingName
                // reports an error and clears the name.
                String name = intent.getStringExtra(EXTRA_FILENAME);

                if (!intent.getBooleanExtra("com.selberia.radioIndramayu.extra.MERGE_AND_DELETE", false)) {
                    if (name != null && name.equals(AudioCacheService.this.loadingName)) {
                        AudioCacheService.this.broadcastError();
                        AudioCacheService.this.loadingName = "";
                    }
                }
            }
        }
    }

    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * An extra listener called from mapStatusListener after the STATUS_CHANGE broadcast; while
     * null, only the broadcast goes out.
     */
    private AudioCacheController.CacheStatusListener listener;
    /**
     * Action names that onStartCommand compares with equals; an intent with any other action does
     * nothing and still returns START_NOT_STICKY.
     */
    private static final String ACTION_START = "com.selberia.radioIndramayu.AudioCache.action.START";
    private static final String ACTION_SAVE_CACHE = "com.selberia.radioIndramayu.AudioCache.action.SAVE_CACHE";
    private static final String ACTION_LOAD_CACHE = "com.selberia.radioIndramayu.AudioCache.action.LOAD_CACHE";
    private static final String ACTION_SET_ITEM = "com.selberia.radioIndramayu.AudioCache.action.SET_ITEM";
    private static final String ACTION_DELETE = "com.selberia.radioIndramayu.AudioCache.action.DELETE";
    private static final String ACTION_DOWNLOAD = "com.selberia.radioIndramayu.AudioCache.action.DOWNLOAD";
    /**
     * Results are sent with LocalBroadcastManager and CATEGORY_DEFAULT, so only receivers
     * registered in this app's process see them.
     */
    private static final String BROADCAST_LOADED = "com.selberia.radioIndramayu.AudioCache.broadcast.LOADED";
    private static final String BROADCAST_DOWNLOADED = "com.selberia.radioIndramayu.AudioCache.broadcast.DOWNLOADED";
    private static final String BROADCAST_ALREADY_IN_CACHE = "com.selberia.radioIndramayu.AudioCache.broadcast.ALREADY_IN_CACHE";
    private static final String BROADCAST_DOWNLOADING = "com.selberia.radioIndramayu.AudioCache.broadcast.DOWNLOADING";
    private static final String BROADCAST_ERROR = "com.selberia.radioIndramayu.AudioCache.broadcast.ERROR";
    private static final String BROADCAST_SAVED = "com.selberia.radioIndramayu.AudioCache.broadcast.SAVED";
    private static final String BROADCAST_DELETED = "com.selberia.radioIndramayu.AudioCache.broadcast.DELETED";
    private static final String BROADCAST_CANCELLED = "com.selberia.radioIndramayu.AudioCache.broadcast.CANCELLED";
    private static final String BROADCAST_STATUS_CHANGE = "com.selberia.radioIndramayu.AudioCache.broadcast.STATUS_CHANGE";
    private static final String EXTRA_FROM_URI = "com.selberia.radioIndramayu.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.selberia.radioIndramayu.extra.TO_PATH";
    private static final String EXTRA_FILE = "com.selberia.radioIndramayu.extra.FILE";
    private static final String EXTRA_FILENAME = "com.selberia.radioIndramayu.extra.FILENAME";
    private static final String EXTRA_ERROR_MESSAGE = "com.selberia.radioIndramayu.extra.ERROR_MESSAGE";
    private static final String EXTRA_ONLY_IF_CHANGED = "com.selberia.radioIndramayu.extra.ONLY_IF_CHANGED";
    private static final String EXTRA_OVERWRITE = "com.selberia.radioIndramayu.extra.OVERWRITE";
    private static final String EXTRA_AUTOPLAY = "com.selberia.radioIndramayu.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.selberia.radioIndramayu.extra.AUTOPLAY_INTENT";
    private static final String EXTRA_STATUS = "com.selberia.radioIndramayu.extra.STATUS";
    /**
     * Preferences file and key prefix for the not-found flags; for example, the name "x.cache" is
     * stored as the boolean key "notfound_x.cache".
     */
    private static final String PREFERENCES_FILE_KEY = "AudioCacheService";
    private static final String NOT_FOUND_KEY = "notfound_";

    /**
     * Assigned in onCreate; every broadcast helper uses it, so none of them may run before
     * onCreate.
     */
    LocalBroadcastManager broadcastManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Handed to every map this service makes current, so deletes started by the map are reported
     * as DELETED, or as an error message naming the path when the file could not be removed.
     */
    private AudioCacheMap.DeleteCallback mapDeleteCallback = new AudioCacheMap.DeleteCallback() {
        public final void onDeleted(final String key, final String path, final boolean deleted) {
            if (deleted)
                AudioCacheService.this.broadcastDeleted(key, path);
            else
                AudioCacheService.this.broadcastErrorMessage(key, AudioCacheService.this.getString(R.string.unable_to_delete_file, new Object[]{path}));
        }
    };

    /**
     * Starts as an empty map sized by defaultCacheSize() before any file is active; onCreate
     * attaches the status listener to it.
     */
    AudioCacheMap currentMap = new AudioCacheMap(defaultCacheSize(), mapDeleteCallback);

    /**
     * Every status change bumps lastChangeTime. That makes the next saveIfChanged or
     * ONLY_IF_CHANGED save write the map.
     */
    private AudioCacheController.CacheStatusListener mapStatusListener = new AudioCacheController.CacheStatusListener() {
        public final void onStatusChanged(final String file, final CacheItem.Status status) {
            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
            AudioCacheService.this.broadcastStatusChange(file, status);

            if (AudioCacheService.this.listener != null)
                AudioCacheService.this.listener.onStatusChanged(file, status);
        }
    };

    /**
     * Runs once per instance before onStartCommand or onBind, so the broadcast manager, the
     * notification channel and the receivers all exist before any download, save or load is
     * started.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only on API 26 and later, where the "audio_cache" id used by
        // getNotificationBuilder must be created first. Low importance with lights, vibration and
        // badge off keeps the progress notification quiet, and secret visibility hides it on the
        // lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // A null map or the shared EMPTY map is replaced with a fresh one, so status changes land
        // in a map this service owns.
        if (currentMap == null || currentMap == AudioCacheMap.EMPTY)
            currentMap = new AudioCacheMap(defaultCacheSize(), mapDeleteCallback);
        currentMap.statusListener = mapStatusListener;

        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.selberia.radioIndramayu.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.selberia.radioIndramayu.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.selberia.radioIndramayu.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.selberia.radioIndramayu.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.selberia.radioIndramayu.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
        }

        // savingName and loadingName start as null and are set to empty only here, alongside their
        // receivers; the null checks on new receivers always pass.
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.selberia.radioIndramayu.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.selberia.radioIndramayu.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.selberia.radioIndramayu.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, intentFilter);
                savingName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.selberia.radioIndramayu.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.selberia.radioIndramayu.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.selberia.radioIndramayu.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.selberia.radioIndramayu.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, intentFilter);
                loadingName = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.selberia.radioIndramayu.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.selberia.radioIndramayu.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.selberia.radioIndramayu.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    /**
     * Starts the saver as a foreground service, after registering the map under the name passed in
     * the intent. An empty name, a null map, or a name already being saved is ignored; for
     * example, two quick saves of "a" start one saver until its result resets savingName.
     */
    private void startSaver(final String name, final AudioCacheMap audioCacheMap) {
        if (name != null && name.length() > 0 && audioCacheMap != null && !name.equals(AudioCacheService.this.savingName)) {
            Intent saverIntent = new Intent(this, AudioCacheSaver.class);
            AudioCacheService.registerCache(name, audioCacheMap);
            saverIntent.putExtra("com.selberia.radioIndramayu.extra.FILENAME", name);
            savingName = name;
            ContextCompat.startForegroundService(this, saverIntent);
        }
    }

    /**
     * A null map removes the entry and a null or empty name is ignored. A second registration
     * under the same name replaces the earlier map.
     */
    public static void registerCache(String name, AudioCacheMap audioCacheMap) {
        if (name != null && name.length() > 0) {
            if (caches == null)
                caches = new ConcurrentHashMap<>();
            if (caches != null) {
                if (audioCacheMap != null)
                    caches.put(name, audioCacheMap);
                else
                    caches.remove(name);
            }
        }
    }

    /**
     * Returns null for an empty name, before the registry exists, or for a name never registered.
     */
    public static AudioCacheMap getCacheMap(String name) {
        if (name != null && name.length() > 0 && caches != null)
            return caches.get(name);
        return null;
    }

    /**
     * The flag is only ever written as true here; apply() saves it in the background without
     * reporting a result.
     */
    private static void markNotFound(Context context, String name) {
        if (name != null && name.length() > 0) {
            SharedPreferences sharedPref = context.getSharedPreferences(PREFERENCES_FILE_KEY, Context.MODE_PRIVATE);
            if (sharedPref != null) {
                SharedPreferences.Editor editor = sharedPref.edit();
                if (editor != null) {
                    editor.putBoolean(NOT_FOUND_KEY + name, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * The status goes out as its enum name, such as "DOWNLOADED", and the item key goes in
     * EXTRA_FILE.
     */
    private void broadcastStatusChange(String file, CacheItem.Status status) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_STATUS_CHANGE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_STATUS, status.name());
        intent.putExtra(AudioCacheService.EXTRA_FILE, file);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Both times start at zero, so this is false before any change. The comparison is strict, so a
     * change and a save at the same millisecond count as saved.
     */
    private boolean hasPendingChange() {
        return lastChangeTime > lastSaveTime;
    }

    // Saves the current cache map if it changed since the last save.
    private void saveIfChanged() {
        if (hasPendingChange()) {
            // currentFile is empty until a file is made active, and startSaver ignores an empty
            // name, so nothing is saved before then.
            startSaver(currentFile, currentMap);
        }
    }

    /**
     * Each call counts one more active download. startForeground with the same id replaces the
     * notification rather than adding one, so several downloads share it.
     */
    private void showForeground(Notification notification) {
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Built once and reused. Callers set the content text and progress on this shared builder, so
     * a value from an earlier call stays unless it is set again; for example, download() clears
     * the text but not the progress bar.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    final void broadcastLoaded(String name) {
        Intent intent = new Intent();

        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, name);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String name) {
        Intent intent = new Intent();

        intent.setAction(BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, name);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String name) {
        Intent intent = new Intent();

        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, name);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();

        intent.setAction(BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * ArraySet keeps one entry per URI, so a URI tracked both by download() and by a later
     * DOWNLOADING event needs only one removal.
     */
    private void trackDownload(String fromUri) {
        if (pendingUrls == null)
            pendingUrls = new ArraySet<>();
        pendingUrls.add(fromUri);
    }

    /**
     * Carries the key in EXTRA_FILE, unlike broadcastError, so listeners can link the message to
     * an item.
     */
    final void broadcastErrorMessage(String key, String message) {
        Intent intent = new Intent();

        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        intent.putExtra(EXTRA_FILE, key);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * EXTRA_FILE is empty, so receivers cannot tell which item or file the error is about.
     */
    final void broadcastError() {
        Intent intent = new Intent();

        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Always saves currentMap, under whatever name is given; a name other than currentFile writes
     * the active map into that file.
     */
    final void saveCache(String name) {
        startSaver(name, currentMap);
    }

    /**
     * The loader is started as a plain service, not a foreground one. A name already loading is
     * skipped, and a load that does start satisfies a matching pendingLoad.
     */
    final void startLoader(String name) {
        if (name != null && name.length() > 0) {
            if (!name.equals(loadingName)) {
                Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
                loaderIntent.putExtra("com.selberia.radioIndramayu.extra.FILENAME", name);
                loadingName = name;
                startService(loaderIntent);

                if (name.equals(pendingLoad))
                    pendingLoad = "";
            }
        }
    }

    /**
     * Switches currentMap and currentFile together. For an unknown name, an empty map is
     * registered and a load is started; its LOADED result reaches the loader receiver, which calls
     * this again with startLoad true and finds the registered map. For a known name, the callbacks
     * are reattached.
     */
    final void setActiveFile(String name, boolean startLoad) {
        AudioCacheMap newMap = getCacheMap(name);
        if (newMap == null) {
            newMap = new AudioCacheMap(defaultCacheSize(), mapDeleteCallback);
            newMap.statusListener = mapStatusListener;

            registerCache(name, newMap);
            startLoader(name);
        } else {
            newMap.deleteCallback = mapDeleteCallback;
            newMap.statusListener = mapStatusListener;
            // The identity check stops a map from being merged into itself when the active file is
            // loaded again.
            if (startLoad && currentMap != null && newMap != currentMap)
                newMap.mergeFrom(currentMap);
        }
        currentMap = newMap;
        currentFile = name;
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();

        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent instead of DOWNLOADED when download() finds the file already on disk and starts no
     * downloader.
     */
    private void broadcastAlreadyCached(String fromUri, String toPath) {
        Intent intent = new Intent();

        intent.setAction(BROADCAST_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();

        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Empty until setActiveFile runs. While it is empty, SAVE_CACHE or LOAD_CACHE without a name
     * has nothing to fall back to, and both do nothing.
     */
    String currentFile = "";

    /**
     * START_NOT_STICKY means the system does not recreate the service after killing it just to
     * redeliver a null intent; lost work has to be requested again.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();

        if (action.equals(ACTION_START)) {
        } else if (action.equals(ACTION_SAVE_CACHE)) {
            String name = intent.getStringExtra(EXTRA_FILENAME);

            // A missing or empty FILENAME falls back to the active file, so SAVE_CACHE with no
            // extra saves currentFile.
            if ((name == null || name.length() == 0) && currentFile != null && currentFile.length() > 0)
                name = currentFile;
            // With ONLY_IF_CHANGED the save is skipped when nothing changed since the last
            // successful save; without it the save always starts.
            if (!intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false) || hasPendingChange())
                saveCache(name);
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            String name = intent.getStringExtra(EXTRA_FILENAME);

            if ((name == null || name.length() == 0) && currentFile != null && currentFile.length() > 0)
                name = currentFile;
            startLoader(name);
        } else if (action.equals(ACTION_SET_ITEM)) {
        } else if (action.equals(ACTION_DELETE)) {
            deleteCached(intent.getStringExtra(EXTRA_FROM_URI));
        } else if (action.equals(ACTION_DOWNLOAD)) {
            // The boolean result of download is dropped here, so started clients learn the outcome
            // only from the broadcasts.
            download(intent.getStringExtra(EXTRA_FROM_URI), intent.getBooleanExtra(EXTRA_OVERWRITE, false), intent.getBooleanExtra(EXTRA_AUTOPLAY, false), intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * The receivers are unregistered first, and clearing savingName lets the final saveIfChanged
     * start even if a save of currentFile was already running. Its SAVED result can no longer
     * reach this instance. The callbacks are detached because the maps outlive it in the static
     * registry.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingName = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingName = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();

        if (currentMap != null) {
            currentMap.statusListener = null;
            currentMap.deleteCallback = null;
        }
        currentMap = null;

        super.onDestroy();
    }

    /**
     * Each bind returns a new ServiceBinder around this service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind rather than onBind when clients bind
        // again after all have unbound.
        return true;
    }

    /**
     * Size passed to every new map this service creates.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * Each accessor below delegates to currentMap, which is null only after onDestroy. Setters
     * then do nothing, and getters return false, an empty string or CacheItem.empty().
     */
    public final void setItemProgress(String from_uri, int progress) {
        if (currentMap != null)
            currentMap.setProgress(from_uri, progress);
    }

    public final void setItemProgressStatus(String from_uri, int progress, CacheItem.Status status) {
        if (currentMap != null)
            currentMap.setProgressAndStatus(from_uri, progress, status);
    }

    public final void setItemFlag(String from_uri, boolean flag) {
        if (currentMap != null)
            currentMap.setDownloaded(from_uri, flag);
    }

    public final void setItemStatus(String from_uri, CacheItem.Status status) {
        if (currentMap != null)
            currentMap.setStatus(from_uri, status);
    }

    public final CacheItem getItem(String from_uri) {
        if (currentMap != null)
            return currentMap.getItem(from_uri);
        return CacheItem.empty();
    }

    public final boolean isTracked(String from_uri) {
        if (currentMap != null)
            return currentMap.contains(from_uri);
        return false;
    }

    public final boolean isCached(String from_uri) {
        if (currentMap != null)
            return currentMap.isCached(from_uri);
        return false;
    }

    public final String getCachedPath(String from_uri) {
        if (currentMap != null)
            return currentMap.getPath(from_uri);
        return "";
    }

    public final String getTempPath(String from_uri) {
        if (currentMap != null)
            return currentMap.getTempPath(from_uri);
        return "";
    }

    public final String getCacheDirectory() {
        if (currentMap != null)
            return currentMap.getDirectory();
        return "";
    }

    /**
     * Null-safe: false when nothing is pending or the URI is null.
     */
    final boolean isPending(String from_uri) {
        return pendingUrls != null && from_uri != null && pendingUrls.contains(from_uri);
    }

    /**
     * Returns true when the URI is already pending, when it is cached with its file present, or
     * when a download was started. Returns false for a null or empty URI, a null map, or no
     * network.
     */
    @Override
    public final boolean download(String from_uri, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent) {
        if (isPending(from_uri))
            return true;

        // Is already cached?
        if (currentMap != null && from_uri != null && from_uri.length() > 0) {
            // With overwrite false, a cached entry whose file still exists ends here with status
            // READY and an ALREADY_IN_CACHE broadcast. If the file has gone, control falls through
            // to a fresh download.
            if (!overwrite && currentMap.isCached(from_uri)) {
                String toPath = currentMap.getPath(from_uri);
                if ((new File(toPath)).exists()) {
                    currentMap.setStatus(from_uri, CacheItem.Status.READY);
                    broadcastAlreadyCached(from_uri, toPath);
                    return true;
                }
            }

            // Without a network the method returns false without changing the item's status.
            if (NetworkCheck.isAvailable()) {
                // Download
                currentMap.setStatus(from_uri, CacheItem.Status.QUEUED);
                (new File(currentMap.getDirectory())).mkdirs();
                // The directory is created first and the mkdirs result is ignored, because it is
                // false when the directory already exists. A new target path is generated and
                // stored before the intent reads it back from the map.
                String toPath = currentMap.generatePath(from_uri);
                currentMap.setPath(from_uri, toPath);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, from_uri);
                intent.putExtra(EXTRA_TO_PATH, currentMap.getPath(from_uri));
                intent.putExtra("com.selberia.radioIndramayu.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra(EXTRA_AUTOPLAY, autoPlay);
                // The active file name travels with the request, so FileDownloaderReceiver can
                // tell whether the result belongs to the file that is active when it arrives.
                intent.putExtra("com.selberia.radioIndramayu.extra.AUDIO_CACHE_FILENAME", currentFile);
                intent.putExtra("com.selberia.radioIndramayu.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoPlayIntent != null)
                    intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoPlayIntent);
                // The downloader is always told not to overwrite, whatever overwrite the caller
                // passed; that flag only decides whether the already-cached shortcut above is
                // skipped.
                intent.putExtra(EXTRA_OVERWRITE, false);
                ArrayList<String> unacceptable = new ArrayList<>();
                unacceptable.add("text/html");
                intent.putStringArrayListExtra("com.selberia.radioIndramayu.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
                // Each accepted download adds one to activeDownloads through showForeground; its
                // DOWNLOADED, CANCELLED or ERROR result takes it away again.
                Notification n = getNotificationBuilder().setContentText("").build();
                showForeground(n);
                startService(intent);
                trackDownload(from_uri);
                return true;
            }
        }

        return false;
    }

    @Override
    public final boolean downloadIfAbsent(String from_uri) {
        // Same as download without overwrite or autoplay, so an entry that is already cached with
        // its file present is only reported, not fetched again.
        return download(from_uri, false, false, null);
    }

    /**
     * Returns true whenever the key is cached in the current map, even before the background
     * delete finishes. Returns false for a null map, an empty key, or an uncached key. A cached
     * entry with an empty path is left unchanged but still returns true.
     */
    @Override
    public final boolean deleteCached(final String key) {
        if (currentMap != null && key != null && key.length() > 0) {
            if (currentMap.isCached(key)) {
                final String path = currentMap.getPath(key);
                final AudioCacheMap map = currentMap;

                if (path != null && path.length() > 0) {
                    if ((new File(path)).exists()) {
                        FileDeleteTask task = new FileDeleteTask(
                                new FileDeleteTask.FileDeleteCallback() {
                                    @Override
                                    public final void onComplete(final boolean deleted) {
                                        // Runs later, against the map that held the entry, even
                                        // after the service is destroyed.
                                        if (deleted) {
                                            // After a delete the entry stays tracked, with the
                                            // downloaded flag cleared and status READY, so a later
                                            // download can fetch it again.
                                            map.setDownloaded(key, false);
                                            map.setStatus(key, CacheItem.Status.READY);
                                            AudioCacheService.this.broadcastDeleted(key, path);
                                        } else {
                                            AudioCacheService.this.broadcastErrorMessage(key, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
                                        }
                                    }
                                });
                        task.execute(new String[]{path});
                    } else {
                        // If the file is already gone, the map is updated at once and no DELETED
                        // broadcast is sent.
                        currentMap.setDownloaded(key, false);
                        currentMap.setStatus(key, CacheItem.Status.READY);
                    }
                }

                return true;
            }
        }

        return false;
    }
}
