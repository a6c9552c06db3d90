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

/**
 * IntentService for loading, expanding and saving a playlist in a background thread.
 * A playlist that was previously saved can be loaded using an intent with action
 * ACTION_LOAD_PLAYLIST. To expand the playlist last loaded, use an intent with action
 * ACTION_EXPAND_PLAYLIST. To save the playlist last loaded or expanded, use an
 * intent with action ACTION_SAVE_PLAYLIST. To cancel a Load Playlist or Expand Playlist
 * task in progress, use an intent with action ACTION_CANCEL. For guaranteed delivery of
 * intents, they are queued up and executed in the order received.
 * Broadcasts:
 * 	- intent with action ACTION_PLAYLIST_LOADED - refer to extra fields
 * 	EXTRA_PLAYLIST_ID, EXTRA_FILENAME.
 * 	- intent with action ACTION_PLAYLIST_NOT_LOADED - refer to extra fields
 * 	EXTRA_STATUS, EXTRA_FILENAME.  Why the file did not load is given by EXTRA_STATUS.
 * 	- intent with action ACTION_PLAYLIST_EXPANDED - refer to extra field
 * 	EXTRA_PLAYLIST_ID.
 *  - intent with action ACTION_PLAYLIST_SAVED - refer to extra field EXTRA_FILENAME
 *  - intent with action ACTION_PLAYLIST_OPERATION_ERROR - refer to extra fields
 *  EXTRA_STATUS (enumeration of class PlaylistStatus), EXTRA_FILENAME (set if operation
 *  was load or save) or EXTRA_PLAYLIST_ID (set if an expand operation).
 */

public class Audioplayer_1602939626_da32efc84e_PlaylistManager extends IntentService {
	
	/**
	 * The string names the IntentService worker thread on which onHandleIntent runs every queued
	 * intent one at a time.
	 */
	public Audioplayer_1602939626_da32efc84e_PlaylistManager() {
		super("Audioplayer_1602939626_da32efc84e_PlaylistManager");
	}

	// these constant values are private - only for use within this service class
	private static final String ACTION_LOAD_PLAYLIST= 
			"com.TellaLin.Audioplayer_1602939626_da32efc84e.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND_PLAYLIST= 
			"com.TellaLin.Audioplayer_1602939626_da32efc84e.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE_PLAYLIST= 
			"com.TellaLin.Audioplayer_1602939626_da32efc84e.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL= 
			"com.TellaLin.Audioplayer_1602939626_da32efc84e.PlaylistManager.action.CANCEL";
	
	private static final String PLAYLIST_PREFS_NAME= 
			"com.TellaLin.Audioplayer_1602939626_da32efc84e.PlaylistManager";
	private static final String MAX_AGE_MILLISECS= 
			"com.TellaLin.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String FILES_RES_ID= 
			"com.TellaLin.PlaylistManager.extra.FILES_RES_ID";
	private static final String TITLES_RES_ID= 
			"com.TellaLin.PlaylistManager.extra.TITLES_RES_ID";
	private static final String DESCRIPTIONS_RES_ID= 
			"com.TellaLin.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String TRACK_TYPES_RES_ID= 
			"com.TellaLin.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String SAVE_AFTER_EXPANDING= 
			"com.TellaLin.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	private static final String ACTION_PLAYLIST_LOADED= 
			"com.TellaLin.Audioplayer_1602939626_da32efc84e.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED= 
			"com.TellaLin.Audioplayer_1602939626_da32efc84e.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_SAVED= 
			"com.TellaLin.Audioplayer_1602939626_da32efc84e.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_PLAYLIST_EXPANDED= 
			"com.TellaLin.Audioplayer_1602939626_da32efc84e.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_OPERATION_ERROR= 
			"com.TellaLin.Audioplayer_1602939626_da32efc84e.PlaylistManager.broadcast.ERROR";
	private static final String EXTRA_PLAYLIST_ID= 
			"com.TellaLin.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILENAME= 
			"com.TellaLin.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_STATUS= 
			"com.TellaLin.PlaylistManager.extra.STATUS";
	
	// the prefix of this service's actions
	public static String getActionPrefix(){
		return "com.TellaLin.Audioplayer_1602939626_da32efc84e.PlaylistManager.";
	}
	
	private LocalBroadcastManager broadcaster;
	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status= PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile boolean cancelled;	
	/**
	 * Static so the last loaded or expanded playlist outlives this service instance, which stops
	 * after each batch of intents; a later expand or save intent works on it.
	 */
	private static Playlist loadedPlaylist;
	
	///////////////////////////////////////////////////////////////////////////////////////////////
	// static methods
	///////////////////////////////////////////////////////////////////////////////////////////////
	static boolean isLoadingOrExpanding(ContextWrapper p_context) {
		PlaylistStatus status= readStatus(p_context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper p_context) {
		return readStatus(p_context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper p_context) {
		PlaylistStatus status= readStatus(p_context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * The status lives in SharedPreferences so other components can query it even when the service
	 * is not running. The stored string must be a PlaylistStatus name, because valueOf throws on
	 * any other value.
	 */
	static PlaylistStatus readStatus(ContextWrapper p_context) {
		PlaylistStatus status= PlaylistStatus.UNKNOWN;
		SharedPreferences settings= p_context.getSharedPreferences(PLAYLIST_PREFS_NAME, 
				Context.MODE_PRIVATE);
		if ((settings != null) && settings.contains("STATUS")) {
			status= PlaylistStatus.valueOf(settings.getString("STATUS", 
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	// returns an intent to load a playlist file (but does not load it!)
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent= new Intent(ACTION_LOAD_PLAYLIST, null, context, 
				Audioplayer_1602939626_da32efc84e_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 makes loadPlaylist accept a file of any age, so this intent never
		// produces STALE.
		intent.putExtra(MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	// keeps the previously loaded playlist in case a save is requested
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist= playlist;
	}
	
	// returns the previously loaded playlist, or null 
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}


	
	///////////////////////////////////////////////////////////////////////////////////////////////
	// Service methods
	///////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public void onCreate() {
    	super.onCreate();
    	// Get a handle to the broadcaster. 
    	broadcaster= LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
        // effect while the worker thread is still busy. The cancel intent is still passed on and
        // later reaches onHandleIntent, where it does nothing.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
        	cancelled= true;
        	if (playlistLoader != null) {
        		playlistLoader.state= Playlist.PlaylistLoader.State.CANCELLED;
        	}
        	if (playlistExpander != null) {
        		playlistExpander.cancel();
        	}
        	// once cancelled, the service is stopped
        	stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
    	String action= intent.getAction();
    	if (ACTION_LOAD_PLAYLIST.equals(action)) {
    		setStatus(PlaylistStatus.LOADING);
    		final String filename= intent.getStringExtra(EXTRA_FILENAME);
    		// 1000 * 60 * 60 * 24 = 86,400,000 ms. It is used only when the intent has no max-age
    		// extra.
    		final long ONE_DAY_MILLISECS= 1000 * 60 * 60 * 24;
    		final long maxAgeTimeout= intent.getLongExtra(MAX_AGE_MILLISECS,
    				ONE_DAY_MILLISECS);
    		if ((filename == null) || ("".equals(filename))) {
    			setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
    			return;
    		}
    		// After this call, status holds FRESH, STALE, NOT_FOUND or ERROR_LOADING. It stays
    		// LOADING if the file was cancelled.
    		Playlist loaded= loadPlaylist(filename, maxAgeTimeout);
    		// The loads could take long enough that cancelled isn't updated until now.
			if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			} else if (loaded != null) {
	    		if (loaded != null) {
	    	    	Intent intentBroadcast= new Intent();
	    	    	intentBroadcast.setAction(ACTION_PLAYLIST_LOADED);
	    	    	intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
	    			// The static field is set before broadcasting, so receivers that call
	    			// getLoadedPlaylist get the new playlist.
	    			loadedPlaylist= loaded;
	    	    	intentBroadcast.putExtra(EXTRA_FILENAME, filename);
	    	    	intentBroadcast.putExtra(EXTRA_PLAYLIST_ID, loaded.id);
	    	        broadcaster.sendBroadcast(intentBroadcast);		    			
	    		}
			} else {
				Intent intentBroadcast= new Intent();
				intentBroadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
				intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
				// The status name tells receivers why nothing loaded. An invalid file reports
				// ERROR_LOADING here.
				intentBroadcast.putExtra(EXTRA_STATUS, status.name());
				intentBroadcast.putExtra(EXTRA_FILENAME, filename);
	            broadcaster.sendBroadcast(intentBroadcast);
			}
    	} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
        	setStatus(PlaylistStatus.EXPANDING);
    		// A local copy is taken because the static field can be replaced by another call. Its
    		// id is kept for the error broadcasts below.
    		Playlist loadedPlaylistCopy= loadedPlaylist;
    		if (loadedPlaylistCopy == null) {
    			setStatus(PlaylistStatus.ERROR_EXPANDING);
    			broadcastError(null, null);
    			return;
    		}
    		String loadedId= loadedPlaylistCopy.id;
    		// All four resource ids must be supplied. A missing extra yields 0, which
    		// getStringArray cannot resolve.
    		final int filesResId= intent.getIntExtra(FILES_RES_ID, 0);
    		final int titlesResId= intent.getIntExtra(TITLES_RES_ID, 0);
    		final int descriptionsResId= intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
    		final int trackTypesResId= intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
    		String saveFilename= intent.getStringExtra(EXTRA_FILENAME);
    		// Only an empty filename turns saving off. A null filename with the flag set still
    		// calls savePlaylist, which then reports ERROR_SAVING.
    		final boolean saveAfterExpanding= !"".equals(saveFilename) && 
    				intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);
    		Playlist expanded= null;
			// The loads could take long enough that cancelled isn't updated until now.
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null,  // expanding a playlist doesn't set a filename
						loadedPlaylistCopy.id);
				return;
			} else {
				expanded= expandPlaylist(loadedPlaylistCopy, filesResId, titlesResId, 
						descriptionsResId, trackTypesResId);
			}
			// A cancel during expansion returns here, so neither the EXPANDED broadcast nor the
			// save happens.
			if ((playlistExpander != null) && playlistExpander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, // expanding a playlist doesn't set a filename
						loadedId);
				return;
			}
			if (expanded != null) {
				setStatus(PlaylistStatus.EXPANDED);
		    	AudioService.playlistExpanded(expanded);

		        if (expanded != null) {
		            Intent intentBroadcast= new Intent();
		            intentBroadcast.setAction(ACTION_PLAYLIST_EXPANDED);
		            intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		            // The expanded playlist replaces the loaded one, so a later save intent writes
		            // the expanded tracks.
		            loadedPlaylist= expanded;
		    		intentBroadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
		            broadcaster.sendBroadcast(intentBroadcast);
		        }

		        if (saveAfterExpanding) {
		        	savePlaylist(expanded, saveFilename);
		        }
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, loadedId);
			}
    	} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
        	setStatus(PlaylistStatus.SAVING);
    		String saveFilename= intent.getStringExtra(EXTRA_FILENAME);
    		// If no playlist was loaded, or the filename is null or empty, savePlaylist reports
    		// ERROR_SAVING.
    		savePlaylist(loadedPlaylist, saveFilename);
    	} else if (ACTION_CANCEL.equals(action)) {
    		// cancelling is handled in onStartCommand
    	}
    }

    /**
     * savePlaylist also keeps its work in playlistLoader, so a running save is left alone while a
     * running load is cancelled.
     */
    @Override
    public void onDestroy() {
    	// stop a running load unless saving, and cancel a running expand
    	if ((status != PlaylistStatus.SAVING) && (playlistLoader != null) && 
    			(playlistLoader.isRunning() || playlistLoader.isPending())) {
    		playlistLoader.state= Playlist.PlaylistLoader.State.CANCELLED;
    	}
    	if ((playlistExpander != null) && 
    			(playlistExpander.isRunning() || playlistExpander.isPending())) {
    		playlistExpander.cancel();
    	}
    	super.onDestroy();
    }


	///////////////////////////////////////////////////////////////////////////////////////////////
	// helpers
	///////////////////////////////////////////////////////////////////////////////////////////////
    // loads one playlist file
    private Playlist loadPlaylist(String filename, long maxAgeTimeout) {
		Playlist playlist= null;
		playlistLoader= new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
	        try {
	        	// Age is measured from when loading started to the saved time recorded in the
	        	// file. With the one-day default, a file saved 25 hours earlier is STALE. A
	        	// negative age, where the saved time is later than now, is also stale unless
	        	// maxAgeTimeout <= 0.
	        	long timeLoadingStarted= System.currentTimeMillis();
	        	playlistLoader.load(this, filename);
	        	if (playlistLoader.isCancelled() || playlistLoader.isInvalid()) {
	        		// cancelled or not a playlist
	        		if (!playlistLoader.isCancelled()) {
	        			setStatus(PlaylistStatus.ERROR_LOADING);
	        		}
	        		return null;
	        	}
	        	long ageMillisecs= timeLoadingStarted - playlistLoader.savedTime;
	        	if ((maxAgeTimeout <= 0) || ((ageMillisecs >= 0) && (ageMillisecs <= maxAgeTimeout))) {
		        	playlist= playlistLoader.createPlaylist(this);
		            // FRESH is recorded before AudioService is told about the playlist.
		            setStatus(PlaylistStatus.FRESH);
		            AudioService.playlistLoaded(playlist);
	        	} else {
	            	// This file won't be deleted, just marked stale.
	            	setStatus(PlaylistStatus.STALE);
	        	}
	        } catch (FileNotFoundException e) {
	        	setStatus(PlaylistStatus.NOT_FOUND);
	        } catch (IOException e) {
				e.printStackTrace();
            	setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
    }

    // save the playlist to the input file
    private void savePlaylist(Playlist loadedPlaylist, String saveFilename) {
		if ((loadedPlaylist != null) && (saveFilename != null) && (!"".equals(saveFilename))) {
			setStatus(PlaylistStatus.SAVING);
			// This replaces any earlier loader, so onStartCommand and onDestroy act on the save
			// loader from here on.
			playlistLoader= new Playlist.PlaylistLoader(loadedPlaylist);
			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.save(this, saveFilename);
				setStatus(PlaylistStatus.SAVED);
		    	broadcastSaved(saveFilename);
		        return;
		    } catch (IOException e) {
		    	e.printStackTrace();
			}
		}
		// This is reached on a null playlist, a null or empty filename, or an IOException.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(saveFilename, null);			
	}

    /**
     * The field serves this instance. The preference serves readStatus callers outside it. Callers
     * must set the status before broadcastError, which broadcasts the current field value.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status= status;
    	writeStatus("STATUS", status);
    }
    
    private void writeStatus(String key, PlaylistStatus value) {
		SharedPreferences settings= getSharedPreferences(PLAYLIST_PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor= settings.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously on the worker thread, so readStatus sees the new
				// value as soon as setStatus returns.
				editor.commit();		
			}
		}
    }
    
    // expands the given playlist with the tracks from the resource arrays
    private Playlist expandPlaylist(Playlist playlist, int filesResId, int titlesResId, 
    		int descriptionsResId, int trackTypesResId) {
		Playlist expanded= null;
		// Expansion fails quietly with null if resources are unavailable. The caller then reports
		// ERROR_EXPANDING.
		Resources resources= getResources();
		if (resources == null) {
			return null;
		}
		if (playlist != null) {
			playlistExpander= new Playlist.PlaylistExpander(playlist.id, 
					playlist.name);
			if (playlistExpander != null) {	
				String[] files= resources.getStringArray(filesResId);
				String[] titles= resources.getStringArray(titlesResId);
				String[] descriptions= resources.getStringArray(descriptionsResId);
				String[] trackTypes= resources.getStringArray(trackTypesResId);
				// preserve data in playlist object from whence it came
				playlistExpander.creator= playlist.creator;
				playlistExpander.info= playlist.info;
				playlistExpander.annotation= playlist.annotation;
				playlistExpander.image= playlist.image;
	        	expanded= playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
			}
		}   
        return expanded;
    }


    ///////////////////////////////////////////////////////////////////////////////////////////////
  	// helpers
  	///////////////////////////////////////////////////////////////////////////////////////////////
   // Broadcast a message about any errors
    private void broadcastError(String filename, String playlistId) {
		Intent intentBroadcast= new Intent();
		intentBroadcast.setAction(ACTION_PLAYLIST_OPERATION_ERROR);
		intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		intentBroadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intentBroadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intentBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
        broadcaster.sendBroadcast(intentBroadcast);		
    }

    // Broadcast a message about the save
    private void broadcastSaved(String filename) {
    	Intent intentBroadcast= new Intent();
    	intentBroadcast.setAction(ACTION_PLAYLIST_SAVED);
    	intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
    	intentBroadcast.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intentBroadcast);		
    }

}
