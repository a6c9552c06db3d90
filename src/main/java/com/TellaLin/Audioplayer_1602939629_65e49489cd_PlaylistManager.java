/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread. It
 * records each stage's status in a private preferences file and reports the outcome through local
 * broadcasts. A cancel intent is caught in onStartCommand on the main thread, before queueing, so
 * it can stop a loader or expander the worker is still running. The static currentPlaylist links
 * the actions: a successful load or expansion sets it, and expand and save read it. The static
 * status helpers let other components read the stored status without a service instance.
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

public class Audioplayer_1602939629_65e49489cd_PlaylistManager extends IntentService
{
	/**
	 * Name of the preferences file; putStatus writes to it and readStatus reads from it, so both
	 * must use this same name.
	 */
	private static final String PREFERENCES_FILE = "com.TellaLin.Audioplayer_1602939629_65e49489cd.PlaylistManager";
	private static final String KEY_STATUS = "STATUS";
	
	/**
	 * Static, so it outlives any one service instance; set by the loaded and expanded broadcasts
	 * and by setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;
	
	private LocalBroadcastManager broadcaster;
	
	/**
	 * The objects the worker is using right now, volatile so the main-thread cancel paths in
	 * onStartCommand and onDestroy see the current ones.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Only ever set to true, so once a cancel arrives every later load or expand check in this
	 * instance reports cancelled.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Copy of the last status written by setStatus; the not-loaded and error broadcasts send its
	 * name as the status extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Audioplayer_1602939629_65e49489cd_PlaylistManager()
	{
		// IntentService uses this string as the name of its worker thread.
		super("Audioplayer_1602939629_65e49489cd_PlaylistManager");
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		// Must be set before any broadcast method runs; onCreate comes before the first intent is
		// handled.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// A loader is left alone while status is SAVING, so tearing the service down does not
		// cancel a save that is in progress.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving()))
		{
			loader.state = Playlist.PlaylistLoader.State.CANCELLED;
		}
		
		if (expander != null && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs on the main thread as each intent arrives, before it is queued, so a cancel takes
		// effect even while the worker is busy.
		if (intent != null)
		{
			final String action = intent.getAction();
			
			if (Audioplayer_1602939629_65e49489cd_PlaylistManager.ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				
				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
				
				if (expander != null)
				{
					expander.cancel();
				}
				
				// Stopping leads to onDestroy, which repeats the cancel checks on the loader and
				// expander.
				stopSelf();
			}
		}
		
		// The cancel intent is still passed on and queued, and its branch in onHandleIntent does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			
			// Load the playlist
			if (Audioplayer_1602939629_65e49489cd_PlaylistManager.ACTION_LOAD.equals(action))
			{
				// Written before the filename check so that a bad name can overwrite it with
				// ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				
				String filename = intent.getStringExtra(Audioplayer_1602939629_65e49489cd_PlaylistManager.EXTRA_FILENAME);
				// With no extra this defaults to one day; loadIntent always passes 0, which turns
				// the age check in loadPlaylist off.
				long maxAgeMillisecs = intent.getLongExtra(Audioplayer_1602939629_65e49489cd_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, Audioplayer_1602939629_65e49489cd_PlaylistManager.DEFAULT_MAX_AGE_MILLISECS);
				
				// A null name produces an error broadcast with no filename extra, because
				// broadcastError skips null; an empty name is sent as the empty string.
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
				
				// Also catches a load cancelled inside loadPlaylist, which returns null without
				// setting any status of its own.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				// Null here means not found, stale or failed; the not-loaded broadcast carries
				// whichever of those statuses loadPlaylist set.
				if (playlist != null)
				{
					broadcastPlaylistLoaded(filename, playlist);
				}
				else
				{
					broadcastPlaylistNotLoaded(filename);
				}
			}
			else if (Audioplayer_1602939629_65e49489cd_PlaylistManager.ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				// Expansion works on the static playlist, so a load or setCurrentPlaylist must
				// have set it before this intent runs.
				Playlist inputPlaylist = Audioplayer_1602939629_65e49489cd_PlaylistManager.currentPlaylist;
				
				if (inputPlaylist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				Playlist outputPlaylist = null;
				
				String inputPlaylistId = null;
				String inputFilename = null;
				
				// Each id is 0 when its extra is missing; all four must name string-array
				// resources for getStringArray below to succeed.
				int filesResId = 0;
				int titlesResId = 0;
				int descriptionsResId = 0;
				int trackTypesResId = 0;
				
				boolean saveAfterExpanding = false;
				
				if (inputPlaylist != null)
				{
					inputPlaylistId = inputPlaylist.id;
					
					filesResId = intent.getIntExtra(Audioplayer_1602939629_65e49489cd_PlaylistManager.EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(Audioplayer_1602939629_65e49489cd_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(Audioplayer_1602939629_65e49489cd_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(Audioplayer_1602939629_65e49489cd_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
					
					inputFilename = intent.getStringExtra(Audioplayer_1602939629_65e49489cd_PlaylistManager.EXTRA_FILENAME);
					
					// A null filename passes this test; savePlaylist then rejects it with
					// ERROR_SAVING and an error broadcast.
					if (!"".equals(inputFilename))
					{
						saveAfterExpanding = intent.getBooleanExtra(Audioplayer_1602939629_65e49489cd_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
					}
				}
				
				// A cancel that arrives before expansion starts ends here, with the input
				// playlist's id in the error broadcast.
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, (inputPlaylist == null ? null : inputPlaylist.id));
					return;
				}
				else if (inputPlaylist != null)
				{
					Resources res = getResources();
					if (res != null)
					{
						// Kept in the field so that a cancel or destroy on the main thread can
						// stop the expansion while it runs.
						expander = new Playlist.PlaylistExpander(inputPlaylist.id, inputPlaylist.title);
						if (expander != null)
						{
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							
							// Fields are assigned from the input playlist before expand runs, so
							// the output is built with them.
							expander.attributes = inputPlaylist.attributes;
							expander.properties = inputPlaylist.properties;
							expander.options = inputPlaylist.options;
							expander.extras = inputPlaylist.extras;
							
							outputPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				
				// Even if build returned a playlist, it is dropped once the expander reports
				// cancelled.
				if (expander != null && expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, inputPlaylistId);
					return;
				}
				
				// Status is stored and AudioService is told before the broadcast, which replaces
				// currentPlaylist. Saving runs last and moves the status from EXPANDED to SAVING,
				// then SAVED or ERROR_SAVING.
				if (outputPlaylist != null)
				{
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.playlistExpanded(outputPlaylist);
					broadcastPlaylistExpanded(inputPlaylist, outputPlaylist);
					
					if (saveAfterExpanding)
					{
						savePlaylist(outputPlaylist, inputFilename);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, inputPlaylistId);
				}
			}
			// Save the current playlist
			else if (Audioplayer_1602939629_65e49489cd_PlaylistManager.ACTION_SAVE.equals(action))
			{
				// Saves whatever currentPlaylist holds at this moment; a null playlist or a
				// missing filename ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				savePlaylist(Audioplayer_1602939629_65e49489cd_PlaylistManager.currentPlaylist, filename);
			}
			else if (Audioplayer_1602939629_65e49489cd_PlaylistManager.ACTION_CANCEL.equals(action))
			{
				// Cancelling is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Returns a playlist only when the load finishes, is not cancelled or failed, and is within
	 * the age limit; otherwise it returns null with a status that says why. A cancel sets no
	 * status here and leaves that to onHandleIntent.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// Taken before loading starts, so the age is measured from the start of the load.
				long nowTimestamp = System.currentTimeMillis();
				
				loader.load(this, filename);
				if (loader.isCancelled() || loader.isFailed())
				{
					if (!loader.isCancelled())
					{
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				}
				
				// Example: with a limit of 86,400,000 and a stored timestamp 90,000,000 ms before
				// now, age is over the limit and the result is STALE. A timestamp in the future
				// gives a negative age, also STALE. A limit of 0 or less skips the check.
				long age = nowTimestamp - loader.timestamp;
				if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs))
				{
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				
				// FRESH is set only after getPlaylist returns; AudioService hears of the playlist
				// before the loaded broadcast goes out.
				playlist = loader.getPlaylist(this);
				
				setStatus(PlaylistStatus.FRESH);
				AudioService.playlistLoaded(playlist);
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * Writes the playlist through a new loader that replaces the loader field, so the cancel paths
	 * act on the save. Ends with a saved broadcast or an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		// Set again because the expand path calls this directly; onDestroy checks for SAVING so it
		// does not cancel this loader.
		setStatus(PlaylistStatus.SAVING);
		
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null)
		{
			return;
		}
		
		try
		{
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
			return;
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
	}
	
	/**
	 * Keeps the field and the stored copy in step: the field feeds this instance's broadcasts, the
	 * stored value is what readStatus returns to other components.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		putStatus(Audioplayer_1602939629_65e49489cd_PlaylistManager.KEY_STATUS, status);
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored yet; stored values come only from putStatus,
	 * which writes an enum name.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences settings = cw.getSharedPreferences(Audioplayer_1602939629_65e49489cd_PlaylistManager.PREFERENCES_FILE, Context.MODE_PRIVATE);
		if (settings != null && settings.contains(Audioplayer_1602939629_65e49489cd_PlaylistManager.KEY_STATUS))
		{
			status = PlaylistStatus.valueOf(settings.getString(Audioplayer_1602939629_65e49489cd_PlaylistManager.KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	static boolean isExpanding(ContextWrapper cw)
	{
		return readStatus(cw) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Each helper reads the stored status once and compares it with the listed values.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper cw)
	{
		PlaylistStatus status = readStatus(cw);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper cw)
	{
		PlaylistStatus status = readStatus(cw);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	/**
	 * commit writes at once and waits for the write, so the new status can be read as soon as
	 * setStatus returns.
	 */
	private void putStatus(String key, PlaylistStatus status)
	{
		SharedPreferences settings = getSharedPreferences(Audioplayer_1602939629_65e49489cd_PlaylistManager.PREFERENCES_FILE, Context.MODE_PRIVATE);
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * currentPlaylist is replaced before sending, so a receiver that calls getCurrentPlaylist gets
	 * the new playlist; the intent itself carries only the filename and id.
	 */
	private void broadcastPlaylistLoaded(String filename, Playlist playlist)
	{
		if (playlist != null)
		{
			final Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(Audioplayer_1602939629_65e49489cd_PlaylistManager.ACTION_PLAYLIST_LOADED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			
			currentPlaylist = playlist;
			
			broadcastIntent.putExtra(Audioplayer_1602939629_65e49489cd_PlaylistManager.EXTRA_FILENAME, filename);
			broadcastIntent.putExtra(Audioplayer_1602939629_65e49489cd_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
			
			broadcaster.sendBroadcast(broadcastIntent);
		}
	}
	
	private void broadcastPlaylistNotLoaded(String filename)
	{
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(Audioplayer_1602939629_65e49489cd_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		// Carries the status loadPlaylist left, so receivers can tell NOT_FOUND, STALE and
		// ERROR_LOADING apart.
		broadcastIntent.putExtra(Audioplayer_1602939629_65e49489cd_PlaylistManager.EXTRA_STATUS, status.name());
		broadcastIntent.putExtra(Audioplayer_1602939629_65e49489cd_PlaylistManager.EXTRA_FILENAME, filename);
		
		broadcaster.sendBroadcast(broadcastIntent);
	}
	
	private void broadcastPlaylistExpanded(Playlist inputPlaylist, Playlist outputPlaylist)
	{
		if (outputPlaylist != null)
		{
			final Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(Audioplayer_1602939629_65e49489cd_PlaylistManager.ACTION_PLAYLIST_EXPANDED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			
			// The expanded playlist becomes current before the broadcast, and only its id goes in
			// the intent.
			currentPlaylist = outputPlaylist;
			
			broadcastIntent.putExtra(Audioplayer_1602939629_65e49489cd_PlaylistManager.EXTRA_PLAYLIST_ID, outputPlaylist.id);
			
			broadcaster.sendBroadcast(broadcastIntent);
		}
	}
	
	private void broadcastPlaylistSaved(String filename)
	{
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(Audioplayer_1602939629_65e49489cd_PlaylistManager.ACTION_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		broadcastIntent.putExtra(Audioplayer_1602939629_65e49489cd_PlaylistManager.EXTRA_FILENAME, filename);
		
		broadcaster.sendBroadcast(broadcastIntent);
	}
	
	private void broadcastError(String filename, String playlistId)
	{
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(Audioplayer_1602939629_65e49489cd_PlaylistManager.ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		// The status extra is always present; filename and id appear only when not null, so
		// receivers must not count on them.
		broadcastIntent.putExtra(Audioplayer_1602939629_65e49489cd_PlaylistManager.EXTRA_STATUS, status.name());
		
		if (filename != null)
		{
			broadcastIntent.putExtra(Audioplayer_1602939629_65e49489cd_PlaylistManager.EXTRA_FILENAME, filename);
		}
		
		if (playlistId != null)
		{
			broadcastIntent.putExtra(Audioplayer_1602939629_65e49489cd_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcaster.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Max age 0 turns off the staleness check, so a stored playlist of any age is accepted.
	 */
	static Intent loadIntent(Context context, String filename)
	{
		final Intent loadIntent = new Intent(Audioplayer_1602939629_65e49489cd_PlaylistManager.ACTION_LOAD, null, context, Audioplayer_1602939629_65e49489cd_PlaylistManager.class);
        loadIntent.putExtra(Audioplayer_1602939629_65e49489cd_PlaylistManager.EXTRA_FILENAME, filename);
        loadIntent.putExtra(Audioplayer_1602939629_65e49489cd_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        
        return loadIntent;
	}
	
	
	public static String getPrefix()
	{
		return PREFIX;
	}
	
	private static final String PREFIX = "com.TellaLin.Audioplayer_1602939629_65e49489cd.PlaylistManager.";
	/**
	 * Actions and broadcast actions are built from PREFIX; for example the loaded broadcast is
	 * PREFIX plus "broadcast.PLAYLIST_LOADED".
	 */
	private static final String BROADCAST_PREFIX = Audioplayer_1602939629_65e49489cd_PlaylistManager.PREFIX + "broadcast.";
	
	// Extras use a shorter prefix than actions and broadcasts
	private static final String EXTRA_PREFIX = "com.TellaLin.PlaylistManager.";
	
	private static final String ACTION_LOAD = Audioplayer_1602939629_65e49489cd_PlaylistManager.PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = Audioplayer_1602939629_65e49489cd_PlaylistManager.PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = Audioplayer_1602939629_65e49489cd_PlaylistManager.PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = Audioplayer_1602939629_65e49489cd_PlaylistManager.PREFIX + "action.CANCEL";
	
	/**
	 * Each broadcast also adds CATEGORY_DEFAULT, so a receiver's IntentFilter must list that
	 * category to match.
	 */
	private static final String ACTION_PLAYLIST_LOADED = Audioplayer_1602939629_65e49489cd_PlaylistManager.BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = Audioplayer_1602939629_65e49489cd_PlaylistManager.BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = Audioplayer_1602939629_65e49489cd_PlaylistManager.BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = Audioplayer_1602939629_65e49489cd_PlaylistManager.BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String ACTION_ERROR = Audioplayer_1602939629_65e49489cd_PlaylistManager.BROADCAST_PREFIX + "ERROR";
	
	private static final String EXTRA_FILENAME = Audioplayer_1602939629_65e49489cd_PlaylistManager.EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = Audioplayer_1602939629_65e49489cd_PlaylistManager.EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = Audioplayer_1602939629_65e49489cd_PlaylistManager.EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = Audioplayer_1602939629_65e49489cd_PlaylistManager.EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = Audioplayer_1602939629_65e49489cd_PlaylistManager.EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = Audioplayer_1602939629_65e49489cd_PlaylistManager.EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	
	private static final String EXTRA_SAVE_AFTER_EXPANDING = Audioplayer_1602939629_65e49489cd_PlaylistManager.EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	
	private static final String EXTRA_STATUS = Audioplayer_1602939629_65e49489cd_PlaylistManager.EXTRA_PREFIX + "extra.STATUS";
	
	private static final String EXTRA_PLAYLIST_ID = Audioplayer_1602939629_65e49489cd_PlaylistManager.EXTRA_PREFIX + "extra.PLAYLIST_ID";
	
	/**
	 * 24*60*60*1000 = 86,400,000 ms, computed in int arithmetic and well under the int limit
	 * before widening to long.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24*60*60*1000;
}
