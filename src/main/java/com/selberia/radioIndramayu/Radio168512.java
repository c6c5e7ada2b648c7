/*
 * Runs a radio screen that lists stations from a playlist in a RecyclerView and drives playback
 * through a bound AudioService. The playlist is either built straight from assets or, when
 * expandable, loaded, expanded and saved by Radio168512_PlaylistManager. That manager is started
 * with intents and answers through local broadcasts, which PlaylistManagerReceiver turns into the
 * shared playlist field. onStart binds the service and registers the three receivers; onStop may
 * save the playlist, then unbinds and unregisters them, so service state reaches the UI only
 * between those calls, through AudioServiceReceiver and the once-a-second progressUpdater.
 * Controls and context-menu actions become service intents, while track-info dialogs, sharing and
 * setting a track as a system sound run their own task or permission flows.
 */
package com.selberia.radioIndramayu;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Radio168512 extends AndromoActivity implements
    View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {

  private static boolean firstLaunch = true;
  /**
   * Static, so every instance of this activity shares one checker; isParentReachable asks it about
   * the "material" parent.
   */
  private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
  /**
   * Colour picked from the toolbar swatch in onToolbarSwatchReady and painted behind the
   * music_controls header.
   */
  private int toolbarColor;
  /**
   * Last text handed to setTrackTitle. It is kept even when the title view isn't found, so it can
   * be saved as "StatusText" and shown again after recreation.
   */
  private String statusText;
  /**
   * Set from the binder in onServiceConnected and cleared in onDestroy. Nearly every playback path
   * tests it for null first, because clicks and broadcasts can arrive before the connection is
   * made.
   */
  private AudioService audioService;
  private Radio168512.AudioServiceReceiver audioServiceReceiver;
  private boolean cacheServiceBound;
  /**
   * Filled only by cacheConnection. While it is null, the cache actions in onContextItemSelected
   * send intents to AudioCacheService instead of calling it directly.
   */
  private AudioCacheService audioCacheService;
  private Radio168512.SetRingtoneReceiver setRingtoneReceiver;
  private Radio168512.PlaylistManagerReceiver playlistManagerReceiver;
  private LocalBroadcastManager broadcastManager;
  /**
   * Background pass that reconciles cache records with files and playback; onStop cancels and
   * drops it.
   */
  private Radio168512.CacheSyncTask cacheSyncTask;
  /**
   * Root of the track-info dialog, inflated in onCreateDialog(2) and filled in onPrepareDialog(2);
   * onSaveInstanceState reads its scroll offset.
   */
  private View trackInfoView;
  /**
   * Scroll offset of the track-info text. It is saved with the instance state and reapplied after
   * the dialog is laid out; each fresh fetch result resets it to 0.
   */
  int trackInfoScrollY;
  /**
   * These strings hold the dialog contents between fetching and showing, and survive recreation
   * through onSaveInstanceState; a null or empty section is hidden.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose info is being fetched while the progress dialog (id 3) runs. A non-null value at
   * save time means a fetch was interrupted, which onCreate treats as pending.
   */
  AudioItem trackInfoItem;
  /**
   * Running fetch task, kept so the progress dialog's cancel handler and onDestroy can stop it.
   */
  TrackInfoTask trackInfoTask;
  /**
   * Volatile, so a value written on one thread is seen by others. hasNewBadHtml compares item URIs
   * against it, and it is saved under "LastBad7Html".
   */
  volatile String lastBadHtml;
  /**
   * True when Playlist.isExpandable reports so. The playlist is then loaded, expanded and saved
   * through the playlist manager service instead of being read straight from assets.
   */
  private boolean playlistExpandable;
  /**
   * When set, track 0 starts as soon as both the playlist and the service are ready. It is cleared
   * at the first such chance, so it fires at most once.
   */
  private boolean playFirstOnConnect;
  /**
   * True between onRetainCustomNonConfigurationInstance and the next onPause, marking a
   * configuration change in progress.
   */
  private boolean configChanging;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * Refresh action from the options menu; null until onCreateOptionsMenu runs, or when the refresh
   * item was removed.
   */
  private MenuItem refreshMenuItem;
  /**
   * Records a refresh animation requested before the menu existed; onCreateOptionsMenu starts it
   * once the item is available.
   */
  private boolean startProgressWhenReady;
  /**
   * Whether the options menu keeps its refresh item. It is set for expandable playlists and saved
   * with the instance state.
   */
  private boolean needRefreshAction;
  /**
   * True while the track-info dialog should be visible. Its OK and cancel handlers reset it, and
   * onPrepareDialog fills the dialog only when it is set.
   */
  boolean showingTrackInfo;
  /**
   * The activity's own copy of the playlist. The service may hold this same playlist or another
   * one, and isSameAs decides which UI updates apply.
   */
  private Playlist playlist;
  private AudioCacheLoader cacheLoader;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  /**
   * Position of this class in the activity_000_classes array, found once in onCreate; -1 when
   * nothing matches. Share text uses it to fetch the activity title.
   */
  int activityIndex = -1;
  /**
   * Sound request (1 ringtone, 2 notification, 3 alarm) and list row, held across the explanation
   * dialog, the runtime permission request and the system settings screen. -1 in both means
   * nothing is pending.
   */
  private int pendingRequestCode = -1;
  private int pendingPosition = -1;
  /**
   * Read again from PodcastPreferences on each onStart.
   */
  private PlaybackType playerType = PlaybackType.STREAM;
  /**
   * Created lazily by showToast and reused for every later message.
   */
  private Toast toast = null;
  private int primaryColor = -536870913;
  private int secondaryColor = -536870913;
  /**
   * serviceBound follows the connection callbacks. bindRequested records that bindService was
   * already called, so onStart doesn't bind twice and onStop unbinds even if the connection never
   * arrived.
   */
  private boolean serviceBound = false;
  private boolean bindRequested = false;
  /**
   * These flags gate the ringtone, notification, alarm and share entries, both when the context
   * menu is built and when an entry is chosen.
   */
  private boolean ringtoneAllowed = false;
  private boolean notificationAllowed = false;
  private boolean alarmAllowed = false;
  private boolean shareAllowed = true;
  private boolean shareActionEnabled = true;
  // True while the blinking time view is currently hidden.
  private boolean timeBlinkHidden = false;
  /**
   * Created with the activity on the main thread, so runnables posted from background task
   * callbacks run on the UI thread, where dialogs can be changed.
   */
  private final Handler handler = new Handler();
  /**
   * Display rotation captured in onCreate.
   */
  private int rotation = -1;
  /**
   * Track index from the "AutoPlayTrack" start extra. onServiceConnected or updateRecyclerView
   * plays it, whichever first finds both playlist and service ready, and then resets it to -1.
   */
  private int autoPlayTrackIndex = -1;
  /**
   * Binding callbacks for AudioService. onServiceConnected reconciles the service's playlist with
   * the activity's and performs any pending automatic start.
   */
  private ServiceConnection audioConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
      // The cast to ServiceBinder only works for a binder from this process; serviceRef.get()
      // yields the service object, and the later null checks cover a missing one.
      Radio168512.this.audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
      Radio168512.this.serviceBound = true;
      Radio168512.isTimeDisplayEnabled();
      Radio168512.this.updateNowPlaying();
      // A paused service on this playlist makes the time display blink at once, just as the Paused
      // broadcast would.
      if(Radio168512.this.audioService != null && Radio168512.this.isPlaylistActive() && Radio168512.this.audioService.getState() == AudioService.State.Paused) {
        Radio168512.this.startBlinking();
      }

      if(Radio168512.this.playlist != null && Radio168512.this.audioService != null) {
        Playlist playlist1 = Radio168512.this.audioService.getPlaylist();
        // Three cases. If the service has a non-empty playlist equal by isSameAs, that instance is
        // adopted so its current index and state carry over. If the service has none or an empty
        // one, it gets the activity's playlist. A different non-empty playlist is left playing
        // untouched.
        if(playlist1 != null && playlist1.size() != 0) {
          if(Radio168512.this.playlist.isSameAs(playlist1)) {
            Radio168512.this.playlist = playlist1;
            Radio168512.this.audioService.playerType = 3;
            Radio168512.this.audioService.setCacheEnabled(Radio168512.isAudioCacheEnabled());
            Radio168512.isAudioCacheEnabled();
            // The adapter must show the adopted instance; otherwise its rows would reflect the
            // stale copy's current track.
            PlaylistAdapter adapter = (PlaylistAdapter)Radio168512.this.recyclerView.getAdapter();
            if(adapter != null) {
              adapter.setPlaylist(playlist1);
            }
          }
        } else {
          Radio168512.this.audioService.setPlaylist(Radio168512.this.playlist);
          Radio168512.this.audioService.playerType = 3;
          Radio168512.this.audioService.setCacheEnabled(Radio168512.isAudioCacheEnabled());
        }

        Radio168512.isAudioCacheEnabled();
        // An explicit auto-play index wins over playFirstOnConnect. Both are cleared so a later
        // reconnection doesn't restart playback.
        if(Radio168512.this.autoPlayTrackIndex >= 0) {
          Radio168512.this.playTrack(Radio168512.this.autoPlayTrackIndex);
          Radio168512.this.autoPlayTrackIndex = -1;
          Radio168512.this.playFirstOnConnect = false;
          return;
        }

        if(Radio168512.this.playFirstOnConnect) {
          Radio168512.this.playTrack(0);
          Radio168512.this.playFirstOnConnect = false;
        }
      }
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      Radio168512.this.serviceBound = false;
    }
  };
  /**
   * Binding callbacks for AudioCacheService. On connect it makes "audio_cache.dat" the active
   * cache file and schedules a merge of this activity's own cache file into it.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
      Radio168512.this.audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
      Radio168512.this.cacheServiceBound = true;
      AudioCacheService cacheService = Radio168512.this.audioCacheService;
      boolean notFound_2 = false;
      if("audio_cache.dat".length() > 0) {
        // With no map loaded, the file is simply activated. If a different named file is active,
        // its map is registered and saved before switching, so its records aren't lost. An active
        // map without a file name is switched with the second argument true.
        if(cacheService.currentMap != null) {
          if(!"audio_cache.dat".equals(cacheService.currentFile)) {
            if(cacheService.currentFile == null || cacheService.currentFile.length() <= 0) {
              cacheService.setActiveFile("audio_cache.dat", true);
            } else {
              AudioCacheService.registerCache(cacheService.currentFile, cacheService.currentMap);
              cacheService.saveCache(cacheService.currentFile);
              cacheService.setActiveFile("audio_cache.dat", false);
            }
          }
        } else {
          cacheService.setActiveFile("audio_cache.dat", false);
        }
      }

      cacheService = Radio168512.this.audioCacheService;
      if("Radio168512_cache.dat".length() > 0) {
        if("Radio168512_cache.dat".length() > 0) {
          // A "notfound_" flag in the service's preferences remembers that this cache file was
          // missing, so the loader isn't started again for it.
          SharedPreferences prefs = cacheService.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
          if(prefs != null) {
            notFound_2 = prefs.getBoolean("notfound_" + "Radio168512_cache.dat", false);
          }
        }

        // The loader starts only when the file isn't flagged missing and isn't already the active
        // file; the MERGE_AND_DELETE extra is passed along for the loader to act on.
        if(!notFound_2 && !"Radio168512_cache.dat".equals(cacheService.currentFile)) {
          Intent loadIntent = new Intent(cacheService, AudioCacheLoader.class);
          loadIntent.putExtra("com.selberia.radioIndramayu.extra.FILENAME", "Radio168512_cache.dat");
          loadIntent.putExtra("com.selberia.radioIndramayu.extra.MERGE_AND_DELETE", true);
          cacheService.startService(loadIntent);
        }
      }

      Radio168512.isAudioCacheEnabled();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      Radio168512.this.cacheServiceBound = false;
      // The cache loader reference is dropped together with the connection.
      Radio168512.this.cacheLoader = null;
      Radio168512.isAudioCacheEnabled();
    }
  };
  /**
   * Blinker holds its own handler, delay and running flag. startBlinking and stopBlinking post and
   * remove this runnable, and each run flips the time view once.
   */
  private Blinker blinker = new Blinker(new Runnable() {
    @Override
    public final void run() {
      if(Radio168512.this.currentTimeView != null) {
        // Toggles between VISIBLE and INVISIBLE. INVISIBLE keeps the view's space, so the
        // surrounding layout doesn't shift.
        if(Radio168512.this.timeBlinkHidden) {
          Radio168512.this.currentTimeView.setVisibility(View.VISIBLE);
        } else {
          Radio168512.this.currentTimeView.setVisibility(View.INVISIBLE);
        }

        Radio168512.this.timeBlinkHidden = !Radio168512.this.timeBlinkHidden;
      }
    }
  });
  /**
   * Refreshes the seek bar and time text from the service. It reposts itself every 1000 ms only
   * while the service reports playing, so the loop ends by itself after a pause or stop.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public final void run() {
      if(Radio168512.this.audioService != null) {
        int position_2;
        if(Radio168512.this.seekBar != null) {
          position_2 = Radio168512.this.audioService.getPosition();
          // -1 from getPosition means no position is known, so the text falls back to "0:00".
          if(position_2 != -1) {
            Radio168512.this.seekBar.setProgress(position_2);
            Radio168512.this.setCurrentTimeText(Radio168512.formatPosition(position_2));
          } else {
            Radio168512.this.seekBar.setProgress(position_2);
            Radio168512.this.setCurrentTimeText("0:00");
          }

          if(Radio168512.this.audioService.isPlaying()) {
            // The repost is tied to the seek bar when one exists, otherwise to the time view
            // below.
            Radio168512.this.seekBar.postDelayed(Radio168512.this.progressUpdater, 1000L);
          }
          return;
        }

        Radio168512.isTimeDisplayEnabled();
        position_2 = Radio168512.this.audioService.getPosition();
        if(position_2 != -1) {
          Radio168512.this.setCurrentTimeText(Radio168512.formatPosition(position_2));
        } else {
          Radio168512.this.setCurrentTimeText("0:00");
        }

        if(Radio168512.this.audioService.isPlaying()) {
          Radio168512.this.currentTimeView.postDelayed(Radio168512.this.progressUpdater, 1000L);
        }
      }
    }
  };

  /**
   * Lower-cases "Radio" and appends "_event", giving "radio_event".
   */
  private static String getEventPrefix() {
    return "Radio".toLowerCase() + "_event";
  }

  /**
   * Fixed switches for this screen: no seek bar, time display and now-playing text on, audio cache
   * off, and repeat off by default.
   */
  private static boolean isSeekBarEnabled() {
    return false;
  }

  private static boolean isTimeDisplayEnabled() {
    return true;
  }

  private static boolean isNowPlayingTextEnabled() {
    return true;
  }

  private static boolean isAudioCacheEnabled() {
    return false;
  }

  private static Playlist.RepeatMode getDefaultRepeatMode() {
    return Playlist.RepeatMode.OFF;
  }

  private static String formatPosition(int position) {
    return TimeFormatter.format(position);
  }

  @Override
  protected boolean isParentReachable() {
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  public String[] getParentClassNamesArray() {
    // onCreate searches the same array to find activityIndex.
    return this.getResources().getStringArray(com.selberia.radioIndramayu.R.array.activity_000_classes);
  }

  /**
   * Overrides the hook without calling super, so no inherited leave-hint handling runs.
   */
  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  protected void setContentView() {
    setContentView(com.selberia.radioIndramayu.R.layout.audio_main);
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return this.getString(com.selberia.radioIndramayu.R.string.Radio168512_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Radio";
  }

  /**
   * Builds the share text from the title, a bracket of whichever of artist, album and year are
   * non-empty joined by ", ", and the URI for remote items, all formatted into
   * R.string.listening_to. Example: title "News", artist "Anna", year "2020" and no album give
   * "News (Anna, 2020)". Without a title only the URI is used; a null item, or an empty title and
   * URI, gives listening_to with an empty argument.
   */
  private String buildNowPlayingText(AudioItem item) {
    String nowPlaying = "";
    if(item != null) {
      String title_2 = item.title;
      if(title_2 != null && title_2.length() > 0) {
        String artistText = item.artist;
        String albumText = item.album;
        String yearText = item.year;
        boolean artistExists = artistText != null && artistText.length() > 0;
        boolean albumExists = albumText != null && albumText.length() > 0;
        boolean yearExists = yearText != null && yearText.length() > 0;
        if(artistExists || albumExists || yearExists) {
          title_2 += " (";
          if(artistExists) {
            title_2 += artistText;
            if(albumExists) {
              title_2 += ", " + albumText;
            }

            if(yearExists) {
              title_2 += ", " + yearText;
            }
          } else if(albumExists) {
            title_2 += albumText;
            if(yearExists) {
              title_2 += ", " + yearText;
            }
          } else if(yearExists) {
            title_2 += yearText;
          }

          title_2 += ")";
        }

        // Remote items carry their URI so the recipient can open the stream; a space separates it
        // from the title.
        if(item.isRemote()) {
          if(title_2.length() > 0) {
            title_2 += " ";
          }

          title_2 += item.uri;
        }

        nowPlaying = title_2;
      } else {
        String uriString_2 = item.uri;
        if(uriString_2 != null && uriString_2.length() > 0) {
          nowPlaying = item.uri;
        }
      }
    }

    return this.getString(com.selberia.radioIndramayu.R.string.listening_to, new Object[]{nowPlaying});
  }

  /**
   * Called from task callbacks that may not run on the UI thread, so the dialog work is posted to
   * handler. The task and item fields are cleared first because the fetch is over.
   */
  private void showTrackInfo(final AudioItem item, final ShoutcastInfo info_2) {
    this.trackInfoTask = null;
    this.trackInfoItem = null;
    if(this.handler != null) {
      this.handler.post(new Runnable() {
        @Override
        public final void run() {
          Radio168512.this.removeDialog(3);
          String shoutcastInfoString_2;
          // Null and the shared ShoutcastInfo.empty() instance both mean no stream data. That
          // leaves only the item title and an empty stream section, which onPrepareDialog hides.
          if(info_2 != null && info_2 != ShoutcastInfo.empty()) {
            String nl_2 = System.getProperty("line.separator");
            // Example: item title "City FM" and song title "Tune" give "City FM", two line
            // separators, then "Tune". An empty song title leaves the item title alone.
            Radio168512.this.trackInfoTitle = info_2.getSongTitle().length() > 0 ? item.title + nl_2 + nl_2 + info_2.getSongTitle() : item.title;
            // A non-zero streamStatus selects the online text. The following lines add current and
            // unique listeners, peak, maximum and bitrate, each on its own line.
            shoutcastInfoString_2 = Radio168512.this.getString(info_2.streamStatus != 0 ? com.selberia.radioIndramayu.R.string.metadata_status_online : com.selberia.radioIndramayu.R.string.metadata_status_offline) + nl_2 + Radio168512.this.getString(com.selberia.radioIndramayu.R.string.metadata_current_listeners, new Object[]{Integer.valueOf(info_2.currentListeners), Integer.valueOf(info_2.uniqueListeners)}) + nl_2 + Radio168512.this.getString(com.selberia.radioIndramayu.R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(info_2.peakListeners)}) + nl_2 + Radio168512.this.getString(com.selberia.radioIndramayu.R.string.metadata_max_listeners, new Object[]{Integer.valueOf(info_2.maxListeners)}) + nl_2 + Radio168512.this.getString(com.selberia.radioIndramayu.R.string.metadata_bitrate, new Object[]{Integer.valueOf(info_2.bitrate)});
          } else {
            Radio168512.this.trackInfoTitle = item.title;
            shoutcastInfoString_2 = "";
          }

          Radio168512.this.trackInfoShoutcast = shoutcastInfoString_2;
          // Stream items have no tag data, so artist, album and year are emptied and their
          // sections hidden.
          Radio168512.this.trackInfoArtist = "";
          Radio168512.this.trackInfoAlbum = "";
          Radio168512.this.trackInfoYear = "";
          Radio168512.this.trackInfoDescription = item.description;
          Radio168512.this.trackInfoScrollY = 0;
          Radio168512.this.showingTrackInfo = true;
          // removeDialog(3) above drops the progress dialog. showDialog(2) then reaches
          // onPrepareDialog, which reads the fields just set.
          Radio168512.this.showDialog(2);
          Radio168512.this.hasNewBadHtml(item.uri);
        }
      });
    }

  }

  /**
   * One listener serves both buttons and tells them apart by the which argument; the cancel
   * listener covers the back key and outside taps.
   */
  private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
    (new AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
  }

  private void updatePlayPauseButtons(boolean isPlaying) {
    // Pause shows only when the service is playing this activity's playlist. Exactly one of play
    // and pause is visible, and the other is GONE.
    boolean wasPlaying = isPlaying && this.isPlaylistActive();
    if(this.playButton == null) {
      this.playButton = (ImageButton)this.findViewById(com.selberia.radioIndramayu.R.id.play);
    }

    if(this.playButton != null) {
      if(wasPlaying) {
        this.playButton.setVisibility(View.GONE);
      } else {
        this.playButton.setVisibility(View.VISIBLE);
      }
    }

    if(this.pauseButton == null) {
      this.pauseButton = (ImageButton)this.findViewById(com.selberia.radioIndramayu.R.id.pause);
    }

    if(this.pauseButton != null) {
      if(wasPlaying) {
        this.pauseButton.setVisibility(View.VISIBLE);
      } else {
        this.pauseButton.setVisibility(View.GONE);
      }
    }

  }

  /**
   * True for a non-null string that differs from lastBadHtml; null always gives false.
   * onPrepareDialog uses it to decide whether to fetch live-stream info.
   */
  private boolean hasNewBadHtml(String html) {
    return html != null && !html.equals(this.lastBadHtml);
  }

  /**
   * False when the cache service isn't bound or the name is null or empty; otherwise checks for
   * the file under the service's cache directory.
   */
  private boolean cachedFileExists(String filename) {
    return this.audioCacheService != null && filename != null && filename.length() > 0 && new File(this.audioCacheService.getCacheDirectory(), filename).exists();
  }

  /**
   * Sets the mode on both the activity's playlist and the service's, which may be separate
   * objects, then persists it as "PLAYLIST_MODE"; commit writes synchronously. A null or empty
   * toastText shows nothing.
   */
  private void setPlaylistMode(Playlist.PlayMode mode, String toastText) {
    if(this.playlist != null) {
      this.playlist.playMode = mode;
    }

    Playlist svcPlaylist = null;
    if(this.audioService != null) {
      svcPlaylist = this.audioService.getPlaylist();
    }

    if(svcPlaylist != null) {
      svcPlaylist.playMode = mode;
    }

    SharedPreferences prefs = this.getPlayerPreferences();
    if(prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if(editor != null) {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }

    if(toastText != null && toastText.length() > 0) {
      this.showToast(toastText);
    }

  }

  /**
   * A preferences file looked up by name, unlike getPreferences in restoreListPosition, which is
   * private to this activity class.
   */
  private SharedPreferences getPlayerPreferences() {
    return this.getSharedPreferences("com.selberia.radioIndramayu.AudioActivity", MODE_PRIVATE);
  }

  /**
   * Same pattern as setPlaylistMode: the service applies the mode itself, the local playlist gets
   * the field, and "REPEAT_MODE" is persisted.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
    if(this.audioService != null) {
      this.audioService.setRepeatMode(mode);
    }

    if(this.playlist != null) {
      this.playlist.repeatMode = mode;
    }

    SharedPreferences prefs = this.getPlayerPreferences();
    if(prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if(editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }

    if(toastText != null && toastText.length() > 0) {
      this.showToast(toastText);
    }

  }

  private void showToast(String toastText) {
    if(toastText != null && toastText.length() > 0) {
      // A single Toast is reused, so a new message replaces the one on screen instead of queuing
      // behind it.
      if(this.toast == null) {
        this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }

      if(this.toast != null) {
        this.toast.setText(toastText);
        this.toast.show();
      }
    }

  }

  /**
   * Accepts only the RingtoneManager types for ringtone, notification and alarm; any other value
   * throws IllegalArgumentException.
   */
  private String getSoundTypeName(int soundType) {
    String soundTypeString = "";
    switch(soundType) {
      case RingtoneManager.TYPE_RINGTONE:
        soundTypeString = this.getString(com.selberia.radioIndramayu.R.string.ringtone);
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        soundTypeString = this.getString(com.selberia.radioIndramayu.R.string.notification_sound);
        break;
      case RingtoneManager.TYPE_ALARM:
        soundTypeString = this.getString(com.selberia.radioIndramayu.R.string.alarm_sound);
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + String.valueOf(soundType));
    }

    return soundTypeString;
  }

  /**
   * The view is looked up once and cached. onStop and playTrack clear the cache, which also tells
   * updateNowPlaying to rewrite the title.
   */
  private void setTrackTitle(String title) {
    this.statusText = title;
    if(this.trackTitleView == null) {
      this.trackTitleView = (TextView)this.findViewById(com.selberia.radioIndramayu.R.id.track_title);
    }

    if(this.trackTitleView != null) {
      this.trackTitleView.setText(title);
    }

  }

  /**
   * The first call creates the adapter with this activity as click and context-menu listener;
   * later calls swap its playlist. A pending auto-play then runs only if the service is stopped,
   * or paused on another playlist. Example: autoPlayTrackIndex 2 with the service paused on this
   * same playlist plays nothing, yet the index is still cleared.
   */
  private void updateRecyclerView() {
    if(this.recyclerView != null) {
      if(this.recyclerView.getAdapter() == null) {
        this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist));
      } else {
        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        if(adapter != null) {
          adapter.setPlaylist(this.playlist);
        }
      }

      this.restoreListPosition();
      if(this.playlist != null && this.audioService != null) {
        boolean playlistsMatched;
        if(this.autoPlayTrackIndex >= 0) {
          playlistsMatched = this.playlist.isSameAs(this.audioService.getPlaylist());
          // && binds tighter than ||, so this reads stopped OR (paused AND a different playlist);
          // a service that is playing is never interrupted here.
          if(this.audioService.isStopped() || this.audioService.isPaused() && !playlistsMatched) {
            this.playTrack(this.autoPlayTrackIndex);
          }

          this.autoPlayTrackIndex = -1;
        } else if(this.playFirstOnConnect) {
          playlistsMatched = this.playlist.isSameAs(this.audioService.getPlaylist());
          if(this.audioService.isStopped() || this.audioService.isPaused() && !playlistsMatched) {
            this.playTrack(0);
          }
        }

        // Cleared whenever playlist and service were both present, whether or not a track was
        // started.
        this.playFirstOnConnect = false;
      }
    }

  }

  /**
   * Order of preference: the activity's playlist, then the service, then SEQUENTIAL when neither
   * exists.
   */
  private Playlist.PlayMode getPlaylistMode() {
    Playlist.PlayMode playlistMode = null;
    if(playlistMode == null) {
      if(this.playlist != null) {
        playlistMode = this.playlist.playMode;
      } else if(this.audioService != null) {
        playlistMode = this.audioService.getPlayMode();
      } else {
        playlistMode = Playlist.PlayMode.SEQUENTIAL;
      }
    }

    return playlistMode;
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdLoader.loadContentAd(this, (LinearLayout)this.findViewById(com.selberia.radioIndramayu.R.id.contentAdLayout));
  }

  /**
   * Scrolls to the index that saveListPosition stored under "listIndex", or 0 when none was saved.
   */
  private void restoreListPosition() {
    SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
    if(prefs != null) {
      int listIndex = prefs.getInt("listIndex", 0);
      if(this.layoutManager != null) {
        this.layoutManager.scrollToPosition(listIndex);
      }
    }

  }

  /**
   * Stores the first fully visible row. -1, returned when no row is fully visible or the list is
   * empty, is stored as 0. The playlist's state name and current index are written alongside.
   */
  private void saveListPosition() {
    if(this.layoutManager != null) {
      int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
      if(position == -1) {
        position = 0;
      }

      SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
      if(prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if(editor != null) {
          editor.putInt("listIndex", position);
          if(this.playlist != null) {
            editor.putString("playerState", this.playlist.state.name());
            editor.putInt("currentTrack", this.playlist.getCurrentIndex());
          }

          editor.commit();
        }
      }
    }

  }

  /**
   * Removes the pending toggle and marks the blinker stopped so startBlinking can post again. The
   * time is forced visible so it isn't left hidden mid-blink.
   */
  private void stopBlinking() {
    if(this.blinker != null && this.currentTimeView != null) {
      Blinker timeBlinker = this.blinker;
      timeBlinker.handler.removeCallbacks(timeBlinker.runnable);
      timeBlinker.running = false;
      this.currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * True only when the service exists and its playlist isSameAs the activity's. Broadcast handling
   * and prev/next use it to tell whether the service is playing this screen's list.
   */
  private boolean isPlaylistActive() {
    return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
  }

  /**
   * Below API 23, WRITE_SETTINGS is granted at install, so only newer versions ask
   * Settings.System.canWrite.
   */
  private boolean canWriteSettings() {
    boolean canWrite = true;
    if(Build.VERSION.SDK_INT >= 23) {
      canWrite = Settings.System.canWrite(this);
    }

    return canWrite;
  }

  /**
   * Seek bar to 0 and time to "0:00"; used when playback stops.
   */
  private void resetProgress() {
    if(this.seekBar == null) {
      this.seekBar = (SeekBar)this.findViewById(com.selberia.radioIndramayu.R.id.seekbar);
    }

    if(this.seekBar != null) {
      this.seekBar.setProgress(0);
    }

    this.setCurrentTimeText("0:00");
  }

  private boolean hasTelephony() {
    TelephonyManager manager = (TelephonyManager)this.getSystemService("phone");
    // A missing TelephonyManager is treated as a phone. PHONE_TYPE_NONE is what devices without
    // a cellular radio report.
    return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  /**
   * Only fully mounted storage counts here, whereas CacheSyncTask also accepts read-only storage.
   */
  private static boolean isExternalStorageMounted() {
    return "mounted".equals(Environment.getExternalStorageState());
  }

  /**
   * Expanding the refresh action view shows its progress layout. Without a menu item yet, the
   * request is kept in startProgressWhenReady for onCreateOptionsMenu.
   */
  private void startRefreshAnimation() {
    boolean startLater = true;
    if(this.refreshMenuItem != null) {
      MenuItemCompat.expandActionView(this.refreshMenuItem);
      startLater = false;
    }

    this.startProgressWhenReady = startLater;
  }

  private void stopRefreshAnimation() {
    if(this.refreshMenuItem != null) {
      MenuItemCompat.collapseActionView(this.refreshMenuItem);
    }

    this.startProgressWhenReady = false;
  }

  /**
   * The running check keeps repeated calls from queuing several toggles.
   */
  private void startBlinking() {
    if(this.blinker != null) {
      Blinker timeBlinker = this.blinker;
      if(!timeBlinker.running) {
        timeBlinker.handler.postDelayed(timeBlinker.runnable, timeBlinker.delayMillis);
        timeBlinker.running = true;
      }
    }
  }

  /**
   * Does nothing unless the service plays this playlist. With a current track it shows the time
   * and, while playing, schedules progressUpdater after 1000 ms; without one it shows "0:00". The
   * play/pause buttons follow the service state.
   */
  private void updateNowPlaying() {
    if(this.audioService != null && this.isPlaylistActive()) {
      if(this.audioService.hasCurrentTrack()) {
        // The title is written only when the cached view was cleared, as playTrack and onStop do;
        // otherwise broadcasts keep it current.
        if(this.trackTitleView == null) {
          this.setTrackTitle(this.audioService.getNowPlayingText());
        }

        int pos = this.audioService.getPosition();
        if(pos != -1) {
          this.setCurrentTimeText(TimeFormatter.format(pos));
        } else {
          this.setCurrentTimeText("0:00");
        }

        if(this.audioService.isPlaying() && this.currentTimeView != null) {
          this.currentTimeView.postDelayed(this.progressUpdater, 1000L);
        }
      } else {
        this.setCurrentTimeText("0:00");
      }

      this.updatePlayPauseButtons(this.audioService.isPlaying());
    }

  }

  /**
   * The playlist travels through the manager's static setCurrentPlaylist rather than the intent;
   * only the action and file name go in extras.
   */
  private void savePlaylist() {
    Intent saveIntent = new Intent("com.selberia.radioIndramayu.Radio168512.PlaylistManager.action.SAVE", null, this, Radio168512_PlaylistManager.class);
    saveIntent.putExtra("com.selberia.radioIndramayu.PlaylistManager.extra.FILENAME", "Radio168512_playlist.json");
    Radio168512_PlaylistManager.setCurrentPlaylist(this.playlist);
    this.startService(saveIntent);
  }

  /**
   * Marks the track current, hands the playlist to the service and starts the service with a play
   * action carrying TRACK_INDEX. Starting by intent keeps the service running after the activity
   * unbinds. If not yet bound, binding is requested and onServiceConnected refreshes the display;
   * otherwise updateNowPlaying does so at once.
   */
  private void playTrack(int position) {
    if(this.playlist != null) {
      this.playlist.setCurrentIndex(position);
    }

    // The item comes from the adapter; nothing is played when there is no adapter, no item or no
    // service.
    PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
    AudioItem item = adapter != null ? (AudioItem)adapter.getItem(position) : null;
    if(item != null && this.audioService != null) {
      this.audioService.setPlaylist(this.playlist);
      this.audioService.playerType = 3;
      this.audioService.setCacheEnabled(false);
      Intent startIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
      startIntent.putExtra("com.selberia.radioIndramayu.extra.TRACK_INDEX", position);
      this.startService(startIntent);
      this.trackTitleView = null;
      if(!this.serviceBound) {
        this.bindRequested = true;
        this.bindService(startIntent, this.audioConnection, BIND_AUTO_CREATE);
      } else {
        this.updateNowPlaying();
      }
    }

  }

  private void setCurrentTimeText(String currentTimeText) {
    if(this.currentTimeView == null) {
      this.currentTimeView = (TextView)this.findViewById(com.selberia.radioIndramayu.R.id.time_current);
    }

    if(this.currentTimeView != null) {
      this.currentTimeView.setText(currentTimeText);
    }

  }

  /**
   * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
   */
  @Override
  public final void onItemClick(int position) {
    if(position < 0) {
      return;
    }

    this.playTrack(position);
    getEventPrefix();
    this.getActivityTitleForAnalytics();
  }

  /**
   * Asks the manager to read the saved JSON playlist; maxAgeMillis is passed through as
   * MAX_AGE_MILLISECS. Callers pass 86400000 (24 hours) or 0.
   */
  private void loadPlaylist(long maxAgeMillis) {
    Intent loadIntent = new Intent("com.selberia.radioIndramayu.Radio168512.PlaylistManager.action.LOAD", null, this, Radio168512_PlaylistManager.class);
    loadIntent.putExtra("com.selberia.radioIndramayu.PlaylistManager.extra.FILENAME", "Radio168512_playlist.json");
    loadIntent.putExtra("com.selberia.radioIndramayu.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    this.startService(loadIntent);
  }

  /**
   * Rebuilds the playlist from the asset path and the track resource arrays through the manager's
   * EXPAND action. SAVE_AFTER_EXPANDING has the result written to the JSON file. The refresh
   * animation runs until a PLAYLIST_EXPANDED broadcast or an ERROR_EXPANDING error stops it.
   */
  private void expandPlaylist() {
    Intent expandIntent = new Intent("com.selberia.radioIndramayu.Radio168512.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio168512_PlaylistManager.class);
    Playlist.Builder builder = new Playlist.Builder(this);
    builder.assetPath = "Radio168512/radio_playlist_0";
    builder.type = Playlist.Type.AUTOMATIC;
    builder.playMode = this.getPlaylistMode();
    builder.repeatMode = Playlist.RepeatMode.OFF;
    builder.activityClassName = this.getClass().getName();
    Radio168512_PlaylistManager.setCurrentPlaylist(builder.build());
    expandIntent.putExtra("com.selberia.radioIndramayu.PlaylistManager.extra.FILES_RES_ID", com.selberia.radioIndramayu.R.array.Radio168512_track_files);
    expandIntent.putExtra("com.selberia.radioIndramayu.PlaylistManager.extra.TITLES_RES_ID", com.selberia.radioIndramayu.R.array.Radio168512_track_titles);
    expandIntent.putExtra("com.selberia.radioIndramayu.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.selberia.radioIndramayu.R.array.Radio168512_track_descriptions);
    expandIntent.putExtra("com.selberia.radioIndramayu.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.selberia.radioIndramayu.R.array.Radio168512_track_types);
    expandIntent.putExtra("com.selberia.radioIndramayu.PlaylistManager.extra.FILENAME", "Radio168512_playlist.json");
    expandIntent.putExtra("com.selberia.radioIndramayu.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    this.startService(expandIntent);
    this.startRefreshAnimation();
  }

  // Hands the loaded playlist to the audio service, keeping the service's current track selected.
  private void syncServicePlaylist(Playlist newPlaylist) {
    if(this.audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = this.audioService.getPlaylist();
      if(servicePlaylist != null) {
        Playlist.init();
        Playlist oldPlaylist_2 = this.playlist;
        boolean matched_2 = true;
        // Identity first; otherwise ten fields are compared with ObjectUtils.equal, and any
        // difference counts as a mismatch. A null previous playlist is a mismatch too.
        if(oldPlaylist_2 != servicePlaylist) {
          if(oldPlaylist_2 != null) {
            if(!ObjectUtils.equal(servicePlaylist.title, oldPlaylist_2.title) || !ObjectUtils.equal(servicePlaylist.id, oldPlaylist_2.id)
                || !ObjectUtils.equal(servicePlaylist.source, oldPlaylist_2.source) || !ObjectUtils.equal(servicePlaylist.assetFolder, oldPlaylist_2.assetFolder)
                || !ObjectUtils.equal(servicePlaylist.playMode, oldPlaylist_2.playMode) || !ObjectUtils.equal(servicePlaylist.type, oldPlaylist_2.type)
                || !ObjectUtils.equal(servicePlaylist.repeatMode, oldPlaylist_2.repeatMode) || !ObjectUtils.equal(servicePlaylist.version, oldPlaylist_2.version)
                || !ObjectUtils.equal(servicePlaylist.items, oldPlaylist_2.items) || !ObjectUtils.equal(servicePlaylist.activityClassName, oldPlaylist_2.activityClassName)) {
              matched_2 = false;
            }
          } else {
            matched_2 = false;
          }
        }

        if(!matched_2) {
          if(!servicePlaylist.isSameAs(newPlaylist)) {
            return;
          }

          // The service's own index is kept when it still points at the service's current item.
          // Otherwise the item is searched in the new list by equals, then by URI ignoring case.
          // No match leaves -1, which isValidIndex rejects, so the new playlist's index stays as
          // it was.
          int trackIndex_2 = servicePlaylist.getCurrentIndex();
          if(trackIndex_2 == -1 || !AudioItem.same(servicePlaylist.getItem(trackIndex_2), this.audioService.getCurrentItem())) {
            AudioItem currentTrack_2 = this.audioService.getCurrentItem();
            trackIndex_2 = -1;
            if(currentTrack_2 != null) {
              if(newPlaylist.items != null) {
                int size = newPlaylist.items.size();
                for(int i = 0; i < size; i++) {
                  if(currentTrack_2.equals(newPlaylist.items.get(i))) {
                    trackIndex_2 = i;
                    break;
                  }
                }
              }

              if(trackIndex_2 == -1) {
                String currentTrackUrl_2 = currentTrack_2.uri;
                if(newPlaylist.items != null && currentTrackUrl_2 != null) {
                  int size = newPlaylist.items.size();
                  for(int i = 0; i < size; i++) {
                    if(currentTrackUrl_2.equalsIgnoreCase(newPlaylist.items.get(i).uri)) {
                      trackIndex_2 = i;
                      break;
                    }
                  }
                }
              }
            }
          }

          if(newPlaylist.isValidIndex(trackIndex_2)) {
            newPlaylist.setCurrentIndex(trackIndex_2);
          }
        }

        // The new playlist takes the service's playback state so the rows show the right status.
        newPlaylist.state = this.audioService.getState();
      }

      // Also reached when the service had no playlist; the new one is then handed over without any
      // index matching.
      this.audioService.setPlaylist(newPlaylist);
      this.audioService.playerType = 3;
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    boolean trackInfoPending;
    // onCreate inflates the controls, wires the buttons and list, and restores dialog and refresh
    // state. It then obtains the playlist: loaded by the manager when expandable, built
    // synchronously from assets otherwise, or awaited when the manager is already busy.
    super.onCreate(savedInstanceState);
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
    this.setToolbarTitle(com.selberia.radioIndramayu.R.string.Radio168512_activity_title);
    ViewStub stub = (ViewStub)this.findViewById(com.selberia.radioIndramayu.R.id.music_controls);
    // The music_controls stub becomes radio_controls; if inflation yields nothing, the stub is
    // hidden.
    if(stub != null) {
      stub.setLayoutResource(com.selberia.radioIndramayu.R.layout.radio_controls);
      // NO_ID lets the inflated root keep the id from its own layout.
      stub.setInflatedId(View.NO_ID);
      View inflatedView = stub.inflate();
      if(inflatedView == null) {
        stub.setVisibility(View.GONE);
      }
    }

    // Each button is found once and gets this activity as click listener; onClick tells them apart
    // by view id.
    if(this.playButton == null) {
      this.playButton = (ImageButton)this.findViewById(com.selberia.radioIndramayu.R.id.play);
    }

    if(this.playButton != null) {
      this.playButton.setOnClickListener(this);
    }

    if(this.pauseButton == null) {
      this.pauseButton = (ImageButton)this.findViewById(com.selberia.radioIndramayu.R.id.pause);
    }

    if(this.pauseButton != null) {
      this.pauseButton.setOnClickListener(this);
    }

    if(this.stopButton == null) {
      this.stopButton = (ImageButton)this.findViewById(com.selberia.radioIndramayu.R.id.stop);
    }

    if(this.stopButton != null) {
      this.stopButton.setOnClickListener(this);
    }

    this.recyclerView = (RecyclerView)this.findViewById(com.selberia.radioIndramayu.R.id.recycler);
    // setHasFixedSize tells RecyclerView that item changes don't alter its own size, which spares
    // full relayouts.
    this.recyclerView.setHasFixedSize(true);
    this.layoutManager = new LinearLayoutManager(this);
    this.recyclerView.setLayoutManager(this.layoutManager);
    // The class name is matched against each activity_000_classes entry prefixed with the package,
    // so an entry "Radio168512" yields "com.selberia.radioIndramayu.Radio168512". The index stays -1
    // when no entry matches, and ActivityTitles.getTitle receives it as it is.
    if(this.activityIndex == -1) {
      String[] classNames = this.getResources().getStringArray(com.selberia.radioIndramayu.R.array.activity_000_classes);
      String className = this.getClass().getName();
      String packageDot = this.getPackageName() + ".";
      int index = -1;

      for(int i = 0; i < classNames.length; ++i) {
        if(className.equals(packageDot + classNames[i])) {
          index = i;
          break;
        }
      }

      this.activityIndex = index;
    }

    if(savedInstanceState != null) {
      // trackInfoPending records whether track info was showing or still being fetched; it
      // selects the max age passed to loadPlaylist below.
      trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
      this.showingTrackInfo = trackInfoPending;
      this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
      this.trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
      // A saved in-progress item also counts as pending, so the playlist is reloaded with no age
      // allowance.
      if(this.trackInfoItem != null) {
        trackInfoPending = true;
      }

      this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      this.statusText = savedInstanceState.getString("StatusText");
      // Restoring the title at once avoids an empty header until the next broadcast.
      if(this.statusText != null) {
        this.setTrackTitle(this.statusText);
      }

      this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    } else {
      trackInfoPending = false;
    }

    Intent startIntent = this.getIntent();
    if(startIntent != null) {
      // -1 when the extra is absent, meaning no automatic start.
      this.autoPlayTrackIndex = startIntent.getIntExtra("AutoPlayTrack", -1);
      startIntent.getBooleanExtra("fromNotification", false);
    }

    this.playFirstOnConnect = false;
    // A manager already loading or expanding, as after rotation, broadcasts its result to the
    // receivers registered in onStart, so no second request is made.
    if(!Radio168512_PlaylistManager.isLoadingOrExpanding(this)) {
      this.playlistExpandable = Playlist.isExpandable(this);
      if(this.playlistExpandable) {
        this.needRefreshAction = true;
        // Normally the saved playlist may be up to one day old; with track info shown or pending,
        // 0 is passed.
        this.loadPlaylist(!this.showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
      } else {
        // A non-expandable playlist is built directly from the asset file, with repeat OFF and the
        // current play mode, and shown at once.
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.assetPath = "Radio168512/radio_playlist_0";
        Playlist.Builder loadedBuilder = builder.load(this);
        loadedBuilder.type = Playlist.Type.AUTOMATIC;
        loadedBuilder.playMode = this.getPlaylistMode();
        loadedBuilder.repeatMode = Playlist.RepeatMode.OFF;
        loadedBuilder.activityClassName = this.getClass().getName();
        this.playlist = loadedBuilder.build();
        this.updateRecyclerView();
      }
    } else {
      if(savedInstanceState == null) {
        // On a fresh start there is no saved bundle, so the flags are read from Playlist here;
        // after recreation the saved values stand.
        this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this);
      }

      // Resumes the refresh animation for an expansion that began before recreation.
      if(Radio168512_PlaylistManager.isExpanding(this)) {
        this.startRefreshAnimation();
      }
    }

    // The volume keys adjust media volume while this activity is in front.
    this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdLoader.loadContentAd(this, (LinearLayout)this.findViewById(com.selberia.radioIndramayu.R.id.contentAdLayout));
    Display display = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
    if(display != null) {
      this.rotation = display.getRotation();
    }

    // -1 means no swatch, so the toolbar theme's text colour tints the controls.
    this.applyToolbarColors(-1);
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    switch(id) {
      case 2:
        // Inflated without a parent because the dialog supplies the container through setView.
        this.trackInfoView = LayoutInflater.from(this).inflate(com.selberia.radioIndramayu.R.layout.audio_track_info, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(com.selberia.radioIndramayu.R.string.track_info_dialog_title);
        // OK and cancel both clear showingTrackInfo, so the dialog isn't shown again after
        // recreation.
        return builder.setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialog, int which) {
            Radio168512.this.showingTrackInfo = false;
          }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            Radio168512.this.showingTrackInfo = false;
          }
        }).create();
      case 3:
        // Indeterminate progress is shown while onPrepareDialog(3) runs the fetch.
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(this.getString(com.selberia.radioIndramayu.R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            // Cancelling the progress dialog also cancels the task and forgets the item, so a late
            // result can't open the info dialog.
            if(Radio168512.this.trackInfoTask != null) {
              Radio168512.this.trackInfoTask.cancel(true);
              Radio168512.this.trackInfoTask = null;
              Radio168512.this.trackInfoItem = null;
              Radio168512.this.removeDialog(3);
            }

          }
        });
        return progressDialog;
      default:
        return super.onCreateDialog(id);
    }
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    // Dialog 2 is filled from the trackInfo fields; dialog 3 launches the fetch each time it is
    // shown.
    if(id == 2) {
      if(!this.showingTrackInfo || this.trackInfoView == null) {
        return;
      }

      View headingView;
      View lineView;
      TextView textView = (TextView)this.trackInfoView.findViewById(com.selberia.radioIndramayu.R.id.title_text);
      if(textView != null) {
        // A null or empty title shows R.string.track_has_no_title instead.
        textView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(com.selberia.radioIndramayu.R.string.track_has_no_title));
      }

      // Artist section
      headingView = this.trackInfoView.findViewById(com.selberia.radioIndramayu.R.id.artist_heading);
      lineView = this.trackInfoView.findViewById(com.selberia.radioIndramayu.R.id.artist_line);
      textView = (TextView)this.trackInfoView.findViewById(com.selberia.radioIndramayu.R.id.artist_text);
      // Each section (heading, line and text) is shown only for non-empty text; otherwise it is
      // GONE and takes no space.
      if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
        if(headingView != null) {
          headingView.setVisibility(View.VISIBLE);
        }

        if(lineView != null) {
          lineView.setVisibility(View.VISIBLE);
        }

        if(textView != null) {
          textView.setText(this.trackInfoArtist);
          textView.setVisibility(View.VISIBLE);
        }
      } else {
        if(headingView != null) {
          headingView.setVisibility(View.GONE);
        }

        if(lineView != null) {
          lineView.setVisibility(View.GONE);
        }

        if(textView != null) {
          textView.setVisibility(View.GONE);
        }
      }

      // Album section
      headingView = this.trackInfoView.findViewById(com.selberia.radioIndramayu.R.id.album_heading);
      lineView = this.trackInfoView.findViewById(com.selberia.radioIndramayu.R.id.album_line);
      textView = (TextView)this.trackInfoView.findViewById(com.selberia.radioIndramayu.R.id.album_text);
      if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
        if(headingView != null) {
          headingView.setVisibility(View.VISIBLE);
        }

        if(lineView != null) {
          lineView.setVisibility(View.VISIBLE);
        }

        if(textView != null) {
          textView.setText(this.trackInfoAlbum);
          textView.setVisibility(View.VISIBLE);
        }
      } else {
        if(headingView != null) {
          headingView.setVisibility(View.GONE);
        }

        if(lineView != null) {
          lineView.setVisibility(View.GONE);
        }

        if(textView != null) {
          textView.setVisibility(View.GONE);
        }
      }

      // Year section
      headingView = this.trackInfoView.findViewById(com.selberia.radioIndramayu.R.id.year_heading);
      lineView = this.trackInfoView.findViewById(com.selberia.radioIndramayu.R.id.year_line);
      textView = (TextView)this.trackInfoView.findViewById(com.selberia.radioIndramayu.R.id.year_text);
      if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
        if(headingView != null) {
          headingView.setVisibility(View.VISIBLE);
        }

        if(lineView != null) {
          lineView.setVisibility(View.VISIBLE);
        }

        if(textView != null) {
          textView.setText(this.trackInfoYear);
          textView.setVisibility(View.VISIBLE);
        }
      } else {
        if(headingView != null) {
          headingView.setVisibility(View.GONE);
        }

        if(lineView != null) {
          lineView.setVisibility(View.GONE);
        }

        if(textView != null) {
          textView.setVisibility(View.GONE);
        }
      }

      // Shoutcast section
      headingView = this.trackInfoView.findViewById(com.selberia.radioIndramayu.R.id.shoutcast_heading);
      lineView = this.trackInfoView.findViewById(com.selberia.radioIndramayu.R.id.shoutcast_line);
      textView = (TextView)this.trackInfoView.findViewById(com.selberia.radioIndramayu.R.id.shoutcast_text);
      if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
        if(headingView != null) {
          headingView.setVisibility(View.VISIBLE);
        }

        if(lineView != null) {
          lineView.setVisibility(View.VISIBLE);
        }

        if(textView != null) {
          textView.setText(this.trackInfoShoutcast);
          textView.setVisibility(View.VISIBLE);
        }
      } else {
        if(headingView != null) {
          headingView.setVisibility(View.GONE);
        }

        if(lineView != null) {
          lineView.setVisibility(View.GONE);
        }

        if(textView != null) {
          textView.setVisibility(View.GONE);
        }
      }

      // Description section
      headingView = this.trackInfoView.findViewById(com.selberia.radioIndramayu.R.id.description_heading);
      lineView = this.trackInfoView.findViewById(com.selberia.radioIndramayu.R.id.description_line);
      textView = (TextView)this.trackInfoView.findViewById(com.selberia.radioIndramayu.R.id.description_text);
      if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
        if(headingView != null) {
          headingView.setVisibility(View.VISIBLE);
        }

        if(lineView != null) {
          lineView.setVisibility(View.VISIBLE);
        }

        if(textView != null) {
          textView.setText(this.trackInfoDescription);
          textView.setVisibility(View.VISIBLE);
          // The scroll is posted so it runs after layout; before the text is measured there is no
          // room to scroll into.
          final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(com.selberia.radioIndramayu.R.id.scrollview);
          if(scrollView != null) {
            scrollView.post(new Runnable() {
              @Override
              public final void run() {
                scrollView.scrollTo(0, Radio168512.this.trackInfoScrollY);
              }
            });
          }
        }
      } else {
        if(headingView != null) {
          headingView.setVisibility(View.GONE);
        }

        if(lineView != null) {
          lineView.setVisibility(View.GONE);
        }

        if(textView != null) {
          textView.setVisibility(View.GONE);
        }
      }
    } else if(id == 3) {
      // Captured in a final local so the callbacks keep the item after the field is cleared.
      final AudioItem trackInfoItem_1 = this.trackInfoItem;
      if(trackInfoItem_1 != null) {
        if(trackInfoItem_1.trackType.isLiveStream()) {
          // For live streams, a fresh URI starts the stream-info task; otherwise the dialog opens
          // at once with empty stream data.
          if(this.hasNewBadHtml(trackInfoItem_1.uri)) {
            this.trackInfoItem = trackInfoItem_1;
            ShoutcastInfoTask.Listener callback_1 = new ShoutcastInfoTask.Listener() {
              @Override
              public void onShoutcastInfo(ShoutcastInfo info) {
                Radio168512.this.showTrackInfo(trackInfoItem_1, info);
              }
            };
            ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(callback_1);
            this.trackInfoTask = shoutcastTask;
            shoutcastTask.execute(new String[]{trackInfoItem_1.uri});
          } else {
            this.showTrackInfo(trackInfoItem_1, ShoutcastInfo.empty());
          }
        } else {
          this.trackInfoItem = trackInfoItem_1;
          TrackInfoTask.Listener infoListener = new TrackInfoTask.Listener() {
            @Override
            public void onTrackInfo(final String title, final String album, final String artist, final String year) {
              // May run off the UI thread, so the dialog update is posted. An empty returned title
              // falls back to the item's title, and the stream section is blanked.
              Radio168512.this.trackInfoTask = null;
              Radio168512.this.trackInfoItem = null;
              if(Radio168512.this.handler != null) {
                Radio168512.this.handler.post(new Runnable() {
                  @Override
                  public final void run() {
                    Radio168512.this.removeDialog(3);
                    Radio168512.this.trackInfoTitle = title != null && title.length() > 0 ? title : trackInfoItem_1.title;
                    Radio168512.this.trackInfoAlbum = album;
                    Radio168512.this.trackInfoArtist = artist;
                    Radio168512.this.trackInfoYear = year;
                    Radio168512.this.trackInfoShoutcast = "";
                    Radio168512.this.trackInfoDescription = trackInfoItem_1.description;
                    Radio168512.this.trackInfoScrollY = 0;
                    Radio168512.this.showingTrackInfo = true;
                    Radio168512.this.showDialog(2);
                  }
                });
              }
            }
          };
          // Assets are opened as a file descriptor and read by AssetTrackInfoTask; other items are
          // read by URL.
          if(trackInfoItem_1.isAsset()) {
            AssetTrackInfoTask trackInfoTask_3 = new AssetTrackInfoTask(infoListener);
            this.trackInfoTask = trackInfoTask_3;

            try {
              String uri_2 = trackInfoItem_1.uri;
              String path_2 = this.playlist.assetFolder;
              // Relative asset URIs are joined to the playlist folder: folder "music" with uri
              // "a.mp3" opens "music/a.mp3".
              if(path_2 != null && !"".equals(path_2)) {
                uri_2 = path_2 + "/" + uri_2;
              }

              AssetFileDescriptor afd_2 = this.getAssets().openFd(uri_2);
              trackInfoTask_3.execute(new AssetFileDescriptor[]{afd_2});
            } catch (IOException ioe_0) {
              // If the asset can't be opened, the info dialog still opens with the item's title
              // and description only.
              ioe_0.printStackTrace();
              this.trackInfoTask = null;
              this.trackInfoItem = null;
              if(this.handler != null) {
                this.handler.post(new Runnable() {
                  @Override
                  public final void run() {
                    Radio168512.this.showTrackInfo(trackInfoItem_1, null);
                  }
                });
              }
            }
          } else {
            UrlTrackInfoTask task_2 = new UrlTrackInfoTask(infoListener);
            this.trackInfoTask = task_2;
            task_2.execute(new String[]{trackInfoItem_1.uri});
          }
        }
      } else if(this.handler != null) {
        this.handler.post(new Runnable() {
          @Override
          public final void run() {
            Radio168512.this.removeDialog(3);
          }
        });
      }
    }

  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = this.getMenuInflater();
    inflater.inflate(com.selberia.radioIndramayu.R.menu.radio_list_options_menu, menu);
    // When enabled, share is forced into the toolbar with its icon; otherwise it is removed.
    if(this.shareActionEnabled) {
      MenuItem shareItem = menu.findItem(com.selberia.radioIndramayu.R.id.share);
      if(shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if(shareItem != null) {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(com.selberia.radioIndramayu.R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(com.selberia.radioIndramayu.R.id.share);
    }

    // Refresh stays only when needRefreshAction is set, and a deferred animation request is
    // honoured here.
    if(this.needRefreshAction) {
      this.refreshMenuItem = menu.findItem(com.selberia.radioIndramayu.R.id.refresh);
      if(this.startProgressWhenReady) {
        this.startRefreshAnimation();
      }
    } else {
      this.refreshMenuItem = null;
      menu.removeItem(com.selberia.radioIndramayu.R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = true;
    switch(item.getItemId()) {
      case com.selberia.radioIndramayu.R.id.goto_current_track:
        Toast.makeText(this, com.selberia.radioIndramayu.R.string.no_current_track, Toast.LENGTH_LONG).show();
        break;
      case com.selberia.radioIndramayu.R.id.refresh:
        // The list position is saved first because the expanded playlist replaces the adapter
        // contents, and updateRecyclerView then restores the saved position.
        this.saveListPosition();
        this.expandPlaylist();
        getEventPrefix();
        this.getActivityTitleForAnalytics();
        break;
      case com.selberia.radioIndramayu.R.id.repeat_mode_all:
        if(this.playlist != null) {
          this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        } else {
          handled = false;
        }
        break;
      case com.selberia.radioIndramayu.R.id.repeat_mode_off:
        if(this.playlist != null) {
          this.setRepeatMode(Playlist.RepeatMode.OFF, null);
        } else {
          handled = false;
        }
        break;
      case com.selberia.radioIndramayu.R.id.repeat_mode_single:
        if(this.playlist != null) {
          this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        } else {
          handled = false;
        }
        break;
      case com.selberia.radioIndramayu.R.id.share:
        String itemDetail = "";
        // Share text prefers the service's now-playing text, skipping the no_track placeholder,
        // plus the URI for remote items. Next comes the activity playlist's current item, and last
        // the activity title.
        if(this.audioService != null && this.audioService.hasCurrentTrack()) {
          String title = this.audioService.getNowPlayingText();
          if(title != null && title.length() > 0 && !title.equals(getString(com.selberia.radioIndramayu.R.string.no_track))) {
            itemDetail = getString(com.selberia.radioIndramayu.R.string.listening_to, new Object[]{title});
          }

          AudioItem currentItem = this.audioService.getCurrentItem();
          if(currentItem != null && currentItem.isRemote()) {
            if(itemDetail.length() > 0) {
              itemDetail = itemDetail + " ";
            }

            itemDetail = itemDetail + currentItem.uri;
          }
        } else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
          itemDetail = this.buildNowPlayingText(this.playlist.getCurrentItem());
        }

        if(itemDetail.length() == 0) {
          itemDetail = getString(com.selberia.radioIndramayu.R.string.listening_to, ActivityTitles.getTitle(this, this.activityIndex));
        }

        Intent shareIntent = new Intent("android.intent.action.SEND");
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, itemDetail);
        startActivity(shareIntent);
        break;
      case com.selberia.radioIndramayu.R.id.shuffle_mode_off:
        this.setPlaylistMode(Playlist.PlayMode.SEQUENTIAL, null);
        handled = false;
        break;
      case com.selberia.radioIndramayu.R.id.shuffle_mode_on:
        this.setPlaylistMode(Playlist.PlayMode.SHUFFLE, null);
        handled = false;
        break;
      case com.selberia.radioIndramayu.R.id.stop:
        if(this.audioService != null) {
          this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
        }
        break;
      default:
        handled = false;
    }

    // Unhandled items fall through to the base class.
    return handled || super.onOptionsItemSelected(item);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    // Only expandable playlists are refreshed on restart. An EXPANDED status triggers a new
    // expansion, and SAVED a load that allows one-day-old data; other statuses do nothing.
    if(this.playlistExpandable) {
      AdLoader.onActivityRestart();
      PlaylistStatus playlistStatus = Radio168512_PlaylistManager.readStatus(this);
      if(playlistStatus == PlaylistStatus.EXPANDED) {
        this.expandPlaylist();
        return;
      }

      if(playlistStatus == PlaylistStatus.SAVED) {
        this.loadPlaylist(86400000L);
      }
    }

  }

  @Override
  public void onStart() {
    super.onStart();
    this.playerType = PodcastPreferences.getPlaybackType(this);
    // bindRequested is set before binding so onStop knows to unbind.
    if(!this.serviceBound && !this.bindRequested) {
      this.bindRequested = true;
      // BIND_AUTO_CREATE creates the service if needed. Binding alone doesn't
      // start it, so the service ends with its last unbind unless it was also started with
      // startService.
      Intent startIntent = new Intent("com.selberia.radioIndramayu.audio.action.START", null, this, AudioService.class);
      startIntent.putExtra("com.selberia.radioIndramayu.extra.PLAYER_TYPE", 3);
      this.bindService(startIntent, this.audioConnection, BIND_AUTO_CREATE);
    }

    // Each receiver is registered on the local broadcast manager only while its field is null, and
    // onStop unregisters it and nulls the field, so a repeated onStart can't register twice.
    if(this.audioServiceReceiver == null) {
      IntentFilter audioFilter = new IntentFilter("com.selberia.radioIndramayu.broadcast.STATE_CHANGED");
      audioFilter.addAction("com.selberia.radioIndramayu.broadcast.NOW_PLAYING_TEXT_CHANGED");
      audioFilter.addAction("com.selberia.radioIndramayu.broadcast.POSITION_CHANGED");
      audioFilter.addAction("com.selberia.radioIndramayu.broadcast.TRACK_CHANGED");
      audioFilter.addAction("com.selberia.radioIndramayu.broadcast.ERROR");
      audioFilter.addCategory("android.intent.category.DEFAULT");
      this.audioServiceReceiver = new Radio168512.AudioServiceReceiver();
      if(this.audioServiceReceiver != null) {
        this.broadcastManager.registerReceiver(this.audioServiceReceiver, audioFilter);
      }
    }

    if(this.setRingtoneReceiver == null) {
      IntentFilter ringtoneFilter = new IntentFilter("com.selberia.radioIndramayu.SetRingtoneService.RINGTONE_SET");
      ringtoneFilter.addAction("com.selberia.radioIndramayu.SetRingtoneService.ERROR");
      ringtoneFilter.addCategory("android.intent.category.DEFAULT");
      this.setRingtoneReceiver = new Radio168512.SetRingtoneReceiver();
      if(this.setRingtoneReceiver != null) {
        this.broadcastManager.registerReceiver(this.setRingtoneReceiver, ringtoneFilter);
      }
    }

    if(this.playlistManagerReceiver == null) {
      IntentFilter playlistManagerFilter = new IntentFilter("com.selberia.radioIndramayu.Radio168512.PlaylistManager.broadcast.PLAYLIST_LOADED");
      playlistManagerFilter.addAction("com.selberia.radioIndramayu.Radio168512.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      playlistManagerFilter.addAction("com.selberia.radioIndramayu.Radio168512.PlaylistManager.broadcast.PLAYLIST_SAVED");
      playlistManagerFilter.addAction("com.selberia.radioIndramayu.Radio168512.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      playlistManagerFilter.addAction("com.selberia.radioIndramayu.Radio168512.PlaylistManager.broadcast.ERROR");
      playlistManagerFilter.addCategory("android.intent.category.DEFAULT");
      this.playlistManagerReceiver = new Radio168512.PlaylistManagerReceiver();
      if(this.playlistManagerReceiver != null) {
        this.broadcastManager.registerReceiver(this.playlistManagerReceiver, playlistManagerFilter);
      }
    }

    // Refreshes the controls for whatever an already-bound service is doing; before the connection
    // this does nothing.
    this.updateNowPlaying();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    // The keys match those read in onCreate. The item is stored only while a fetch is running.
    super.onSaveInstanceState(outState);
    if(this.trackInfoItem != null) {
      outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
    }

    outState.putString("LastBad7Html", this.lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
    // The live scroll offset is read only while the dialog is showing; otherwise the last stored
    // value is kept.
    if(this.showingTrackInfo && this.trackInfoView != null) {
      View scrollView_2 = this.trackInfoView.findViewById(com.selberia.radioIndramayu.R.id.scrollview);
      if(scrollView_2 != null) {
        this.trackInfoScrollY = scrollView_2.getScrollY();
        outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
      }
    }

    outState.putString("TrackInfoTitle", this.trackInfoTitle);
    outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
    outState.putString("TrackInfoArtist", this.trackInfoArtist);
    outState.putString("TrackInfoYear", this.trackInfoYear);
    outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
    outState.putString("TrackInfoDescription", this.trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
    outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
    outState.putString("StatusText", this.statusText);
  }

  @Override
  public void onPause() {
    super.onPause();
    // Saving here lets the scroll position survive both leaving the screen and recreation.
    this.saveListPosition();
    this.configChanging = false;
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    // 50 is the request code of the write-settings screen opened in requestWriteSettingsAndSet. If
    // the permission was granted there, the stored sound request resumes and still checks storage
    // permission; if not, the request is dropped.
    if(requestCode == 50) {
      if(canWriteSettings()) {
        if(pendingRequestCode != -1 && pendingPosition != -1) {
          setTrackSoundWithPermission(pendingRequestCode, pendingPosition);
        }
      } else {
        pendingRequestCode = -1;
        pendingPosition = -1;
      }
    }

    super.onActivityResult(requestCode, resultCode, intent);

  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // Menu items carry the list row as item id and the action as group id, as built in
    // onCreateItemContextMenu.
    int position = item.getItemId();
    if(position == -1) {
      return super.onContextItemSelected(item);
    }

    Intent intent;
    switch(item.getGroupId()) {
      case 1:
        // Each sound action needs write-settings permission first. With it granted the action goes
        // straight on; otherwise the explanation dialog leads to the settings screen.
        if(this.ringtoneAllowed) {
          if(this.canWriteSettings()) {
            this.setTrackSoundWithPermission(1, position);
          } else {
            this.requestWriteSettingsAndSet(1, position);
          }
        }

        return true;
      case 2:
        if(this.notificationAllowed) {
          if(this.canWriteSettings()) {
            this.setTrackSoundWithPermission(2, position);
          } else {
            this.requestWriteSettingsAndSet(2, position);
          }
        }

        return true;
      case 3:
        if(this.alarmAllowed) {
          if(this.canWriteSettings()) {
            this.setTrackSoundWithPermission(3, position);
          } else {
            this.requestWriteSettingsAndSet(3, position);
          }
        }

        return true;
      case 4:
        if(this.shareAllowed) {
          Intent shareIntent = null;
          // Share text for the chosen row comes from buildNowPlayingText.
          if(this.playlist != null) {
            AudioItem shareItem = this.playlist.getItem(position);
            if(shareItem != null) {
              String itemDetail = this.buildNowPlayingText(shareItem);
              if(itemDetail.length() == 0) {
                itemDetail = this.getString(com.selberia.radioIndramayu.R.string.listening_to, ActivityTitles.getTitle(this, activityIndex));
              }

              shareIntent = new Intent("android.intent.action.SEND");
              shareIntent.setType("text/plain");
              shareIntent.putExtra("android.intent.extra.TEXT", itemDetail);
            } else {
              Toast.makeText(this, com.selberia.radioIndramayu.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(this, com.selberia.radioIndramayu.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }

          if(shareIntent != null) {
            this.startActivity(shareIntent);
          }
        }

        return true;
      case 6:
        if(this.playlist != null) {
          AudioItem infoItem = this.playlist.getItem(position);
          if(infoItem != null) {
            // The item is stored for onPrepareDialog(3), which starts the fetch when the progress
            // dialog is shown.
            this.trackInfoItem = infoItem;
            this.showDialog(3);
          }
        }

        return true;
      case 11:
        if(this.playlist == null) {
          return true;
        }

        AudioItem autoPlayItem = this.playlist.getItem(position);
        // Only downloadable, non-live items can be downloaded.
        if(autoPlayItem == null || !autoPlayItem.isDownloadable() || autoPlayItem.trackType.isLiveStream()) {
          return true;
        }

        // Distinct request codes from RequestCodes.next keep the two PendingIntents from matching
        // and replacing each other.
        int playRequestCode = RequestCodes.next();
        String title = autoPlayItem.title;
        Intent playIntent = new Intent("com.selberia.radioIndramayu.audio.action.PLAY", null, this, AudioService.class);
        playIntent.putExtra("com.selberia.radioIndramayu.extra.TRACK_INDEX", position);
        playIntent.putExtra("com.selberia.radioIndramayu.extra.PLAYER_TYPE", 3);
        if(this.playlist != null) {
          playIntent.putExtra("com.selberia.radioIndramayu.extra.PLAYLIST_ID", this.playlist.id);
        }

        playIntent.putExtra("com.selberia.radioIndramayu.extra.PLAYLIST_MANAGER_PREFIX", Radio168512_PlaylistManager.getActionPrefix());
        if(title != null && !title.isEmpty()) {
          playIntent.putExtra("com.selberia.radioIndramayu.extra.TITLE", title);
        }

        Intent playlistLoadIntent = Radio168512_PlaylistManager.createLoadIntent(this, "Radio168512_playlist.json");
        // The nested load intent lets the audio service reload this playlist from its JSON file
        // when the finished download starts playback.
        playIntent.putExtra("com.selberia.radioIndramayu.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), playlistLoadIntent, 0));
        PendingIntent playPendingIntent = PendingIntent.getService(this, playRequestCode, playIntent, 0);
        if(playPendingIntent != null) {
          // A bound cache service is called directly; otherwise the same download is requested by
          // intent, carrying the auto-play PendingIntent.
          if(this.audioCacheService != null) {
            this.audioCacheService.download(autoPlayItem.uri, false, true, playPendingIntent);
          } else {
            Intent downloadIntent = new Intent("com.selberia.radioIndramayu.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
            downloadIntent.putExtra("com.selberia.radioIndramayu.extra.FROM_URI", autoPlayItem.uri);
            downloadIntent.putExtra("com.selberia.radioIndramayu.extra.AUTOPLAY", true);
            downloadIntent.putExtra("com.selberia.radioIndramayu.extra.AUTOPLAY_INTENT", playPendingIntent);
            this.startService(downloadIntent);
          }

          getEventPrefix();
          this.getActivityTitleForAnalytics();
        } else {
          Toast.makeText(this, com.selberia.radioIndramayu.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
        }

        return true;
      case 12:
        if(this.playlist == null) {
          return true;
        }

        AudioItem downloadItem = this.playlist.getItem(position);
        if(downloadItem == null || !downloadItem.isDownloadable() || downloadItem.trackType.isLiveStream()) {
          return true;
        }

        // Same download without auto-play; downloadIfAbsent is used when the service is bound.
        if(this.audioCacheService != null) {
          this.audioCacheService.downloadIfAbsent(downloadItem.uri);
        } else {
          intent = new Intent("com.selberia.radioIndramayu.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
          intent.putExtra("com.selberia.radioIndramayu.extra.FROM_URI", downloadItem.uri);
          intent.putExtra("com.selberia.radioIndramayu.extra.AUTOPLAY", false);
          this.startService(intent);
        }

        return true;
      case 13:
        if(this.playlist == null) {
          return true;
        }

        if(this.audioCacheService == null) {
          return true;
        }

        AudioItem cancelItem = this.playlist.getItem(position);
        if(cancelItem == null) {
          return true;
        }

        AudioCacheService cacheService = this.audioCacheService;
        String downloadUri = cancelItem.uri;
        // Only queued or running downloads are cancelled, by a CANCEL intent to FileDownloader
        // carrying the URI, the current time and the active cache file name.
        if(cacheService.currentMap != null && downloadUri != null && downloadUri.length() > 0) {
          CacheItem.Status downloadStatus = cacheService.currentMap.getStatus(downloadUri);
          if(downloadStatus == CacheItem.Status.QUEUED || downloadStatus == CacheItem.Status.DOWNLOADING) {
            Intent cancelIntent = new Intent("com.selberia.radioIndramayu.FileDownloader.action.CANCEL", null, cacheService.getApplicationContext(), FileDownloader.class);
            cancelIntent.putExtra("com.selberia.radioIndramayu.extra.FROM_URI", downloadUri);
            cancelIntent.putExtra("com.selberia.radioIndramayu.extra.TIMESTAMP", System.currentTimeMillis());
            cancelIntent.putExtra("com.selberia.radioIndramayu.extra.AUDIO_CACHE_FILENAME", cacheService.currentFile);
            cacheService.startService(cancelIntent);
          }
        }

        return true;
      case 14:
      // Both groups play the chosen row.
      case 15:
        this.playTrack(position);
        getEventPrefix();
        this.getActivityTitleForAnalytics();
        return true;
      case 16:
        if(this.audioService != null && this.playlist != null) {
          // Pause and stop act only on the row that is current in the service's playlist; other
          // rows are ignored.
          if(!this.playlist.isSameAs(this.audioService.getPlaylist()) || !this.playlist.isCurrent(position)) {
            return true;
          }

          this.audioService.playerType = 3;
          this.audioService.setCacheEnabled(false);
          intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
          this.startService(intent);
        }

        return true;
      case 17:
        if(this.audioService != null && this.playlist != null) {
          if(!this.playlist.isSameAs(this.audioService.getPlaylist()) || !this.playlist.isCurrent(position)) {
            return true;
          }

          this.audioService.playerType = 3;
          this.audioService.setCacheEnabled(false);
          intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
          this.startService(intent);
        }

        return true;
      case 18:
        if(this.audioService != null && this.playlist != null) {
          boolean progressReset = false;
          // For the playing row, both the service position and the cached progress are reset; for
          // other rows only the cached progress, and only with a bound cache service. The adapter
          // is then refreshed so progress displays redraw.
          if(this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrent(position)) {
            this.audioService.playerType = 3;
            this.audioService.setCacheEnabled(false);
            this.audioService.resetPosition();
            if(this.audioCacheService != null) {
              this.audioCacheService.setItemProgress(this.playlist.getUri(position), 0);
            }
            progressReset = true;
          } else if(this.audioCacheService != null) {
            this.audioCacheService.setItemProgress(this.playlist.getUri(position), 0);
            progressReset = true;
          }

          if(progressReset) {
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if(adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }

        return true;
      case 19:
        if(this.playlist != null) {
          AudioItem deleteItem = this.playlist.getItem(position);
          if(deleteItem != null) {
            if(this.audioCacheService != null) {
              this.audioCacheService.deleteCached(deleteItem.uri);
            } else {
              intent = new Intent("com.selberia.radioIndramayu.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.selberia.radioIndramayu.extra.FROM_URI", deleteItem.uri);
              this.startService(intent);
            }
          }
        }

        return true;
      default:
        return super.onContextItemSelected(item);
    }
  }

  @Override
  public void onStop() {
    super.onStop();
    // An expandable playlist is saved unless the manager is already saving or expanding, since
    // that work writes the file anyway.
    if(this.playlistExpandable && !Radio168512_PlaylistManager.isSavingOrExpanding(this)) {
      this.savePlaylist();
    }

    if(this.cacheSyncTask != null) {
      this.cacheSyncTask.cancel(true);
      this.cacheSyncTask = null;
    }

    // Unbinding when only bindRequested is set covers a bind whose connection callback hasn't
    // arrived yet.
    if(this.serviceBound || this.bindRequested) {
      this.unbindService(this.audioConnection);
      this.serviceBound = false;
      this.bindRequested = false;
    }

    if(this.audioServiceReceiver != null) {
      this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
      this.audioServiceReceiver = null;
    }

    if(this.setRingtoneReceiver != null) {
      this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
      this.setRingtoneReceiver = null;
    }

    if(this.playlistManagerReceiver != null) {
      this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
      this.playlistManagerReceiver = null;
    }

    // The views are forgotten so they are looked up again after restart, and the refresh animation
    // stops along with the menu.
    this.trackTitleView = null;
    this.seekBar = null;
    this.stopRefreshAnimation();
  }

  @Override
  public void onDestroy() {
    // cancel(true) also interrupts the task's thread if it is running.
    if(this.trackInfoTask != null) {
      this.trackInfoTask.cancel(true);
      this.trackInfoTask = null;
    }

    this.trackInfoItem = null;
    this.audioService = null;

    super.onDestroy();
  }

  @Override
  public void onClick(View view) {
    if(view != null) {
      int id = view.getId();
      Intent intent;
      // Play hands the activity's playlist to the service and starts it at the playlist's current
      // index, or at 0 when there is no playlist.
      if(id == com.selberia.radioIndramayu.R.id.play) {
        if(this.audioService != null) {
          this.audioService.setPlaylist(this.playlist);
          this.audioService.playerType = 3;
          intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
          intent.putExtra("com.selberia.radioIndramayu.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
          intent.putExtra("com.selberia.radioIndramayu.extra.PLAYER_TYPE", 3);
          this.startService(intent);
          getEventPrefix();
          this.getActivityTitleForAnalytics();
        }
      } else if(id == com.selberia.radioIndramayu.R.id.pause) {
        if(this.audioService != null) {
          intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
          this.startService(intent);
        }
      } else if(id == com.selberia.radioIndramayu.R.id.stop) {
        if(this.audioService != null) {
          intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
          this.startService(intent);
        }
      } else if(id == com.selberia.radioIndramayu.R.id.prev) {
        // With the service on this playlist, prev and next are sent to it. Otherwise only the
        // local cursor moves and the list redraws, without any playback.
        if(this.isPlaylistActive()) {
          intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
          this.startService(intent);
        } else if(this.playlist != null) {
          this.playlist.previous();
          RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
          if(adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, com.selberia.radioIndramayu.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if(id == com.selberia.radioIndramayu.R.id.next) {
        if(this.isPlaylistActive()) {
          intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
          this.startService(intent);
        } else if(this.playlist != null) {
          this.playlist.next(Playlist.Trigger.MANUAL);
          RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
          if(adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, com.selberia.radioIndramayu.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if(id == com.selberia.radioIndramayu.R.id.indicator_shuffle) {
        // Toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
        if(this.getPlaylistMode() == Playlist.PlayMode.SEQUENTIAL) {
          this.setPlaylistMode(Playlist.PlayMode.SHUFFLE, this.getString(com.selberia.radioIndramayu.R.string.audio_shuffle_is_on));
        } else {
          this.setPlaylistMode(Playlist.PlayMode.SEQUENTIAL, this.getString(com.selberia.radioIndramayu.R.string.audio_shuffle_is_off));
        }
      } else if(id == com.selberia.radioIndramayu.R.id.indicator_repeat) {
        Playlist.RepeatMode repeatMode_2 = Playlist.RepeatMode.OFF;
        switch(repeatMode_2) {
          case OFF:
            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(com.selberia.radioIndramayu.R.string.repeating_current_song));
            break;
          case ONE_TRACK:
            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(com.selberia.radioIndramayu.R.string.repeating_all_songs));
            break;
          case ALL_TRACKS:
            this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(com.selberia.radioIndramayu.R.string.repeat_is_off));
            break;
          default:
            break;
        }
      }
    }

  }

  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int position) {
    // Only valid rows get a menu. The group ids (6 info, 1 ringtone, 2 notification, 3 alarm, 4
    // share) and the row as item id are what onContextItemSelected decodes.
    if(this.playlist != null && this.playlist.isValidIndex(position)) {
      AudioItem item_1 = this.playlist.getItem(position);
      if(item_1 != null) {
        menu.setHeaderTitle(item_1.title);
        menu.add(6, position, 0, com.selberia.radioIndramayu.R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(com.selberia.radioIndramayu.R.string.audio_context_menu_title);
      }

      // Ringtone is offered only on devices with telephony.
      if(this.ringtoneAllowed && this.hasTelephony()) {
        menu.add(1, position, 0, com.selberia.radioIndramayu.R.string.audio_context_menu_ringtone);
      }

      if(this.notificationAllowed) {
        menu.add(2, position, 0, com.selberia.radioIndramayu.R.string.audio_context_menu_notification_sound);
      }

      if(this.alarmAllowed) {
        menu.add(3, position, 0, com.selberia.radioIndramayu.R.string.audio_context_menu_alarm_sound);
      }

      if(this.shareAllowed) {
        menu.add(4, position, 0, com.selberia.radioIndramayu.R.string.audio_context_menu_share);
      }
    }

  }

  /**
   * Stores the request, then needs WRITE_EXTERNAL_STORAGE. If it is missing, the code explains
   * first when the system advises a rationale, else asks directly with the sound code as request
   * code. When the permission is held, 1, 2 and 3 map to the RingtoneManager types and the pending
   * state is cleared.
   */
  private void setTrackSoundWithPermission(int requestCode, int position) {
    this.pendingRequestCode = requestCode;
    this.pendingPosition = position;
    if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
      if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
        this.showPermissionDialog(this.getString(com.selberia.radioIndramayu.R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialog, int which) {
            switch(which) {
              case DialogInterface.BUTTON_POSITIVE:
                // The sound request code (1 to 3) doubles as the permission request code,
                // which onRequestPermissionsResult maps back to a sound type.
                ActivityCompat.requestPermissions(Radio168512.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio168512.this.pendingRequestCode);
                break;
              case DialogInterface.BUTTON_NEGATIVE:
                Radio168512.this.pendingRequestCode = -1;
                Radio168512.this.pendingPosition = -1;
                break;
              default:
                Radio168512.this.pendingRequestCode = -1;
                Radio168512.this.pendingPosition = -1;
            }

          }
        }, new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            Radio168512.this.pendingRequestCode = -1;
            Radio168512.this.pendingPosition = -1;
          }
        });
      } else {
        ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
      }
    } else {
      switch(requestCode) {
        case 1:
          this.setTrackAsSystemSound(position, RingtoneManager.TYPE_RINGTONE);
          break;
        case 2:
          this.setTrackAsSystemSound(position, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case 3:
          // Request code 3 (alarm) maps to TYPE_ALARM, the value getSoundTypeName expects.
          this.setTrackAsSystemSound(position, RingtoneManager.TYPE_ALARM);
          break;
        default:
          break;
      }

      this.pendingRequestCode = -1;
      this.pendingPosition = -1;
    }
  }

  /**
   * Stores the request and explains why the permission is needed. OK opens the system
   * write-settings page, whose result comes back to onActivityResult with code 50.
   */
  private void requestWriteSettingsAndSet(int requestCode, int position) {
    this.pendingRequestCode = requestCode;
    this.pendingPosition = position;
    this.showPermissionDialog(this.getString(com.selberia.radioIndramayu.R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
      @Override
      public final void onClick(DialogInterface dialog, int which) {
        switch(which) {
          case DialogInterface.BUTTON_POSITIVE:
            Intent settingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
            // The package: URI selects this app on the settings page.
            settingsIntent.setData(Uri.parse("package:com.selberia.radioIndramayu"));
            Radio168512.this.startActivityForResult(settingsIntent, 50);
            break;
          case DialogInterface.BUTTON_NEGATIVE:
            Radio168512.this.pendingRequestCode = -1;
            Radio168512.this.pendingPosition = -1;
            break;
          default:
            Radio168512.this.pendingRequestCode = -1;
            Radio168512.this.pendingPosition = -1;
        }

      }
    }, new DialogInterface.OnCancelListener() {
      @Override
      public final void onCancel(DialogInterface dialog) {
        Radio168512.this.pendingRequestCode = -1;
        Radio168512.this.pendingPosition = -1;
      }
    });

  }

  /**
   * Codes 1 to 3 come from setTrackSoundWithPermission, and pendingPosition supplies the row. The
   * pending state is cleared whatever the result.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch(requestCode) {
      case 1:
        // An empty grantResults array, as after an interrupted request, counts as denied.
        if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          this.setTrackAsSystemSound(this.pendingPosition, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case 2:
        if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          this.setTrackAsSystemSound(this.pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case 3:
        if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          this.setTrackAsSystemSound(this.pendingPosition, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    this.pendingRequestCode = -1;
    this.pendingPosition = -1;
  }

  /**
   * Checks run in order: storage mounted, playlist present, valid row, not a live stream,
   * telephony for ringtones. Each failure shows a toast, several naming the sound type. On
   * success, SetRingtoneService is started with the item, asset folder and type.
   */
  private void setTrackAsSystemSound(int position, int type) {
    if(isExternalStorageMounted() == false) {
      Toast.makeText(this, this.getString(com.selberia.radioIndramayu.R.string.unable_to_set_no_external_storage, new Object[]{this.getSoundTypeName(type)}), Toast.LENGTH_LONG).show();
      return;
    }

    if(this.playlist != null) {
      AudioItem item = null;
      if(this.playlist.isValidIndex(position)) {
        item = this.playlist.getItem(position);
      }

      if(item != null) {
        if(item.trackType.isLiveStream()) {
          Toast.makeText(this, this.getString(com.selberia.radioIndramayu.R.string.unable_to_set_live_stream, new Object[]{this.getSoundTypeName(type)}), Toast.LENGTH_LONG).show();
          return;
        }

        // Ringtones need telephony; notification and alarm sounds don't.
        if(hasTelephony() == false && type == RingtoneManager.TYPE_RINGTONE) {
          Toast.makeText(this, com.selberia.radioIndramayu.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.selberia.radioIndramayu.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.selberia.radioIndramayu.SetRingtoneService.AUDIO_FOLDER", this.playlist.assetFolder);
        intent.putExtra("com.selberia.radioIndramayu.SetRingtoneService.RINGTONE_TYPE", type);
        this.startService(intent);
      } else {
        Toast.makeText(this, com.selberia.radioIndramayu.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this, com.selberia.radioIndramayu.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }

  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Flags the configuration change; onPause clears it again.
    this.configChanging = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  protected void onToolbarSwatchReady(int selectedSwatch, int selectedSwatchRecommended) {
    // -1 means no swatch: the header keeps its colour, but the recommended colour is still applied
    // below.
    if(selectedSwatch != -1) {
      this.toolbarColor = selectedSwatch;
      LinearLayout audioHeader = (LinearLayout)this.findViewById(com.selberia.radioIndramayu.R.id.music_controls);
      if(audioHeader != null) {
        audioHeader.setBackgroundColor(this.toolbarColor);
      }
    }

    this.applyToolbarColors(selectedSwatchRecommended);
  }

  /**
   * -1 selects the toolbar theme's text colour, and primaryColor keeps its old value if the theme
   * isn't found; any other value is used directly. SRC_IN tints keep each icon's shape but replace
   * its colour.
   */
  private void applyToolbarColors(int swatchColor) {
    if(swatchColor == -1) {
      int recTheme = ThemeUtils.getThemeResId(this, com.selberia.radioIndramayu.R.attr.toolbar_theme);
      if(recTheme != 0) {
        this.primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, recTheme));
      }
    } else {
      this.primaryColor = swatchColor;
    }

    this.secondaryColor = this.primaryColor;
    // secondaryColor starts equal to primaryColor and is then derived from the theme and the
    // primary colour.
    int themeIdView = ThemeUtils.getThemeResId(this, com.selberia.radioIndramayu.R.attr.toolbar_theme);
    if(themeIdView != 0) {
      this.secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeIdView), this.primaryColor);
    }

    ImageView play = (ImageView)this.findViewById(com.selberia.radioIndramayu.R.id.play);
    if(play != null) {
      play.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView pause = (ImageView)this.findViewById(com.selberia.radioIndramayu.R.id.pause);
    if(pause != null) {
      pause.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
    }

    TextView trackTitle = (TextView)this.findViewById(com.selberia.radioIndramayu.R.id.track_title);
    if(trackTitle != null) {
      trackTitle.setTextColor(this.primaryColor);
    }

    TextView currentTime = (TextView)this.findViewById(com.selberia.radioIndramayu.R.id.time_current);
    if(currentTime != null) {
      currentTime.setTextColor(this.primaryColor);
    }

    ImageView stop = (ImageView)this.findViewById(com.selberia.radioIndramayu.R.id.stop);
    if(stop != null) {
      stop.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if(!"com.selberia.radioIndramayu.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.selberia.radioIndramayu.SetRingtoneService.ERROR".equals(action);
      }

    }
  }

  /**
   * Applies playlist manager results. A loaded or expanded playlist replaces the activity's, a
   * missing file triggers expansion, and an expansion error stops the refresh animation.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      boolean updateService = true;
      Playlist.RepeatMode repeatMode_2;
      Playlist.PlayMode playlistMode_2;
      Playlist tempPlaylist_2;
      if("com.selberia.radioIndramayu.Radio168512.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Decided before this.playlist is replaced, so the service is compared with the previous
        // playlist. The service is updated only if it exists and has no playlist or the same one;
        // && binds tighter than ||.
        if(Radio168512.this.audioService == null || Radio168512.this.audioService.getPlaylist() != null && !Radio168512.this.audioService.getPlaylist().isSameAs(Radio168512.this.playlist)) {
          updateService = false;
        }

        repeatMode_2 = Radio168512.getDefaultRepeatMode();
        playlistMode_2 = Radio168512.this.getPlaylistMode();
        // The manager passes its result through a static holder; a null there leaves the current
        // playlist in place.
        tempPlaylist_2 = Radio168512_PlaylistManager.getCurrentPlaylist();
        if(tempPlaylist_2 != null) {
          Radio168512.this.playlist = tempPlaylist_2;
          // Repeat is forced to the default OFF, while the play mode carries over from the
          // previous playlist.
          Radio168512.this.playlist.repeatMode = repeatMode_2;
          Radio168512.this.playlist.playMode = playlistMode_2;
          Radio168512.this.syncServicePlaylist(Radio168512.this.playlist);
          Radio168512.this.updateRecyclerView();
          // The loaded playlist is written back through savePlaylist.
          Radio168512.this.savePlaylist();
          if(updateService) {
            Radio168512.this.audioService.setPlaylist(Radio168512.this.playlist);
            Radio168512.this.audioService.playerType = 3;
          }

          Radio168512.isSeekBarEnabled();
          Radio168512.isTimeDisplayEnabled();
          Radio168512.this.updateNowPlaying();
          if(Radio168512.this.audioService != null && Radio168512.this.isPlaylistActive() && Radio168512.this.audioService.getState() == AudioService.State.Paused) {
            Radio168512.this.startBlinking();
          }

          Radio168512.isAudioCacheEnabled();
        }
        return;
      }

      if("com.selberia.radioIndramayu.Radio168512.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // There was no saved file to load, so the playlist is rebuilt from assets.
        Radio168512.this.expandPlaylist();
        return;
      }

      if("com.selberia.radioIndramayu.Radio168512.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // Same check as for a loaded playlist. No savePlaylist follows here, because the expand
        // request already asked the manager to save.
        if(Radio168512.this.audioService == null || Radio168512.this.audioService.getPlaylist() != null && !Radio168512.this.audioService.getPlaylist().isSameAs(Radio168512.this.playlist)) {
          updateService = false;
        }

        repeatMode_2 = Radio168512.getDefaultRepeatMode();
        playlistMode_2 = Radio168512.this.getPlaylistMode();
        tempPlaylist_2 = Radio168512_PlaylistManager.getCurrentPlaylist();
        if(tempPlaylist_2 != null) {
          Radio168512.this.playlist = tempPlaylist_2;
          Radio168512.this.playlist.repeatMode = repeatMode_2;
          Radio168512.this.playlist.playMode = playlistMode_2;
          Radio168512.this.syncServicePlaylist(Radio168512.this.playlist);
          Radio168512.this.updateRecyclerView();
          if(updateService) {
            Radio168512.this.audioService.setPlaylist(Radio168512.this.playlist);
            Radio168512.this.audioService.playerType = 3;
          }

          Radio168512.isAudioCacheEnabled();
        }

        Radio168512.this.stopRefreshAnimation();
        return;
      }

      // PLAYLIST_SAVED needs no action. For ERROR, the STATUS extra names a PlaylistStatus, and
      // valueOf throws on a name that isn't one. Only ERROR_EXPANDING stops the animation.
      if(!"com.selberia.radioIndramayu.Radio168512.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.selberia.radioIndramayu.Radio168512.PlaylistManager.broadcast.ERROR".equals(action)) {
        String errorStatus_1 = intent.getStringExtra("com.selberia.radioIndramayu.PlaylistManager.extra.STATUS");
        if(errorStatus_1 != null) {
          PlaylistStatus status_2 = PlaylistStatus.valueOf(errorStatus_1);
          switch(status_2) {
            case ERROR_EXPANDING:
              Radio168512.this.stopRefreshAnimation();
              break;
            default:
              break;
          }
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      Radio168512.isAudioCacheEnabled();
    }
  }

  /**
   * Turns AudioService broadcasts into control updates, but only while the service plays this
   * activity's playlist.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if(!Radio168512.this.isPlaylistActive()) {
        return;
      }

      if("com.selberia.radioIndramayu.broadcast.STATE_CHANGED".equals(action)) {
        String stateValue_1 = intent.getStringExtra("com.selberia.radioIndramayu.extra.STATE");
        intent.getIntExtra("com.selberia.radioIndramayu.extra.PLAYER_TYPE", 0);
        // valueOf throws if the STATE extra isn't a State name.
        switch(AudioService.State.valueOf(stateValue_1)) {
          // Preparing shows the new title and the pause button, and zeroes progress ahead of
          // playback.
          case Preparing:
            if(Radio168512.this.audioService != null) {
              Radio168512.this.setTrackTitle(Radio168512.this.audioService.getNowPlayingText());
            }

            Radio168512.this.updatePlayPauseButtons(true);
            Radio168512.this.stopBlinking();
            if(Radio168512.this.seekBar != null) {
              Radio168512.this.seekBar.setProgress(0);
            }

            Radio168512.this.setCurrentTimeText("0:00");
            break;
          case Stopped:
            Radio168512.this.resetProgress();
            Radio168512.this.updatePlayPauseButtons(false);
            Radio168512.this.stopBlinking();
            // The title is blanked unless it already shows the no_track placeholder.
            if(Radio168512.this.statusText != null && !Radio168512.this.statusText.equals(Radio168512.this.getString(com.selberia.radioIndramayu.R.string.no_track))) {
              Radio168512.this.setTrackTitle("");
            }
            break;
          case Playing:
            Radio168512.isSeekBarEnabled();
            Radio168512.isTimeDisplayEnabled();
            // updateNowPlaying restarts progressUpdater, which stopped rescheduling itself when
            // playback halted.
            Radio168512.this.updateNowPlaying();
            Radio168512.this.updatePlayPauseButtons(true);
            Radio168512.this.stopBlinking();
            break;
          case Paused:
            Radio168512.this.updatePlayPauseButtons(false);
            // Paused keeps the position on screen and makes it blink.
            Radio168512.this.startBlinking();
            break;
          default:
            break;
        }

        // The list redraws after any state change so the row indicators follow.
        RecyclerView.Adapter adapter = Radio168512.this.recyclerView.getAdapter();
        if(adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      }

      if("com.selberia.radioIndramayu.broadcast.POSITION_CHANGED".equals(action)) {
        if(Radio168512.this.seekBar != null) {
          // The position comes in the SEEK_POSITION extra, or 0 when it is absent.
          int seekPosition_2 = intent.getIntExtra("com.selberia.radioIndramayu.extra.SEEK_POSITION", 0);
          Radio168512.this.seekBar.setProgress(seekPosition_2);
          Radio168512.this.setCurrentTimeText(Radio168512.formatPosition(seekPosition_2));
          return;
        }

        Radio168512.isTimeDisplayEnabled();
        int seekPosition_2 = intent.getIntExtra("com.selberia.radioIndramayu.extra.SEEK_POSITION", 0);
        Radio168512.this.setCurrentTimeText(Radio168512.formatPosition(seekPosition_2));
        return;
      }

      if("com.selberia.radioIndramayu.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        Radio168512.isNowPlayingTextEnabled();
        String nowPlayingText_1 = intent.getStringExtra("com.selberia.radioIndramayu.extra.NOW_PLAYING_TEXT");
        // An empty text becomes the no_track placeholder. A non-empty text arriving while stopped
        // is blanked, unless the title already shows the placeholder.
        if(nowPlayingText_1 != null && nowPlayingText_1.length() != 0) {
          if(Radio168512.this.audioService != null && Radio168512.this.audioService.getState() == AudioService.State.Stopped && Radio168512.this.statusText != null && !Radio168512.this.statusText.equals(Radio168512.this.getString(com.selberia.radioIndramayu.R.string.no_track))) {
            nowPlayingText_1 = "";
          }
        } else {
          nowPlayingText_1 = Radio168512.this.getString(com.selberia.radioIndramayu.R.string.no_track);
        }

        Radio168512.this.setTrackTitle(nowPlayingText_1);
        return;
      }

      // TRACK_CHANGED needs no action; ERROR shows its message in the title area.
      if(!"com.selberia.radioIndramayu.broadcast.TRACK_CHANGED".equals(action) && "com.selberia.radioIndramayu.broadcast.ERROR".equals(action)) {
        String errorMessage_1 = intent.getStringExtra("com.selberia.radioIndramayu.extra.ERROR_MESSAGE");
        if(errorMessage_1 != null) {
          Radio168512.this.setTrackTitle(errorMessage_1);
        }
      }
    }
  }

  /**
   * Background pass over the activity's playlist that reconciles each tracked item's cache record
   * with the file on storage and with what the service is playing. The activity field must be set
   * before execute. The loop stops early on cancellation, and the result is true when records
   * changed.
   */
  final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
    Radio168512 activity;

    @Override
    protected final Boolean doInBackground(Void... params) {
      Playlist currentPlaylist = activity.playlist;
      boolean changed_2 = false;
      if(currentPlaylist != null && activity.audioCacheService != null) {
        String state_2 = Environment.getExternalStorageState();
        // Read-only storage still allows reading cached files, so it counts as available.
        boolean externalStorageAvailable_2 = "mounted".equals(state_2) || "mounted_ro".equals(state_2);
        boolean networkAvailable_2 = NetworkCheck.isAvailable();
        if(activity.audioService != null) {
          boolean playlistsMatch_1 = activity.playlist.isSameAs(activity.audioService.getPlaylist());
          AudioItem playingTrack_2;
          // With the service on another playlist the empty item is used, so no row counts as the
          // current track.
          if(playlistsMatch_1) {
            playingTrack_2 = activity.audioService.getCurrentItem();
          } else {
            playingTrack_2 = AudioItem.empty();
          }

          int count_1 = activity.playlist.size();
          for(int index = 0; index < count_1 && !this.isCancelled(); ++index) {
            AudioItem track = activity.playlist.getItem(index);
            if(track != null) {
              String url_2 = track.uri;
              boolean sameTrack_2;
              if(playingTrack_2 != null && track.uri != null && playingTrack_2.uri != null) {
                // URIs are normalized and compared ignoring case.
                sameTrack_2 = AudioItem.normalizeUri(track.uri).equalsIgnoreCase(AudioItem.normalizeUri(playingTrack_2.uri));
              } else {
                sameTrack_2 = false;
              }

              if(activity.audioCacheService.isTracked(url_2)) {
                CacheItem item_2 = activity.audioCacheService.getItem(url_2);
                // A downloaded flag with no file behind it is cleared. A DOWNLOADED status without
                // the flag gets the flag when the file exists, and otherwise falls back to NONE.
                if(item_2.downloaded) {
                  if(!(externalStorageAvailable_2 && activity.cachedFileExists(item_2.filename))) {
                    activity.audioCacheService.setItemFlag(url_2, false);
                    changed_2 = true;
                  }
                } else if(item_2.status == CacheItem.Status.DOWNLOADED) {
                  if(externalStorageAvailable_2 && activity.cachedFileExists(item_2.filename)) {
                    activity.audioCacheService.setItemFlag(url_2, true);
                  } else {
                    activity.audioCacheService.setItemStatus(url_2, CacheItem.Status.NONE);
                  }

                  changed_2 = true;
                }

                CacheItem.Status status_1 = item_2.status;
                // Queued downloads resume when the network is up, for downloadable non-live tracks
                // only.
                if(networkAvailable_2 && status_1 == CacheItem.Status.QUEUED) {
                  if(track.isDownloadable() && !track.trackType.isLiveStream()) {
                    activity.audioCacheService.downloadIfAbsent(track.uri);
                  }
                } else if((status_1 == CacheItem.Status.PLAYING || status_1 == CacheItem.Status.STREAMING) && (!playlistsMatch_1 || !sameTrack_2)) {
                  activity.audioCacheService.setItemStatus(url_2, CacheItem.Status.STOPPED);
                  changed_2 = true;
                }
              }

              // The current track's status follows the service: STREAMING or PLAYING while
              // playing, PAUSED when paused; any other service state leaves the record alone.
              if(playlistsMatch_1 && sameTrack_2) {
                CacheItem.Status status_1;
                if(activity.audioService.isPlaying()) {
                  if(activity.audioService.isStreaming()) {
                    status_1 = CacheItem.Status.STREAMING;
                  } else {
                    status_1 = CacheItem.Status.PLAYING;
                  }
                } else {
                  if(!activity.audioService.isPaused()) {
                    continue;
                  }

                  status_1 = CacheItem.Status.PAUSED;
                }

                activity.audioCacheService.setItemStatus(url_2, status_1);
                changed_2 = true;
              }
            }
          }
        } else {
          // Without the service, only file consistency is checked.
          int count_1 = activity.playlist.size();
          for(int index = 0; index < count_1 && !this.isCancelled(); ++index) {
            AudioItem track = activity.playlist.getItem(index);
            if(track != null) {
              String url_2 = track.uri;
              if(activity.audioCacheService.isTracked(url_2)) {
                CacheItem item_2 = activity.audioCacheService.getItem(url_2);
                if(item_2.downloaded) {
                  if(externalStorageAvailable_2 && activity.cachedFileExists(item_2.filename)) {
                    continue;
                  }

                  activity.audioCacheService.setItemFlag(url_2, false);
                } else {
                  if(item_2.status != CacheItem.Status.DOWNLOADED) {
                    continue;
                  }

                  if(externalStorageAvailable_2 && activity.cachedFileExists(item_2.filename)) {
                    activity.audioCacheService.setItemFlag(url_2, true);
                  } else {
                    activity.audioCacheService.setItemStatus(url_2, CacheItem.Status.NONE);
                  }
                }

                changed_2 = true;
              }
            }
          }
        }
      }

      return changed_2;
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Boolean response) {
      // The list is redrawn only when records changed and the task wasn't cancelled.
      if(!this.isCancelled() && response && activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if(adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }

    }
  }
}
