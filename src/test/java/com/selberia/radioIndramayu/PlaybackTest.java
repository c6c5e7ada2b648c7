/*
 * Drives the launched screen with row taps, clicks and menu items, and checks the audio service's
 * state, the title view and which controls are shown. Each action pumps the host, so that service
 * intents and main-looper work finish before the assertions run. The host gives every media source
 * an hour's duration with no preparation delay, so streams start without real audio. As the
 * expectations show, row 0 is "Indramayu FM" on port 18001 and row 1 is "Pantura Radio" on port
 * 18002.
 */
package com.selberia.radioIndramayu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

/**
 * Playing, pausing and stopping a station, stepping through the list, shuffle and repeat,
 * and sharing, through the screen with the audio service run by the host.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own host and services.
     */
    private final AppHost host = new AppHost();
    private Radio168512 activity;
    private AudioService service;

    @Before
    public void launch() {
        activity = host.launch();
        // The host caches services by class name, so this is the instance bound to the screen.
        service = (AudioService) host.service(new Intent(activity, AudioService.class));
    }

    private void tapRow(int position) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Needs the row to be laid out, or there is no view holder at that position to click.
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        host.pump();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        host.pump();
    }

    private String title() {
        return ((TextView) activity.findViewById(R.id.track_title)).getText().toString();
    }

    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void tapPlaysTheStationAndPauseAndStopFollow() {
        tapRow(1);
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals("http://localhost:18002/stream", service.getCurrentItem().uri);
        assertEquals("Pantura Radio", title());
        assertEquals(false, shown(R.id.play));
        assertEquals(true, shown(R.id.pause));

        click(R.id.pause);
        assertEquals(AudioService.State.Paused, service.getState());
        assertEquals(true, shown(R.id.play));
        View time = activity.findViewById(R.id.time_current);
        // After 600 ms of main-looper time while paused, the elapsed-time view must be hidden, and
        // it is shown again once playback resumes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(View.INVISIBLE, time.getVisibility());

        click(R.id.play);
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals(View.VISIBLE, time.getVisibility());

        click(R.id.stop);
        assertEquals(AudioService.State.Stopped, service.getState());
        // Stopping clears the title and brings back the play button.
        assertEquals("", title());
        assertEquals(true, shown(R.id.play));

        tapRow(0);
        // The stop item in the options menu must stop playback just as the button does.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        host.pump();
        assertEquals(AudioService.State.Stopped, service.getState());
    }

    @Test
    public void tapPlaysAnAssetTrackOfTheCurrentFile() throws IOException {
        // Writes a saved playlist file for the screen to read at launch: one asset track,
        // "tone.mp3" in the "Radio168512" folder, stamped with the current time.
        Files.write(host.app.getFileStreamPath("Radio168512_playlist.json").toPath(), ("{\"id\":\"Radio168512/radio_playlist_0\","
                + "\"timestamp\":" + System.currentTimeMillis() + ",\"assetFolder\":\"Radio168512\","
                + "\"items\":[{\"uri\":\"tone.mp3\",\"title\":\"Tone\",\"trackType\":\"AUDIO_FILE\"}]}").getBytes(StandardCharsets.UTF_8));
        // Launches again, so the new activity reads the file written above.
        activity = host.launch();
        tapRow(0);
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals("tone.mp3", service.getCurrentItem().uri);
        assertEquals("Tone", title());
        assertEquals(true, shown(R.id.pause));
    }

    @Test
    public void nextAndPreviousStepThroughTheService() {
        tapRow(0);
        // From row 0, next moves to row 1 and previous moves back to row 0.
        click(R.id.next);
        assertEquals("Pantura Radio", service.getCurrentItem().title);
        assertEquals(AudioService.State.Playing, service.getState());
        click(R.id.prev);
        assertEquals("Indramayu FM", title());
    }

    @Test
    public void shuffleAndRepeatChangeTheModesAndAreKept() {
        // Menu items set the service's play and repeat modes and also store them in the
        // preferences under the AudioActivity name.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_on));
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
        assertEquals(Playlist.PlayMode.SHUFFLE, service.getPlaylist().playMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getPlaylist().repeatMode);
        String prefs = "com.selberia.radioIndramayu.AudioActivity";
        assertEquals("SHUFFLE", activity.getSharedPreferences(prefs, 0).getString("PLAYLIST_MODE", null));
        assertEquals("ALL_TRACKS", activity.getSharedPreferences(prefs, 0).getString("REPEAT_MODE", null));

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_off));
        assertEquals(Playlist.PlayMode.SEQUENTIAL, service.getPlaylist().playMode);
        // The shuffle indicator turns shuffle back on and shows a toast; the repeat indicator
        // moves from ALL_TRACKS to ONE_TRACK.
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", activity.getSharedPreferences(prefs, 0).getString("PLAYLIST_MODE", null));
        click(R.id.indicator_repeat);
        assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getPlaylist().repeatMode);
    }

    @Test
    public void shareSendsWhatPlays() {
        tapRow(0);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text is "Listening to " followed by the title and the stream URI.
        assertEquals("Listening to Indramayu FM http://localhost:18001/stream", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aStreamThatFailsShowsItsErrorAsTheTitle() {
        // The shadow player throws when this source is set; the service then ends up Stopped and
        // the title shows "Unable to play: " followed by the exception's message.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost:18001/stream"), new IOException("no route"));
        tapRow(0);
        assertEquals(AudioService.State.Stopped, service.getState());
        assertEquals("Unable to play: no route", title());
        assertTrue(shown(R.id.play));
    }
}
