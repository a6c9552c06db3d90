/*
 * Runs playlist load, expand and save jobs one at a time on an IntentService worker thread,
 * picking the job by intent action in onHandleIntent. Each step records a PlaylistStatus in a
 * volatile field and in SharedPreferences, so the static helpers readStatus, isLoading and the
 * like can report progress to other components. Results go out as local broadcasts. The static
 * currentPlaylist links the jobs: LOAD sets it, EXPAND reads it and replaces it with the expanded
 * copy, and SAVE writes it out. CANCEL is caught in onStartCommand on the main thread, which flags
 * the live loader and expander that the worker checks later.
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

public class Audioplayer_1602939629_12fa6363c8_PlaylistManager extends IntentService{

	/**
	 * Lives on the class rather than an instance, so it outlasts any one service instance and is
	 * what the static getCurrentPlaylist returns.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
	 * them on the main thread to cancel the running job.
	 */
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander expander = null;
	
	/**
	 * Set by a CANCEL intent on the main thread; the worker checks it after loading and before
	 * expanding.
	 */
	private volatile boolean cancelled = false;
	
	/**
	 * In-memory copy of the last status, used for the status extra in error and not-loaded
	 * broadcasts; other components read the persisted copy instead.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager broadcaster;
	
	private static final String PACKAGE_PREFIX = "com.TellaLin.Audioplayer_1602939629_12fa6363c8";
	private static final String PREFERENCES_NAME = PACKAGE_PREFIX + ".PlaylistManager";
	private static final String ACTION_PREFIX = PACKAGE_PREFIX + ".PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.TellaLin.PlaylistManager.extra.";
	
	private static final String STATUS_KEY = "STATUS";
	
	/**
	 * LOAD_OPERATION_FILENAME, SAVE_OPERATION_NAME, ERROR_FILENAME and PATH all resolve to the
	 * same key, so a location put under one can be read under any other; ERROR_PLAYLIST_ID and
	 * PLAYLIST_ID likewise share a key.
	 */
	private static final String LOAD_OPERATION_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String LOAD_OPERATION_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String SAVE_OPERATION_NAME = EXTRA_PREFIX + "FILENAME";
	private static final String ERROR_TYPE = EXTRA_PREFIX + "STATUS";
	private static final String ERROR_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String ERROR_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String PATH = EXTRA_PREFIX + "FILENAME";
	private static final String PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String FILES_RESOURCE_ARRAY_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String TITLES_RESOURCE_ARRAY_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String DESCRIPTIONS_RESOURCE_ARRAY_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String TRACK_TYPES_RESOURCE_ARRAY_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	private static final String PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";	
	private static final String PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";	
	private static final String PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";	
	private static final String PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";	
	private static final String ERROR = ACTION_PREFIX + "broadcast.ERROR";
	
	private static final String LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	/**
	 * The max age of 0 makes loadPlaylist accept the playlist however old it is, whereas an intent
	 * lacking this extra gets the one-day default in onHandleIntent.
	 */
	static Intent createLoadIntent(Context context, String location){
		
		Intent intent = new Intent(LOAD, null, context, Audioplayer_1602939629_12fa6363c8_PlaylistManager.class);
		intent.putExtra(LOAD_OPERATION_FILENAME, location);
		intent.putExtra(LOAD_OPERATION_MAX_AGE_MILLISECS, 0L);
		
		return intent;
		
	}
	
	/**
	 * Returns null unless the playlist was read. Status ends as FRESH, STALE, NOT_FOUND or
	 * ERROR_LOADING, also when the loader reported an error, or stays unchanged if the loader was
	 * cancelled.
	 */
	private Playlist loadPlaylist(String location, long maxAgeMillis){
		
		Playlist localPlaylist = null;
		// Kept in the field rather than a local so onStartCommand and onDestroy can set its cancel
		// mode while open or readPlaylist runs.
		loader = new Playlist.PlaylistLoader(); 
		
		if(loader != null){
			
			PlaylistStatus errorStatus = PlaylistStatus.UNKNOWN;
			
			try{
				
				// The time is taken before open, so the age is measured from when loading started.
				long currentTimeMillis = System.currentTimeMillis();
				loader.open(this, location);
				
				if(!loader.isCancelled() && !loader.hasError()){
				
					long playlistAge = currentTimeMillis - loader.timestamp;
					
					// Example: with maxAgeMillis 86,400,000 and a timestamp two hours old,
					// playlistAge is 7,200,000 and the playlist is read as FRESH. A timestamp in
					// the future gives a negative age, which counts as STALE unless maxAgeMillis
					// is 0 or less.
					if(maxAgeMillis <= 0 || (playlistAge >= 0 && playlistAge <= maxAgeMillis)){
						
						localPlaylist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						
						// AudioService is told here, before onHandleIntent sets currentPlaylist
						// and sends the loaded broadcast.
						AudioService.onPlaylistLoaded(localPlaylist);
						
					}else{
						
						setStatus(PlaylistStatus.STALE);
						
					}	
				
				}else if(!loader.isCancelled()){
					errorStatus = PlaylistStatus.ERROR_LOADING;
				}
			}catch(FileNotFoundException e){
				errorStatus = PlaylistStatus.NOT_FOUND;
			}catch(IOException e){
				e.printStackTrace();
				errorStatus = PlaylistStatus.ERROR_LOADING;
			}
			
			// errorStatus stays UNKNOWN unless an exception was caught or the loader reported an
			// error, so the status set above is kept.
			if(errorStatus != PlaylistStatus.UNKNOWN){
				setStatus(errorStatus);
			}
			
		}
		
		return localPlaylist;
		
	}

	static PlaylistStatus readStatus(ContextWrapper context){
		
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		
	    // A missing key, as before any job has run, yields UNKNOWN. The stored text comes from
	    // name() in saveStatus, so valueOf finds a matching constant.
	    if(settings != null && settings.contains(STATUS_KEY)){
	    	status = PlaylistStatus.valueOf(settings.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
	    }

		return status;
	}
	
	public static String getActionPrefix(){
		return ACTION_PREFIX;
	}
	
	static void setCurrentPlaylist(Playlist playlist){
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist(){
		return currentPlaylist;
	}

	static boolean isLoading(ContextWrapper context){
		
		PlaylistStatus status = readStatus(context);
		// EXPANDING also counts as loading, so callers that wait on a load also wait out an
		// expansion.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper context){
		
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
		
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context){
		
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
		
	}
	
	private void savePlaylist(Playlist playlist, String location){
		
		// A null playlist or a null or empty location skips straight to the ERROR_SAVING tail
		// below.
		if(playlist != null && location != null && !location.equals("")){
			
			setStatus(PlaylistStatus.SAVING);
			// Stored in the field so a CANCEL can flag the write; onDestroy leaves it alone while
			// status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
		
			if(loader == null) return;
			
			try{
		    	
		    	loader.write(this, location);
		    	setStatus(PlaylistStatus.SAVED);
		    	broadcastPlaylistSaved(location);
		    	// Returning here keeps a successful save from reaching the error tail; an
		    	// IOException falls through to it.
		    	return;
		    	
		    }catch(IOException e){
		    	e.printStackTrace();
		    }
		
		}
		
    	setStatus(PlaylistStatus.ERROR_SAVING);
    	broadcastError(location, null);
    	
	}

	private void setStatus(PlaylistStatus status){
		
		// The field is set first, then the preferences. commit writes synchronously, so readStatus
		// in another component sees the new status once this returns.
		this.status = status;
		saveStatus(STATUS_KEY, status);
		
	}
	
	private void broadcastPlaylistSaved(String saveLocation){

		Intent intent = new Intent();
		
		intent.setAction(PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(SAVE_OPERATION_NAME, saveLocation);
		
		broadcaster.a(intent);
		
	}
	
	/**
	 * The status parameter is the preference key, not a status value; setStatus passes STATUS_KEY.
	 */
	private void saveStatus(String status, PlaylistStatus value){
	
		SharedPreferences settings = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);			
		
		if(settings != null){
			
			SharedPreferences.Editor editor = settings.edit();
			
			if(editor != null){
				
				editor.putString(status, value.name());
			    editor.commit();
			    
			}
			
		}
	
	}
	
	private void broadcastError(String filename, String playlistId){
	
		Intent intent = new Intent();
		
		intent.setAction(ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the current status field, so each caller in this class calls setStatus with the
		// error status before calling this method.
		intent.putExtra(ERROR_TYPE, status.name());
		
		if(filename != null){
			intent.putExtra(ERROR_FILENAME, filename);
		}
		
		if(playlistId != null){
			intent.putExtra(ERROR_PLAYLIST_ID, playlistId);
		}
		
		broadcaster.a(intent);
	
	}
	
	public Audioplayer_1602939629_12fa6363c8_PlaylistManager() {
		
		// IntentService uses this name for its worker thread.
		super("Audioplayer_1602939629_12fa6363c8_PlaylistManager");
		
	}

	@Override
	public void onCreate(){
	
		super.onCreate();
		
		// Set before any intent is handled; every broadcast in this class goes through this
		// instance.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

    @Override
    public void onDestroy() {
    	
    	// On teardown, an in-progress read or write is flagged cancelled unless status is SAVING,
    	// and a started or running expander is cancelled.
    	if(status != PlaylistStatus.SAVING && loader != null && (loader.isReading() || loader.isWriting())){
    		loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
    	}
    	
    	if(expander != null && (expander.isStarted() || expander.isRunning())){
    		expander.cancel();
    	}

        super.onDestroy();
    }

	@Override
	protected void onHandleIntent(Intent intent) {
		
		if(intent != null){
	
			// Runs on the single worker thread, so LOAD, EXPAND and SAVE intents are handled one
			// after another in arrival order.
			final String action = intent.getAction();	
			
			if(LOAD.equals(action)) {
	
				// LOADING is persisted first so isLoading reports true to other components for the
				// whole load.
				setStatus(PlaylistStatus.LOADING);
				
				final String location = intent.getStringExtra(LOAD_OPERATION_FILENAME);
				// The default when the extra is absent is 1000 * 60 * 60 * 24 = 86,400,000 ms, one
				// day.
				final long maxAgeMilliSecs = intent.getLongExtra(LOAD_OPERATION_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
	
				if(location == null || location.equals("")){
					
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(location, null);
					return;
				
				}
				
				Playlist localPlaylist = loadPlaylist(location, maxAgeMilliSecs);
				
				// Checked after loadPlaylist returns because CANCEL sets these flags from the main
				// thread while loading runs; a cancelled load is reported as CANCELLED_LOADING and
				// its result is dropped.
				if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())){
					
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(location, null);
					return;
					
				}
				
				if(localPlaylist != null){
					
					if(localPlaylist != null){
					
						Intent loadedIntent = new Intent();
						loadedIntent.setAction(PLAYLIST_LOADED);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						// currentPlaylist is set before the broadcast, so receivers that call
						// getCurrentPlaylist get the new playlist.
						currentPlaylist = localPlaylist;
						
						loadedIntent.putExtra(PATH, location);
						loadedIntent.putExtra(PLAYLIST_ID, localPlaylist.id);
						
						broadcaster.a(loadedIntent);
					
					}
					
				} else{
					
					Intent notLoadedIntent = new Intent();
					notLoadedIntent.setAction(PLAYLIST_NOT_LOADED);
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Status here is whatever loadPlaylist left: STALE, NOT_FOUND or
					// ERROR_LOADING.
					notLoadedIntent.putExtra(ERROR_TYPE, status.name());
					notLoadedIntent.putExtra(ERROR_FILENAME, location);
					
					broadcaster.a(notLoadedIntent);
					
				}	
			
			}else if(EXPAND.equals(action)){
				
				setStatus(PlaylistStatus.EXPANDING);
				
				// Read once, so the whole job works on one playlist even if setCurrentPlaylist
				// changes the static field meanwhile.
				final Playlist expansionSubject = currentPlaylist;
				
				if(expansionSubject == null){
					
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				
					return;
				
				}
				
				final String subjectPlaylistId = expansionSubject.id;
				Playlist expansion = null;
				
				// Each of the four ids must name a string-array resource, because getStringArray
				// throws Resources.NotFoundException for an id that does not exist.
				final int fileResArrayId = intent.getIntExtra(FILES_RESOURCE_ARRAY_ID, 0);
				final int titleResArrayId = intent.getIntExtra(TITLES_RESOURCE_ARRAY_ID, 0);
				final int descResArrayId = intent.getIntExtra(DESCRIPTIONS_RESOURCE_ARRAY_ID, 0);
				final int trackTypeResArrayId = intent.getIntExtra(TRACK_TYPES_RESOURCE_ARRAY_ID, 0);
		        final String saveLocation = intent.getStringExtra(PATH);
		        // Only an empty string blocks saving here. A null location with the flag set still
		        // reaches savePlaylist, which then ends as ERROR_SAVING.
		        final boolean save = !"".equals(saveLocation) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);
				
				if(cancelled){
					
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, expansionSubject.id);
				
					return;
				
				}else{
					
					final Resources res = (expansionSubject != null)?
										getResources(): null;
					
					if(res != null){
						
						expander = new Playlist.PlaylistExpander(expansionSubject.id, expansionSubject.name);
								
						if(expander != null){
							
							final String[] files = res.getStringArray(fileResArrayId);
							final String[] titles = res.getStringArray(titleResArrayId);
							final String[] descriptions = res.getStringArray(descResArrayId);
							final String[] trackTypeSpecifiers = res.getStringArray(trackTypeResArrayId);
							
							// The expansion keeps the subject's id, name, description, genre,
							// author and artwork; its tracks come from the four resource arrays.
							expander.description = expansionSubject.description;
							expander.genre = expansionSubject.genre;
							expander.author = expansionSubject.author;
							expander.artwork = expansionSubject.artwork;
							
							expansion = expander.addTracks(files, titles, descriptions, trackTypeSpecifiers).build();
							
						}
							
					}
					
				}
				
				// A CANCEL that arrived during addTracks or build is caught here, and the built
				// expansion is discarded.
				if(expander != null && expander.isCancelled()){
				
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, subjectPlaylistId);
				
					return;
				
				}
				
				if(expansion != null){
					
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the expansion; currentPlaylist is replaced with it
					// below.
					AudioService.onPlaylistExpanded(expansion);
					
					if(expansion != null){
						
						Intent expandedIntent = new Intent();
						expandedIntent.setAction(PLAYLIST_EXPANDED);
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						currentPlaylist = expansion;
						
						expandedIntent.putExtra(PLAYLIST_ID, expansion.id);
						
						broadcaster.a(expandedIntent);
					
					}
					
			     	// Saving moves the status on from EXPANDED to SAVING, then to SAVED or
			     	// ERROR_SAVING.
			     	if(save){
			    	
			    		savePlaylist(expansion, saveLocation);
			    		
			    	}
					
				}else{
					
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, subjectPlaylistId);
				
				}
				
				
			}else if(SAVE.equals(action)){
				
				setStatus(PlaylistStatus.SAVING);
				// savePlaylist sets SAVING again when its inputs are valid; a null currentPlaylist
				// ends as ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(PATH));
			
			}else if(CANCEL.equals(action)){
				
				// cancellation is handled in onStartCommand
				
			}
			
		}
	
	}
	
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		
	   // Runs on the main thread before the intent is queued, so CANCEL takes effect while the
	   // worker is still busy. super then queues the intent, and onHandleIntent ignores CANCEL.
	   if(intent != null){
		   
		   final String action = intent.getAction();
		   
		   if(CANCEL.equals(action)){
			   
			   cancelled = true;
			   
			   if(loader != null){
				   loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
			   }
			   
			   if(expander != null){
				   expander.cancel();
			   }
			   
			   // Stopping leads to onDestroy, which flags the loader and expander again.
			   stopSelf();
		   
		   }
		   
	   }
	   
       return super.onStartCommand(intent, flags, startId);
       
    }

}
