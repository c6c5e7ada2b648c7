/*
 * Plays a playlist's tracks with one MediaPlayer at a time: each action arrives through
 * onStartCommand, and play() throws away the old player, opens the chosen item and prepares it
 * asynchronously. onPrepared starts playback and puts the service in the foreground; onCompletion
 * asks the playlist for the next index, and any error stops playback and broadcasts a message.
 * Every state change is copied into the playlist and sent as a local STATE_CHANGED broadcast. The
 * static running instance lets a reloaded playlist replace the one being played without
 * interrupting the track.
 */
package com.selberia.radioIndramayu;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of a playlist with MediaPlayer, started by its actions and bound by the screen,
 * and reports its state through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    /**
     * Preparing lasts from prepareAsync until onPrepared; Paused is the only state from which the
     * play action resumes the existing player instead of reopening the track.
     */
    public enum State { Preparing, Stopped, Playing, Paused }

    private static final String ACTION_PREFIX = "com.selberia.radioIndramayu.audio.action.";
    private static final String BROADCAST_PREFIX = "com.selberia.radioIndramayu.broadcast.";
    private static final String EXTRA_PREFIX = "com.selberia.radioIndramayu.extra.";
    /**
     * Shared by the foreground notification from onPrepared; stopForeground(true) in stop removes
     * it, while stopForeground(false) on pause leaves it shown.
     */
    private static final int NOTIFICATION_ID = 1;

    /**
     * The running instance, so the playlist manager can hand it a reloaded playlist.
     */
    private static volatile AudioService running;

    /**
     * Sent as PLAYER_TYPE in every STATE_CHANGED broadcast.
     */
    public int playerType;
    private LocalBroadcastManager broadcastManager;
    private MediaPlayer player;
    /**
     * Stays null until setPlaylist or adopt sets it; play, next and previous then do nothing or
     * stop.
     */
    private Playlist playlist;
    private AudioItem currentItem;
    private State state = State.Stopped;
    private boolean cacheEnabled;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set here and cleared in onDestroy, so adopt only sees an instance that has not been
        // destroyed.
        running = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // The "audio" channel must exist on Android O and later before onPrepared can post its
        // notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio", getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        running = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent matches no action and only returns START_NOT_STICKY.
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            int index = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", -1);
            // Example: Paused on track 2 with no TRACK_INDEX, or TRACK_INDEX 2, resumes the same
            // player; TRACK_INDEX 5 reopens at 5 instead.
            if (state == State.Paused && (index == -1 || playlist.isCurrent(index))) {
                player.start();
                setState(State.Playing);
            } else {
                // Without TRACK_INDEX, the current index is replayed, with -1 clamped to 0 so a
                // fresh playlist starts at its first item; with no playlist, play(-1) finds no
                // item and stops.
                play(index != -1 || playlist == null ? index : Math.max(playlist.getCurrentIndex(), 0));
            }
        } else if (getPauseAction().equals(action)) {
            // Pausing is ignored unless Playing; leaving the foreground keeps the notification but
            // lets the system stop the paused service.
            if (state == State.Playing) {
                player.pause();
                setState(State.Paused);
                stopForeground(false);
            }
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getNextAction().equals(action)) {
            // An index from next or previous with no item behind it ends in stop() inside play.
            if (playlist != null)
                play(playlist.next(Playlist.Trigger.MANUAL));
        } else if (getPreviousAction().equals(action)) {
            if (playlist != null)
                play(playlist.previous());
        }
        // The system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return ACTION_PREFIX + "PLAY";
    }

    public String getPauseAction() {
        return ACTION_PREFIX + "PAUSE";
    }

    public String getStopAction() {
        return ACTION_PREFIX + "STOP";
    }

    public String getNextAction() {
        return ACTION_PREFIX + "NEXT";
    }

    public String getPreviousAction() {
        return ACTION_PREFIX + "PREVIOUS";
    }

    /**
     * Opens the playlist's item at index (an asset from the playlist's asset folder, else its
     * URL) and prepares it; an index with no item stops.
     */
    private void play(int index) {
        // The old player goes first, so even an index with no item or a failed open leaves no
        // previous track playing.
        releasePlayer();
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        if (item == null) {
            stop();
            return;
        }
        // The current index moves only after the item is known to exist.
        playlist.setCurrentIndex(index);
        currentItem = item;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                // Example: assetFolder "music" and uri "a.mp3" open "music/a.mp3"; a null or empty
                // folder opens "a.mp3" as is.
                String path = playlist.assetFolder != null && playlist.assetFolder.length() > 0 ? playlist.assetFolder + "/" + item.uri : item.uri;
                AssetFileDescriptor afd = getAssets().openFd(path);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // MediaPlayer allows the descriptor to be closed as soon as setDataSource returns.
                afd.close();
            } else {
                player.setDataSource(item.uri);
            }
            // Receivers get TRACK_CHANGED, then Preparing, then the new title, all before
            // preparation starts.
            broadcast(new Intent(BROADCAST_PREFIX + "TRACK_CHANGED"));
            setState(State.Preparing);
            broadcastNowPlayingText();
            player.prepareAsync();
        } catch (IOException e) {
            fail(e.getMessage());
        }
    }

    private void stop() {
        releasePlayer();
        currentItem = null;
        stopForeground(true);
        setState(State.Stopped);
    }

    private void fail(String message) {
        // Stopping first means receivers get the Stopped state before the ERROR broadcast.
        stop();
        broadcast(new Intent(BROADCAST_PREFIX + "ERROR").putExtra(EXTRA_PREFIX + "ERROR_MESSAGE",
                getString(R.string.error_playing_track, message)));
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        setState(State.Playing);
        // The service enters the foreground only once playback has actually started, with the
        // title or URI as its text.
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio")
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getNowPlayingText())
                .build());
    }

    /**
     * Goes on as the play and repeat modes say, or stops at the end.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // The playlist's play and repeat modes decide the index; one with no item stops the
        // service through play.
        play(playlist.next(Playlist.Trigger.COMPLETION));
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // The what code becomes the message; returning true marks the error handled, so
        // MediaPlayer does not also call onCompletion.
        fail(String.valueOf(what));
        return true;
    }

    private void setState(State newState) {
        state = newState;
        // adopt later carries this state over to a reloaded playlist.
        if (playlist != null)
            playlist.state = newState;
        broadcast(new Intent(BROADCAST_PREFIX + "STATE_CHANGED").putExtra(EXTRA_PREFIX + "STATE", newState.name())
                .putExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType));
    }

    private void broadcastNowPlayingText() {
        broadcast(new Intent(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", getNowPlayingText()));
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public State getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    public boolean isStreaming() {
        return currentItem != null && currentItem.trackType.isLiveStream();
    }

    public boolean hasCurrentTrack() {
        return currentItem != null;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        if (currentItem == null)
            return getString(R.string.no_track);
        // Falls back to the URI when the title is null or empty.
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
    }

    /**
     * Milliseconds into the current track, or -1 when nothing is loaded.
     */
    public int getPosition() {
        // Preparing also returns -1, since the player cannot report a position before it is
        // prepared.
        return state == State.Playing || state == State.Paused ? player.getCurrentPosition() : -1;
    }

    public void resetPosition() {
        if (state == State.Playing || state == State.Paused) {
            // Seeking is ignored while Preparing or Stopped, and so is the POSITION_CHANGED
            // broadcast.
            player.seekTo(0);
            broadcast(new Intent(BROADCAST_PREFIX + "POSITION_CHANGED").putExtra(EXTRA_PREFIX + "SEEK_POSITION", 0));
        }
    }

    public Playlist.PlayMode getPlayMode() {
        // SEQUENTIAL is reported when there is no playlist.
        return playlist != null ? playlist.playMode : Playlist.PlayMode.SEQUENTIAL;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        // The mode lives on the playlist, so with none it is dropped.
        if (playlist != null)
            playlist.repeatMode = mode;
    }

    /**
     * Whether tracks may be played from the audio cache; the screens keep it off.
     */
    public void setCacheEnabled(boolean enabled) {
        cacheEnabled = enabled;
    }

    static void onPlaylistLoaded(Playlist playlist) {
        // Both a first load and an expansion go through adopt, and neither touches the player.
        adopt(playlist);
    }

    static void onPlaylistExpanded(Playlist playlist) {
        adopt(playlist);
    }

    /**
     * A running service that plays the same playlist takes the new one and keeps its current item.
     */
    private static void adopt(Playlist newPlaylist) {
        AudioService service = running;
        // Nothing changes when no service runs or isSameAs says the playlists differ.
        if (service == null || newPlaylist == null || !newPlaylist.isSameAs(service.playlist))
            return;
        // indexOf uses AudioItem.equals on every field, so a current item whose title or tags
        // changed in the reload, or no current item at all, gives -1.
        newPlaylist.setCurrentIndex(newPlaylist.items.indexOf(service.currentItem));
        // The service's state is copied so the new playlist reports what is actually playing.
        newPlaylist.state = service.state;
        service.playlist = newPlaylist;
    }
}
