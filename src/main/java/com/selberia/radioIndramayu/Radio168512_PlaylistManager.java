/*
 * An IntentService that loads, expands and saves playlists on its worker thread, reporting each
 * outcome through local broadcasts and recording a status in shared preferences that other
 * components query through the static helpers. onHandleIntent dispatches on the action: load reads
 * a file through PlaylistLoader and checks its age, expand builds a fuller playlist from resource
 * string arrays through PlaylistExpander starting from the current playlist, and save writes the
 * current playlist. The static currentPlaylist links requests, since a successful load or expand
 * replaces it and expand and save read it. Cancel requests are handled in onStartCommand on the
 * main thread, which flips volatile fields that the worker checks.
 */
package com.selberia.radioIndramayu;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.selberia.radioIndramayu.Playlist.PlaylistExpander;
import com.selberia.radioIndramayu.Playlist.PlaylistExpander.ExpanderState;
import com.selberia.radioIndramayu.Playlist.PlaylistLoader;
import com.selberia.radioIndramayu.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio168512_PlaylistManager extends IntentService {
	/**
	 * Intent extra keys; filename, playlist id and status travel on the outgoing broadcasts, the
	 * rest arrive on requests.
	 */
	private static final String EXTRA_FILENAME = "com.selberia.radioIndramayu.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.selberia.radioIndramayu.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.selberia.radioIndramayu.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.selberia.radioIndramayu.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.selberia.radioIndramayu.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.selberia.radioIndramayu.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.selberia.radioIndramayu.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.selberia.radioIndramayu.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.selberia.radioIndramayu.PlaylistManager.extra.STATUS";
	
	/**
	 * Action and broadcast names share the prefix returned by getActionPrefix, so a receiver can
	 * match on that prefix.
	 */
	private static final String ACTION_LOAD = "com.selberia.radioIndramayu.Radio168512.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.selberia.radioIndramayu.Radio168512.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND = "com.selberia.radioIndramayu.Radio168512.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = "com.selberia.radioIndramayu.Radio168512.PlaylistManager.action.CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED = "com.selberia.radioIndramayu.Radio168512.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.selberia.radioIndramayu.Radio168512.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.selberia.radioIndramayu.Radio168512.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.selberia.radioIndramayu.Radio168512.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = "com.selberia.radioIndramayu.Radio168512.PlaylistManager.broadcast.ERROR";
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Preferences file holding the last status under the key STATUS, so components without a
	 * service instance can read it through readStatus.
	 */
	private static final String SHARED_PREFERENCES = "com.selberia.radioIndramayu.Radio168512.PlaylistManager";
	private static final String STATUS = "STATUS";
	
	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms, used when a load intent carries no max-age extra.
	 */
	private static final int DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;

	/**
	 * Static so it outlives a single intent and a single service instance within the process;
	 * expand and save start from it.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Volatile because onStartCommand and onDestroy read these on the main thread while
	 * onHandleIntent writes them on the worker thread.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	private volatile boolean cancelled;
	
	/**
	 * In-memory copy of the status; setStatus keeps it and the stored preference in step.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Radio168512_PlaylistManager() {
		super("Radio168512_PlaylistManager");
	}
	
	/**
	 * Max age 0 is passed explicitly, and loadPlaylist treats 0 as no age limit, so this intent
	 * never yields STALE.
	 */
	static Intent createLoadIntent(Context context, final String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Radio168512_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Returns a playlist only when the load succeeds, is not cancelled and is young enough;
	 * otherwise returns null with the status saying why (NOT_FOUND, ERROR_LOADING or STALE),
	 * except on cancel where the status is left for the caller. Example: maxAge 86,400,000 and a
	 * file saved 90,000,000 ms ago gives STALE and null.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge) {
		this.loader = new PlaylistLoader();
		PlaylistLoader loader = this.loader;
		Playlist playlist = null;
		
		if (loader != null) {
			try {
				// The clock is read before loading so the time the load itself takes does not
				// count toward the playlist's age.
				final long timeNowMillisecs = System.currentTimeMillis();
				loader.load(this, filename);
				
				// A cancelled load leaves the status to the caller; either way the caller sees a
				// null playlist.
				if ( loader.isCancelled() ) { }
				else if ( loader.state == LoaderState.FAILED ) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				else {
					// A negative age means the stored timestamp lies in the future; with a limit
					// in force that is also treated as stale.
					final long ageMillisecs = timeNowMillisecs - loader.timestamp;
					
					if (maxAge > 0 && (ageMillisecs < 0 || ageMillisecs > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = new Playlist(loader);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent sends the loaded broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException must be caught before IOException, its superclass, or the
				// second catch would be unreachable.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * Falls back to UNKNOWN when nothing is stored; valueOf throws IllegalArgumentException if the
	 * stored string matches no PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences settings = cw.getSharedPreferences(SHARED_PREFERENCES, MODE_PRIVATE);
		
		if (settings != null && settings.contains(STATUS)) {
			status = PlaylistStatus.valueOf(settings.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	public static String getActionPrefix() {
		return "com.selberia.radioIndramayu.Radio168512.PlaylistManager.";
	}
	
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Writes the playlist through a PlaylistLoader wrapped around it; a null playlist, null or
	 * empty filename, or an IOException ends in ERROR_SAVING plus an error broadcast, while
	 * success returns early to skip that tail.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new PlaylistLoader(playlist);
			
			if (loader == null) {
				return;
			}
			
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Both the field and the preference are updated, so the in-process status and the one seen by
	 * readStatus agree.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		saveStatusPref(STATUS, status);
	}
	
	private void broadcastPlaylistSaved(final String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * commit writes synchronously, so the new status is stored before setStatus returns and the
	 * next broadcast is sent.
	 */
	private void saveStatusPref(final String key, final PlaylistStatus value) {
		final SharedPreferences settings = getSharedPreferences(SHARED_PREFERENCES, MODE_PRIVATE);
		SharedPreferences.Editor editor = null;
		
		if (settings != null) {
			editor = settings.edit();
			
			if (editor != null) {
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The status extra comes from the current field, so callers set the failing status before
	 * calling this.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * These read the persisted status rather than the instance field, so they work from any
	 * context with no service instance.
	 */
	static boolean isExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	

	// Called when the service gets created
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast helper uses this manager, so it must exist before onHandleIntent runs,
		// which the service lifecycle guarantees.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is not cancelled so the file write can finish; a pending or running
		// load or expansion is marked cancelled.
		final PlaylistStatus status = this.status;
		
		if (status != PlaylistStatus.SAVING) {
			final PlaylistLoader loader = this.loader;
			
			if (loader != null && (loader.state == LoaderState.PENDING || loader.state == LoaderState.RUNNING)) {
				loader.state = LoaderState.CANCELLED;
			}
		}
		
		PlaylistExpander expander = this.expander;
		
		if (expander != null && (expander.state == ExpanderState.PENDING || expander.state == ExpanderState.RUNNING)) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	// Called when a client uses startService
	@Override
	protected void onHandleIntent(Intent intent) {
		// Runs on the worker thread, one queued intent at a time.
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				PlaylistStatus status = PlaylistStatus.LOADING;
				setStatus(status);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to 24 hours only when the extra is absent; createLoadIntent always
				// supplies 0.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				Playlist playlist = null;
				
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAge);
				} else {
					status = PlaylistStatus.ERROR_LOADING;
		        	setStatus(status);
		        	broadcastError(filename, null);
		        	return;
				}
				
				// Any of the three cancel signals overrides the result, so even a loaded playlist
				// ends as CANCELLED_LOADING.
				if ((!cancelled) && !(loader != null && loader.isCancelled()) && !(expander != null && expander.isCancelled())) {
					if (playlist != null) {
						if (playlist != null) {
							Intent intent2 = new Intent();
							intent2.setAction(BROADCAST_PLAYLIST_LOADED);
							intent2.addCategory(Intent.CATEGORY_DEFAULT);
							// The static field is replaced before sending so receivers that call
							// getCurrentPlaylist see the new playlist.
							currentPlaylist = playlist;
							intent2.putExtra(EXTRA_FILENAME, filename);
							intent2.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(intent2);
						}
						
						return;
					} {
						Intent intent2 = new Intent();
						intent2.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						intent2.addCategory(Intent.CATEGORY_DEFAULT);
						intent2.putExtra(EXTRA_STATUS, this.status.name());
						intent2.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(intent2);
						return;
					}
				}
				
				status = PlaylistStatus.CANCELLED_LOADING;
				setStatus(status);
				broadcastError(filename, null);
			} else if (ACTION_EXPAND.equals(action)) {
				PlaylistStatus status = PlaylistStatus.EXPANDING;
				setStatus(status);
				// Snapshot of the static field so a concurrent setCurrentPlaylist cannot swap the
				// playlist mid-expansion.
				final Playlist tempPlaylist = currentPlaylist;
				String playlistId = null;
				Playlist expandedPlaylist = null;
				
				if (tempPlaylist != null) {
					playlistId = tempPlaylist.id;
					final Resources res = getResources();
			        // Missing resource ids default to 0, which getStringArray rejects with
			        // Resources.NotFoundException.
			        final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			        final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			        final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			        final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			        String filename = intent.getStringExtra(EXTRA_FILENAME);
			        boolean save;
			        
			        // An empty filename turns saving off whatever the flag says; a null filename
			        // leaves the flag in charge, and savePlaylist then reports ERROR_SAVING.
			        if ("".equals(filename)) {
			        	save = false;
			        } else {
			        	save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			        }
			        
			        if (cancelled) {
			        	status = PlaylistStatus.CANCELLED_EXPANDING;
			        	setStatus(status);
			        	broadcastError(null, tempPlaylist.id);
			        	return;
			        } else if (tempPlaylist != null && res != null) {
			        	// The expander starts from the current playlist's id and name, and its
			        	// other metadata is copied across before expanding.
			        	expander = new PlaylistExpander(tempPlaylist.id, tempPlaylist.name);
			        	
			        	if (expander != null) {
			        		String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							expander.description = tempPlaylist.description;
							expander.author = tempPlaylist.author;
							expander.category = tempPlaylist.category;
							expander.imageUri = tempPlaylist.imageUri;
							expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).toPlaylist();
			        	}
			        }
		
			        // Cancellation is checked first so a cancelled expansion reports
			        // CANCELLED_EXPANDING even if it produced a playlist.
			        if (expander != null && expander.isCancelled()) {
			        	status = PlaylistStatus.CANCELLED_EXPANDING;
			        	setStatus(status);
			        	broadcastError(null, playlistId);
			        	return;
			        } else if (expandedPlaylist != null) {
			        	status = PlaylistStatus.EXPANDED;
			        	setStatus(status);
			        	AudioService.onPlaylistExpanded(expandedPlaylist);
			        	
			        	if (expandedPlaylist != null) {
			        		Intent intent2 = new Intent();
			        		intent2.setAction(BROADCAST_PLAYLIST_EXPANDED);
			        		intent2.addCategory(Intent.CATEGORY_DEFAULT);
			        		// Replaced before the broadcast, as in the load path.
			        		currentPlaylist = expandedPlaylist;
			        		intent2.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
			        		broadcastManager.sendBroadcast(intent2);
			        	}
			        	
						// Saving follows the expanded broadcast, so receivers get
						// PLAYLIST_EXPANDED first and PLAYLIST_SAVED or an error afterwards.
						if (save) {
							savePlaylist(expandedPlaylist, filename);
						}
			        } else {
			        	status = PlaylistStatus.ERROR_EXPANDING;
			        	setStatus(status);
			        	broadcastError(null, playlistId);
			        }
				} else {
					status = PlaylistStatus.ERROR_EXPANDING;
		        	setStatus(status);
		        	broadcastError(null, null);
		        }
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever the static current playlist holds at the time the intent is
				// handled.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	// Called when another component starts the service
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel takes effect while the
		// worker is still busy; the cancel intent is queued afterwards and onHandleIntent does
		// nothing with it.
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				final PlaylistLoader loader = this.loader;
				final PlaylistExpander expander = this.expander;
				
				if (loader != null) {
					loader.state = LoaderState.CANCELLED;
				}
				
				if (expander != null) {
					expander.cancel();
				}
				
				// Stopping the service leads to onDestroy, which cancels any running loader or
				// expander again.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
