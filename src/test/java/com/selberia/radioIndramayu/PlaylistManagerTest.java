/*
 * Exercises the playlist manager service by delivering its action intents through AppHost and
 * reading the STATUS extra of the local broadcasts it sends back. The tests cover loading a
 * missing or truncated file, cancelling work that is queued behind a cancel, expanding resource
 * arrays into the audio service's playlist, and saving without a file name. Action and broadcast
 * names use the screen's prefix, while extra keys use the manager's own shorter prefix.
 */
package com.selberia.radioIndramayu;

import static org.junit.Assert.assertEquals;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The playlist manager's error paths, driven by the intents the screen sends.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String PREFIX = "com.selberia.radioIndramayu.Radio168512.PlaylistManager.";
    private static final String EXTRA = "com.selberia.radioIndramayu.PlaylistManager.extra.";
    private final AppHost host = new AppHost();
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void listen() {
        // Only the not-loaded and error broadcasts are collected.
        IntentFilter filter = new IntentFilter(PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(PREFIX + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /**
     * An explicit intent to the manager; a null filename puts a null FILENAME extra.
     */
    private Intent intent(String action, String filename) {
        return new Intent(PREFIX + "action." + action, null, host.app, Radio168512_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", filename);
    }

    /**
     * Runs the intent and returns the status that the manager's broadcast reports.
     */
    private PlaylistStatus run(Intent intent) {
        // deliver runs the worker until its queue is empty, and the pump then lets the broadcast
        // reach the receiver.
        host.deliver(intent);
        host.pump();
        // Reads the newest broadcast; this fails if none arrived or if its status is not a
        // PlaylistStatus name.
        return PlaylistStatus.valueOf(broadcasts.get(broadcasts.size() - 1).getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void missingOrMalformedFilesAreNotLoaded() throws Exception {
        // No file has been written yet, so the load reports NOT_FOUND in a PLAYLIST_NOT_LOADED
        // broadcast.
        assertEquals(PlaylistStatus.NOT_FOUND, run(intent("LOAD", "Radio168512_playlist.json")));
        assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", broadcasts.get(0).getAction());

        // A truncated JSON file makes the load fail with ERROR_LOADING.
        Files.write(host.app.getFileStreamPath("Radio168512_playlist.json").toPath(), "{\"items\": [".getBytes(StandardCharsets.UTF_8));
        assertEquals(PlaylistStatus.ERROR_LOADING, run(intent("LOAD", "Radio168512_playlist.json")));
    }

    @Test
    public void cancelEndsTheLoadAndTheExpansionQueuedBehindIt() {
        // Creates the manager without delivering anything to it.
        Radio168512_PlaylistManager manager = (Radio168512_PlaylistManager) host.service(intent("LOAD", "x"));
        // Calling onStartCommand directly only queues work: CANCEL, LOAD and EXPAND wait until the
        // final deliver runs the worker. The queued load is expected to report CANCELLED_LOADING
        // and the expansion CANCELLED_EXPANDING, in that order.
        manager.onStartCommand(intent("CANCEL", null), 0, 1);
        manager.onStartCommand(intent("LOAD", "Radio168512_playlist.json"), 0, 2);
        // A current playlist is set before the expansion is queued, as in the other expansion and
        // save tests.
        Radio168512_PlaylistManager.setCurrentPlaylist(new Playlist.Builder(host.app).build());
        manager.onStartCommand(intent("EXPAND", "Radio168512_playlist.json"), 0, 3);
        host.deliver(intent("CANCEL", null));
        host.pump();
        assertEquals(PlaylistStatus.CANCELLED_LOADING.name(), broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING.name(), broadcasts.get(1).getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void expansionHandsTheNewListToTheAudioService() {
        AudioService audio = (AudioService) host.service(new Intent(host.app, AudioService.class));
        Playlist.Builder template = new Playlist.Builder(host.app);
        template.assetPath = "Radio168512/radio_playlist_0";
        // The audio service and the manager get separate playlists built from the same template,
        // whose asset path is the saved playlist's id.
        audio.setPlaylist(template.build());
        Radio168512_PlaylistManager.setCurrentPlaylist(template.build());
        // The track data comes from four resource arrays passed by id, with an empty filename;
        // afterwards the audio service's first item must be "Indramayu FM".
        host.deliver(intent("EXPAND", "").putExtra(EXTRA + "FILES_RES_ID", R.array.Radio168512_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Radio168512_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Radio168512_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Radio168512_track_types));
        assertEquals("Indramayu FM", audio.getPlaylist().getItem(0).title);
    }

    @Test
    public void savingWithoutAFileNameFails() {
        Radio168512_PlaylistManager.setCurrentPlaylist(new Playlist.Builder(host.app).build());
        // An empty file name makes saving fail with ERROR_SAVING.
        assertEquals(PlaylistStatus.ERROR_SAVING, run(intent("SAVE", "")));
    }
}
