/*
 * Loads, expands and saves a playlist on the service's worker thread, handling one queued intent
 * at a time. Each request records its progress through setStatus, which mirrors the status into
 * shared preferences so that readStatus and the is… helpers can check it from other components
 * without this instance. Results go out as local broadcasts, and a playlist that is successfully
 * loaded or expanded is kept in a static field that outlives the service. A cancel intent is acted
 * on in onStartCommand on the main thread, because onHandleIntent would only reach it after the
 * current request had finished.
 */
package com.TellaLin;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioplayerPlaylistManager extends IntentService {

	private LocalBroadcastManager broadcastManager;
	/**
	 * Written on the worker thread and read in onDestroy on the main thread, hence volatile; it
	 * stays UNKNOWN until the first request sets it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a cancel intent and checked by the load and expand paths; nothing shown here resets
	 * it to false.
	 */
	private volatile boolean cancelled;
	/**
	 * Replaced on every load and every save so that a cancel or onDestroy can reach whichever
	 * loader is running.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Static so the playlist survives this service being stopped; it is set only when a load or
	 * expand result is broadcast, or through setLoadedPlaylist.
	 */
	private static Playlist loadedPlaylist;

	// Intent actions
	private static final String PREFIX = AudioplayerPlaylistManager.getPackagePrefix();
	private static final String ACTION_LOAD =                   PREFIX + "action.LOAD";
	private static final String ACTION_SAVE =                   PREFIX + "action.SAVE";
	/**
	 * Package-visible so callers can build expand and cancel intents themselves.
	 */
	static final String ACTION_EXPAND =                         PREFIX + "action.EXPAND";
	static final String ACTION_CANCEL =                         PREFIX + "action.CANCEL";
	
	// Extra keys
	private static final String EXTRA_PREFIX =                  "com.TellaLin.PlaylistManager.";
	static final String EXTRA_FILENAME =                        EXTRA_PREFIX + "extra.FILENAME";
	/**
	 * A value of 0 turns the staleness check in loadPlaylist off.
	 */
	static final String EXTRA_MAX_AGE_MILLISECS =               EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	/**
	 * These four extras carry resource IDs of string arrays that the expander reads.
	 */
	static final String EXTRA_FILES_RES_ID =                    EXTRA_PREFIX + "extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID =                   EXTRA_PREFIX + "extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID =             EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID =              EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING =            EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	/**
	 * Carries the PlaylistStatus name, so receivers can tell why a request failed.
	 */
	private static final String EXTRA_STATUS =                  EXTRA_PREFIX + "extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID =             EXTRA_PREFIX + "extra.PLAYLIST_ID";
	
	// Broadcast action messages
	static final String BROADCAST_PLAYLIST_LOADED =             PREFIX + "broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED =         PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED =      PREFIX + "broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_PLAYLIST_EXPANDED =           PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR =               PREFIX + "broadcast.ERROR";

	// Preferences
	private static final String PREFS_NAME =                    "com.TellaLin.Audioplayer_1602939626_e5dcc2fce9.PlaylistManager";
	private static final String STATUS =                        "STATUS";

	public static String getPackagePrefix() {
		return "com.TellaLin.Audioplayer_1602939626_e5dcc2fce9.PlaylistManager.";
	}

	public AudioplayerPlaylistManager() {
		// Names the worker thread that runs onHandleIntent.
		super("Audioplayer_1602939626_e5dcc2fce9_PlaylistManager");
	}

	// Builds an intent for calling startService() to load a playlist
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, AudioplayerPlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Passing 0 accepts a saved playlist of any age.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs before the intent is queued, so the flags reach a loader or expander that is
		// already working; super still queues the cancel intent, and onHandleIntent ignores it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// Cancel a running loader unless a save is in progress
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
			loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
		}
		
		if (expander != null && (expander.isExpanding() || expander.isBuilding())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}

		final String action = intent.getAction();
		
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// When the extra is absent, the limit is 24*60*60*1000 = 86,400,000 ms, one day.
			final long maxAgeMillisec = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000L);
			
			if ((filename == null) || ("".equals(filename))) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			Playlist newPlaylist = loadPlaylist(filename, maxAgeMillisec);
			// Cancellation from any of three sources overrides a result: a playlist that was
			// returned but cancelled is reported as CANCELLED_LOADING and is not stored in
			// loadedPlaylist.
			boolean doneLoading = !cancelled
					&& (loader == null || !loader.isCancelled())
					&& (expander == null || !expander.isCancelled());
			
			if (!doneLoading) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			} else if (newPlaylist != null) {
				broadcastPlaylistLoaded(newPlaylist, filename);
			} else {
				// Reached with status STALE, NOT_FOUND, ERROR_LOADING, or still LOADING if the
				// loader reported failure without throwing.
				Intent msgIntent = new Intent();
				msgIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
				msgIntent.putExtra(EXTRA_STATUS, status.name());		// include status for error event
				msgIntent.putExtra(EXTRA_FILENAME, filename);
				
				broadcastManager.sendBroadcast(msgIntent);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Reads the static field once so that the whole expansion works on the same baseline.
			Playlist baselinePlaylist = loadedPlaylist;
			
			if (baselinePlaylist != null) {

				String basePlaylistId = baselinePlaylist.id;
				Playlist newPlaylist = null;
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
		    	// A null filename passes this test, but savePlaylist then rejects it and reports
		    	// ERROR_SAVING.
		    	boolean saveAfterExpanding = !"".equals(filename)														// Do not save if filename is empty
		    			&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, basePlaylistId);
					return;
				} else if (baselinePlaylist != null) {
					Resources res = getResources();
					if (res != null) {
						// Assigned before the work starts so that a cancel arriving on the main
						// thread can reach it.
						expander = new Playlist.PlaylistExpander(baselinePlaylist.id, baselinePlaylist.title);
						String[] files = res.getStringArray(filesResId);
						String[] titles = res.getStringArray(titlesResId);
						String[] descriptions = res.getStringArray(descriptionsResId);
						String[] trackTypes = res.getStringArray(trackTypesResId);
		    			
		    			// The expanded playlist keeps the baseline's descriptive fields; only the
		    			// tracks come from the resource arrays.
		    			expander.description = baselinePlaylist.description;
		    			expander.image = baselinePlaylist.image;
		    			expander.author = baselinePlaylist.author;
		    			expander.link = baselinePlaylist.link;
		    			
						newPlaylist = expander
			    			.expand(files, titles, descriptions, trackTypes)
			    			.build();
					}
				}
				
				// Cancellation is checked before success, so a playlist built after a cancel is
				// never published.
				if (expander != null && expander.isCancelled()) {														// If cancelled 
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, basePlaylistId);
				} else if (newPlaylist != null) {															// If done 
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is told before the broadcast, which in turn replaces
					// loadedPlaylist.
					AudioService.onPlaylistExpanded(newPlaylist);
					broadcastPlaylistExpanded(newPlaylist);
					
					if (saveAfterExpanding) {
						savePlaylist(newPlaylist, filename);
					}
				} else {																					// Else, send error message
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, basePlaylistId);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// Saves whatever playlist is currently stored; if none is stored, savePlaylist reports
			// ERROR_SAVING.
			Playlist curPlaylist = loadedPlaylist;
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			
			savePlaylist(curPlaylist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			;	// Cancellation is handled in onStartCommand()
		}

	}

	/**
	 * Returns a playlist only when the status ends as FRESH; every other outcome sets a status and
	 * returns null.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisec) {
		loader = new Playlist.PlaylistLoader();
		
		try {
			// Taken before the load, so the age is measured from the start of the request.
			final long curTime = System.currentTimeMillis();
			loader.load(this, filename);
			// Failure without an exception leaves the status at LOADING.
			if (loader.isCancelled() || loader.hasFailed()) {
				return null;																	// Do nothing since load either failed or was cancelled
			}
			// Set status to stale and return null if playlist is too old (unless maxAge is 0)
			long ageMillisec = curTime - loader.savedTimeMillis;
			// For example, with the one-day default, a file saved 90,000,000 ms ago is older than
			// 86,400,000 and becomes STALE; a saved time in the future gives a negative age and is
			// also STALE.
			if (maxAgeMillisec > 0L && (ageMillisec < 0L || ageMillisec > maxAgeMillisec)) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			Playlist result = loader.createPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(result);
			return result;
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return null;
	}

	private void savePlaylist(Playlist playlistToSave, String filename) {
		if (playlistToSave != null && filename != null && !"".equals(filename)) {				// If filename is valid
			setStatus(PlaylistStatus.SAVING);
			// The status is SAVING while this loader runs, which keeps onDestroy from cancelling
			// it.
			loader = new Playlist.PlaylistLoader(playlistToSave);
			
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (final IOException ioe) {
				ioe.printStackTrace();
			}
		}
		
		// Reached on a null playlist, a null or empty filename, or a failed write.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static void setLoadedPlaylist(Playlist loadedPlaylist) {
		AudioplayerPlaylistManager.loadedPlaylist = loadedPlaylist;
	}

	/**
	 * Works from any component because it reads the preferences rather than this instance; it
	 * gives UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS)) {
			// Enum.valueOf throws IllegalArgumentException if the stored text is not a
			// PlaylistStatus name.
			status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus curStatus = readStatus(contextWrapper);
		return (curStatus == PlaylistStatus.LOADING) || (curStatus == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus curStatus = readStatus(contextWrapper);
		return (curStatus == PlaylistStatus.SAVING) || (curStatus == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Every status change goes through here so that the field and the stored copy stay the same.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		
		// Keep in preferences
		saveStatus(STATUS, newStatus);
	}

	private void saveStatus(String keyName, PlaylistStatus statusToSave) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString(keyName, statusToSave.name());
				// commit writes synchronously, so a readStatus call made right after sees the new
				// value.
				edit.commit();
			}
		}
	}

	/**
	 * Filename and playlist ID are added only when known, so receivers must allow for either being
	 * missing.
	 */
	private void broadcastError(String filename, String basePlaylistId) {
		Intent msgIntent = new Intent();
		msgIntent.setAction(BROADCAST_ERROR);
		msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
		msgIntent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null) {
			msgIntent.putExtra(EXTRA_FILENAME, filename);
		}
		
		if (basePlaylistId != null) {
			msgIntent.putExtra(EXTRA_PLAYLIST_ID, basePlaylistId);
		}
		
		broadcastManager.sendBroadcast(msgIntent);
	}

	private void broadcastPlaylistLoaded(Playlist newPlaylist, String filename) {
		if (newPlaylist != null) {
			Intent msgIntent = new Intent();
			msgIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// Stored here, so only a playlist that is actually announced becomes the shared one.
			loadedPlaylist = newPlaylist;
			msgIntent.putExtra(EXTRA_FILENAME, filename);
			msgIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
			
			broadcastManager.sendBroadcast(msgIntent);
		}
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent msgIntent = new Intent();
		msgIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
		msgIntent.putExtra(EXTRA_FILENAME, filename);

		broadcastManager.sendBroadcast(msgIntent);
	}

	private void broadcastPlaylistExpanded(Playlist newPlaylist) {
		if (newPlaylist != null) {
			Intent msgIntent = new Intent();
			msgIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// Replaces the baseline with the expanded playlist, so a later save or expand works
			// from it.
			loadedPlaylist = newPlaylist;
			msgIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
			
			broadcastManager.sendBroadcast(msgIntent);
		}
	}

}
