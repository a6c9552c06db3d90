/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Every step records a PlaylistStatus both in a
 * field and in SharedPreferences, so other components can read progress through the static
 * getStatus helpers. The loaded or expanded playlist is kept in a static field: LOAD fills it,
 * EXPAND reads and replaces it, and SAVE writes it out. A CANCEL intent is handled on the main
 * thread in onStartCommand, where it sets flags and cancels any running loader or expander.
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

public class Audioplayer_1602939627_48af2c92a4_PlaylistManager extends IntentService
{
	/**
	 * Actions and broadcasts both take this prefix, and getActionPrefix exposes it so receivers
	 * can match broadcast actions.
	 */
	private static final String PREFIX =
			"com.TellaLin.Audioplayer_1602939627_48af2c92a4.PlaylistManager.";
	private static final String ACTION_PREFIX = PREFIX + "action.";
	private static final String EXTRA_PREFIX = "com.TellaLin.PlaylistManager.extra.";
	private static final String BROADCAST_PREFIX = PREFIX + "broadcast.";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
	private static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String PREFS_NAME =
			"com.TellaLin.Audioplayer_1602939627_48af2c92a4.PlaylistManager";
	private static final String PREFS_KEY_STATUS = "STATUS";
	/**
	 * These are volatile because onHandleIntent assigns them on the worker thread while
	 * onStartCommand and onDestroy read them on the main thread to cancel work.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Error and not-loaded broadcasts read this field, so setStatus must run before they are sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static so the playlist outlives a single service instance, since an IntentService stops once
	 * its queue is empty, and a later EXPAND or SAVE can still use it.
	 */
	private static Playlist currentPlaylist;
	
	public static String getActionPrefix()
	{
		return PREFIX;
	}
	
	public Audioplayer_1602939627_48af2c92a4_PlaylistManager() {
		super("Audioplayer_1602939627_48af2c92a4_PlaylistManager");
	}
	
	/**
	 * Returns null when loading is cancelled, fails, finds the file stale or cannot find the file,
	 * and each of these cases except cancellation leaves a status that says why.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist playlist = null;
		if((loader = (new Playlist.PlaylistLoader())) != null) { try
		{
			// The time is taken before opening, so age is measured from when the request began.
			long now = System.currentTimeMillis();
			loader.open(this, filename);
			if(loader.isCancelled() || loader.hasFailed())
			{
				// A cancelled open returns null without touching status, so the caller's LOADING
				// stays in place. A failed one sets ERROR_LOADING.
				if(!loader.isCancelled())
					setStatus(PlaylistStatus.ERROR_LOADING);
				return playlist;
			}
			long age = now - loader.timestamp;
			// A maxAge of 0 turns the check off. For example, with maxAge 86400000 and a timestamp
			// two days old, age is 172800000, which is greater than maxAge, so the status is
			// STALE. A negative age means the timestamp is in the future, and that also counts as
			// stale.
			if(maxAge > 0 && (age < 0 || age > maxAge))
			{
				setStatus(PlaylistStatus.STALE);
				return playlist;
			}
			playlist = loader.readPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			// AudioService hears about the playlist before onHandleIntent sends the loaded
			// broadcast.
			AudioService.onPlaylistLoaded(playlist);
		}
		catch (FileNotFoundException notFound)
		{
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException error)
		{
			error.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		}
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename)
	{
		// When there is no playlist or no usable filename, nothing is written and an error
		// broadcast is sent with ERROR_SAVING.
		if(playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, (String)null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if(loader == null)
		{
			return;
		}
		try
		{
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		}
		catch (IOException error)
		{
			error.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, (String)null);
		}
	}
	
	private void broadcastPlaylistSaved(String filename)
	{
		Intent intent;
		intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent;
		intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory("android.intent.category.DEFAULT");
		// The status comes from the field at send time, so callers set the failure status first.
		intent.putExtra(EXTRA_STATUS, this.status.name());
		if(filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1602939627_48af2c92a4_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check. A load intent without this extra defaults
		// to one day instead.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	private void putStatus(String key, PlaylistStatus value)
	{
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 0);
		if(prefs != null)
		{
			SharedPreferences.Editor edit = prefs.edit();
			if(edit != null)
			{
				edit.putString(key, value.name());
				// commit writes synchronously, so getStatus called from another component sees the
				// new value right away.
				edit.commit();
			}
		}
	}
	
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		putStatus(PREFS_KEY_STATUS, status);
	}
	
	/**
	 * Returns UNKNOWN when no status has ever been stored. A stored name that matches no constant
	 * makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper intent)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = intent.getSharedPreferences(PREFS_NAME, 0);
		if(prefs != null && prefs.contains(PREFS_KEY_STATUS))
		{
			result = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	
	static boolean isExpanding(ContextWrapper intent)
	{
		return getStatus(intent) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper intent)
	{
		PlaylistStatus current = getStatus(intent);
		return current == PlaylistStatus.LOADING || current == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper intent)
	{
		PlaylistStatus current = getStatus(intent);
		return current == PlaylistStatus.SAVING || current == PlaylistStatus.EXPANDING;
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * This runs on the main thread before the intent is queued, so a cancel takes effect while
	 * earlier work is still running. The cancel intent is still passed to super and later reaches
	 * onHandleIntent, where it does nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if(intent != null) {
			boolean cancelRequested = ACTION_CANCEL.equals(intent.getAction());
			if(cancelRequested)
			{
				cancelled = true;
				if(loader != null) {
					loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
				}
				if(expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy()
	{
		// A loader is left alone while the status is SAVING, so a save in progress can finish.
		if(this.status != PlaylistStatus.SAVING && loader != null)
		{
			if(loader.isLoading() || loader.isSaving())
			{
				loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
			}
		}
		if(expander != null)
		{
			if(expander.isExpanding() || expander.isPending())
			{
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null) {
			String action = intent.getAction();
			
			if(ACTION_LOAD.equals(action))
			{
				// LOADING is set first, so isLoadingOrExpanding reports true for the whole load,
				// including while the filename is checked.
				setStatus(PlaylistStatus.LOADING);
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				
				if(filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, (String)null);
					return;
				}
				
				Playlist playlist = loadPlaylist(filename, maxAge);
				
				// A cancel overrides whatever status loadPlaylist set, and the caller gets an
				// error broadcast with CANCELLED_LOADING.
				if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, (String)null);
					return;
				}
				
				// The status in this broadcast says why loading failed: STALE, NOT_FOUND or
				// ERROR_LOADING.
				if(playlist == null) {
					Intent notLoaded = new Intent();
					notLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					notLoaded.addCategory("android.intent.category.DEFAULT");
					notLoaded.putExtra(EXTRA_STATUS, status.name());
					notLoaded.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(notLoaded);
				} else {
					if(playlist != null)
					{
						Intent loaded = new Intent();
						loaded.setAction(BROADCAST_PLAYLIST_LOADED);
						loaded.addCategory("android.intent.category.DEFAULT");
						// The current playlist is stored before the broadcast, so a receiver can
						// call getCurrentPlaylist straight away.
						setCurrentPlaylist(playlist);
						loaded.putExtra(EXTRA_FILENAME, filename);
						loaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(loaded);
					}
				}
			}
			else if(ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist source = getCurrentPlaylist();
				if(source == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError((String)null, (String)null);
					return;
				}
				
				String playlistId = source.id;
				// Each id defaults to 0, which names no resource, so a sender must supply all four
				// string-array ids before getStringArray is called.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename turns off saving. A missing, null filename still passes this
				// check, and savePlaylist then rejects it with ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
				Playlist expanded;
				if(cancelled)
				{
					expanded = null;
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError((String)null, source.id);
					return;
				} else if(source != null) {
					expanded = null;
					
					Resources resources = getResources();
					if(resources != null)
					{
						// The expanded playlist keeps the source's id and name, and the lines
						// below copy the source's description, artwork, artist and genre.
						expander = (new Playlist.PlaylistExpander(source.id, source.name));
						if(expander != null)
						{
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							
							expander.description = source.description;
							expander.artwork = source.artwork;
							expander.artist = source.artist;
							expander.genre = source.genre;
							
							// The four arrays are passed together to addTracks, and build returns
							// a new playlist.
							expanded = expander
									.addTracks(files, titles, descriptions, trackTypes)
									.build();
						} else {
							expanded = null;
						}
					}
				} else {
					expanded = null;
				}
				
				// This is checked after build, so a cancel during expansion discards the result
				// even if build returned one.
				if(expander != null && expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError((String)null, playlistId);
					return;
				}
				if(expanded != null)
				{
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expanded);
					
					if(expanded != null)
					{
						Intent expandedIntent = new Intent();
						expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						expandedIntent.addCategory("android.intent.category.DEFAULT");
						// Replacing the current playlist means a later SAVE writes the expanded
						// version, not the one that was loaded.
						setCurrentPlaylist(expanded);
						expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
						broadcastManager.sendBroadcast(expandedIntent);
					}
					
					// The save runs on the same worker thread after the expanded broadcast, so the
					// status moves from EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
					if(saveAfterExpanding)
					{
						Playlist toSave = expanded;
						savePlaylist(toSave, filename);
					}
					return;
				}
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError((String)null, playlistId);
			} else if(ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The current playlist is whatever the last successful LOAD or EXPAND stored. If
				// it is null, savePlaylist reports ERROR_SAVING.
				Playlist playlist = getCurrentPlaylist();
				savePlaylist(playlist, filename);
			} else {
				if(ACTION_CANCEL.equals(action)) {
					// no-op
				}
			}
		}
	}
}
