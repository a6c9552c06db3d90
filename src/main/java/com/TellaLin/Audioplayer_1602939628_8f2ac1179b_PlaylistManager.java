/*
 * Runs playlist work (loading from a file, expanding from string-array resources, saving) on an
 * IntentService worker thread and reports each outcome to the app through LocalBroadcastManager.
 * Every step records a PlaylistStatus both in a volatile field and in SharedPreferences, so the
 * static readStatus, isLoading, isExpanding and isBusy helpers can query progress without a
 * service instance. A successful load or expand replaces the static currentPlaylist, which later
 * expand and save requests use as their input. ACTION_CANCEL is handled on the main thread in
 * onStartCommand, which sets flags that the worker checks and then asks the service to stop;
 * onDestroy cancels any loader or expander still active.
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

/**
 * IntentService queues incoming intents and passes them to onHandleIntent one at a time on a
 * single worker thread.
 */
public class Audioplayer_1602939628_8f2ac1179b_PlaylistManager extends IntentService {
    private static final String CUSTOM_PREFIX       = "com.TellaLin.";
    /**
     * Used as the SharedPreferences file name and as the base for action and broadcast names;
     * getPrefix returns it with a trailing dot.
     */
    static final String PREFIX = "com.TellaLin.Audioplayer_1602939628_8f2ac1179b.PlaylistManager";
    // The SharedPreferences file name used internally by the PlaylistManager:
    static final String PREFS_NAME = PREFIX;

    // Extras for Intents:
    public static final String EXTRA_PREFIX                     = CUSTOM_PREFIX + "PlaylistManager.extra";
    /**
     * Carries PlaylistStatus.name() in error and not-loaded broadcasts, so receivers can tell why
     * an operation failed.
     */
    private static final String EXTRA_STATUS                    = EXTRA_PREFIX + ".STATUS";
    static final String EXTRA_FILENAME                          = EXTRA_PREFIX + ".FILENAME";
    /**
     * A long in milliseconds. loadIntent sends 0, meaning any age is accepted; when the extra is
     * absent, onHandleIntent uses one day.
     */
    static final String EXTRA_MAX_AGE_MILLISECS                 = EXTRA_PREFIX + ".MAX_AGE_MILLISECS";
    static final String EXTRA_SAVE_AFTER_EXPANDING              = EXTRA_PREFIX + ".SAVE_AFTER_EXPANDING";
    /**
     * These four extras are resource ids of string arrays read by ACTION_EXPAND; an absent extra
     * is read as 0.
     */
    static final String EXTRA_FILES_RES_ID                      = EXTRA_PREFIX + ".FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID                     = EXTRA_PREFIX + ".TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID               = EXTRA_PREFIX + ".DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID                = EXTRA_PREFIX + ".TRACK_TYPES_RES_ID";
    static final String EXTRA_PLAYLIST_ID                       = EXTRA_PREFIX + ".PLAYLIST_ID";

    // Actions for Intents:
    static final String ACTION_PREFIX                           = PREFIX + ".action";
    /**
     * LOAD, SAVE and EXPAND are handled in onHandleIntent, and CANCEL in onStartCommand.
     */
    public static final String ACTION_LOAD                      = ACTION_PREFIX + ".LOAD";
    public static final String ACTION_SAVE                      = ACTION_PREFIX + ".SAVE";
    public static final String ACTION_CANCEL                    = ACTION_PREFIX + ".CANCEL";
    public static final String ACTION_EXPAND                    = ACTION_PREFIX + ".EXPAND";

    // Broadcasts:
    private static final String BROADCAST_PREFIX                = PREFIX + ".broadcast";
    // Loading
    public static final String BROADCAST_PLAYLIST_LOADED        = BROADCAST_PREFIX + ".PLAYLIST_LOADED";
    /**
     * Sent when a load returns no playlist and was not cancelled, with EXTRA_STATUS and
     * EXTRA_FILENAME.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED    = BROADCAST_PREFIX + ".PLAYLIST_NOT_LOADED";
    // Saving
    public static final String BROADCAST_PLAYLIST_SAVED         = BROADCAST_PREFIX + ".PLAYLIST_SAVED";
    // Expanding
    public static final String BROADCAST_PLAYLIST_EXPANDED      = BROADCAST_PREFIX + ".PLAYLIST_EXPANDED";
    // Errors
    public static final String BROADCAST_ERROR          = BROADCAST_PREFIX + ".ERROR";

    /**
     * Static, so it outlives any single service instance. Load, expand and setCurrentPlaylist
     * write it; expand and save read it.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread writes it while onDestroy, on the main thread, reads it.
     * setStatus keeps it equal to the value persisted under "STATUS".
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by ACTION_CANCEL and checked after a load and before an expand.
     */
    private volatile boolean cancelled;
    /**
     * The loader used by the latest load or save, kept so that onStartCommand and onDestroy can
     * mark it CANCELLED from the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Assigned in onCreate. Every broadcast goes through it, so receivers must be registered with
     * the app's LocalBroadcastManager.
     */
    private LocalBroadcastManager localBroadcastManager;

    public Audioplayer_1602939628_8f2ac1179b_PlaylistManager() {
    	super("Audioplayer_1602939628_8f2ac1179b_PlaylistManager");
    }

	// Creates an Intent that starts this IntentService to load a playlist:
	static Intent loadIntent(Context context, String filename) {
    	Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1602939628_8f2ac1179b_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the freshness check in loadPlaylist.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Opens the file, then reads the playlist only if the file is fresh enough. It returns null
     * when the file is stale, missing, failed or cancelled, and sets the matching status. Example:
     * with a max age of 86400000 and a file timestamp 90000000 ms before now, age > max, so the
     * status becomes STALE and the method returns null.
     */
    private Playlist loadPlaylist(String playlistId, long maxPlaylistAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();  // hold a reference so that onDestroy() can cancel it
    	if (loader != null) {
            try {
                // The time is taken before open, so the age is measured from the start of the
                // call.
                long now = System.currentTimeMillis();
                loader.open(this, playlistId);
                // If the loader was cancelled, neither branch sets a status and LOADING remains;
                // onHandleIntent then reports CANCELLED_LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // A timestamp in the future gives a negative age, which is rejected unless the
                    // max age is 0 or less.
                    long age = now - loader.timestamp;
                    // A maximum age of 0 or less accepts a playlist of any age
                    if(maxPlaylistAgeMillisecs <= 0L || (age >= 0 && age <= maxPlaylistAgeMillisecs)) {
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist before onHandleIntent sends the
                        // LOADED broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else setStatus(PlaylistStatus.STALE);
                }
                else if(!loader.isCancelled()) setStatus(PlaylistStatus.ERROR_LOADING);
            } catch(FileNotFoundException e) {
                // A missing file is recorded as NOT_FOUND, separate from other I/O errors, which
                // become ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch(IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the persisted status, so any component with a Context can query it. If nothing is
     * stored, it returns UNKNOWN; a stored name that is not a PlaylistStatus constant makes
     * valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, 0);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as loading.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Loading alone does not count as busy; only SAVING and EXPANDING do.
     */
    static boolean isBusy(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    public static String getPrefix() {
    	return PREFIX + ".";
    }

    static void setCurrentPlaylist(Playlist playlist) {
    	Audioplayer_1602939628_8f2ac1179b_PlaylistManager.currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }

    /**
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING. Otherwise it writes
     * through a loader that wraps the playlist and broadcasts SAVED or ERROR.
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	if(playlist == null || filename == null || "".equals(filename))
    	{
            setStatus(PlaylistStatus.ERROR_SAVING);
            // broadcastError reads the status field, so setStatus has to run first for the
            // broadcast to carry ERROR_SAVING.
            broadcastError(filename, null);
            return;
    	}
    	setStatus(PlaylistStatus.SAVING);
    	// This replaces any earlier loader. Because the status is SAVING, onDestroy will not
    	// cancel this one.
    	loader = new Playlist.PlaylistLoader(playlist);  // hold a reference so that onDestroy() can see it
    	if(loader == null) return;
		try {
    		loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
		} catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
		}
    }

    /**
     * Updates the field and the preference together, so in-process callers and readStatus agree.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
    	putStatus("STATUS", status);
    }

    private void putStatus(String key, PlaylistStatus status) {
    	SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 0);
        if(prefs == null) return;
        SharedPreferences.Editor editor = prefs.edit();
        if(editor == null) return;
        editor.putString(key, status.name());
        // commit writes synchronously, so a readStatus call after setStatus returns sees the new
        // value.
        editor.commit();
    }

    private void broadcastSaved(String filename) {
    	Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);  // used for registered receivers
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Always includes the current status. The filename and playlist id are added only when they
     * are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
    	Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);  // used for registered receivers
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null) broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if(playlistId != null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must run before any broadcast; IntentService calls onCreate before it delivers the first
        // intent.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Marks a running or waiting loader as cancelled, unless a save is in progress, and cancels a
     * running or waiting expander.
     */
    @Override
    public void onDestroy() {
        // Cancel pending work, unless a save is in progress
        if(status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isWaiting()))
        	loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if(expander != null && (expander.isRunning() || expander.isWaiting()))
        	expander.cancel();
        super.onDestroy();
    }

    /**
     * Each branch sets a starting status, runs the work, sets a final status and then broadcasts,
     * so receivers see the final status in EXTRA_STATUS.
     */
    @Override
    protected void onHandleIntent(Intent intent) {  // executes on worker thread
        if(intent != null) {
            final String action = intent.getAction();
            if(ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
        		// default maximum age of a playlist on disk (1000 * 60 * 60 * 24 == one day):
        		final long maxPlaylistAgeMillisecs = intent.getLongExtra(
        				EXTRA_MAX_AGE_MILLISECS, 86400000L);
        		// A null or empty filename fails before any loader is created.
        		if(filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
        			return;
        		}
                Playlist playlist = loadPlaylist(filename, maxPlaylistAgeMillisecs);
                // Cancellation is checked before success, so a cancelled load reports
                // CANCELLED_LOADING even if the playlist was read.
                if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
                else if(playlist != null) {
                    if(playlist != null) {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);  // used for registered receivers
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is updated before the broadcast, so a receiver that
                        // calls getCurrentPlaylist gets the new playlist.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
                else {
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);  // used for registered receivers
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status tells receivers why nothing was loaded: STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	Playlist playlist = null;
            	// A local snapshot of the static field, so a change to currentPlaylist during the
            	// expand does not affect this run.
            	final Playlist currentPlaylist = Audioplayer_1602939628_8f2ac1179b_PlaylistManager.currentPlaylist;
            	final String playlistId = currentPlaylist != null ? currentPlaylist.id : null;
            	int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            	int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            	int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            	int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	boolean saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            	// Saving is turned off only for an exactly empty filename. A null filename still
            	// reaches savePlaylist, which reports ERROR_SAVING.
            	saveAfterExpanding &= !"".equals(filename);
            	if(currentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
            		return;
            	} else if(cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
                    return;
            	} else {
            		final Resources res = getResources();
            		if(res != null) {
            			// The expander receives the current playlist's id and name, and then its
            			// source, options, format and extras, so the expanded playlist keeps those
            			// settings.
            			expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                		if(expander != null) {
            				String[] files = res.getStringArray(filesResId);
            				String[] titles = res.getStringArray(titlesResId);
            				String[] descriptions = res.getStringArray(descriptionsResId);
            				String[] trackTypes = res.getStringArray(trackTypesResId);
                			expander.source = currentPlaylist.source;
                			expander.options = currentPlaylist.options;
                			expander.format = currentPlaylist.format;
                			expander.extras = currentPlaylist.extras;
                    		playlist = expander.expand(files, titles, descriptions, trackTypes).getPlaylist();
                		}
            		}
            	}
                // Cancellation during expand takes precedence over a returned playlist.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
            	} else if(playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                	// AudioService is told first; currentPlaylist is then replaced and EXPANDED is
                	// broadcast before any save.
                	AudioService.onPlaylistExpanded(playlist);
                    if(playlist != null) {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);  // used for registered receivers
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        Audioplayer_1602939628_8f2ac1179b_PlaylistManager.currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                        		playlist.id);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                	// Optionally save the expanded playlist to file:
                	if(saveAfterExpanding) savePlaylist(playlist, filename);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// Saves the static currentPlaylist; if none exists, savePlaylist reports
            	// ERROR_SAVING.
            	savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
            	// Cancellation is handled in onStartCommand()
            }
        }
    }

    /**
     * Runs on the main thread as soon as an intent arrives, so a cancel takes effect without
     * waiting behind queued work. The cancel intent is still passed to super and queued, where
     * onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
        	final String action = intent.getAction();
            if(ACTION_CANCEL.equals(action)) {
            	cancelled = true;
            	// Inform the worker thread(s) that cancellation is requested:
                if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null) expander.cancel();
				// Requests that the service stop; onDestroy then cancels any loader or expander
				// still active.
				stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
