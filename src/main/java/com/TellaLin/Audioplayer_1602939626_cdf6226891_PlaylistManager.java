/*
 * Runs playlist work on an IntentService worker thread: LOAD reads a saved playlist file through
 * Playlist.PlaylistLoader, EXPAND rebuilds the current playlist from four string-array resources
 * through Playlist.PlaylistExpander, and SAVE writes the current playlist to a file. The static
 * currentPlaylist is what EXPAND and SAVE work on, so without a prior successful LOAD or
 * setCurrentPlaylist they end in ERROR_EXPANDING or ERROR_SAVING. Each step records a
 * PlaylistStatus both in the volatile status field and in private shared preferences, which the
 * static readStatus helpers read from other components. Outcomes go out as local broadcasts, and
 * CANCEL takes effect in onStartCommand rather than in the queue.
 */
package com.TellaLin;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1602939626_cdf6226891_PlaylistManager extends IntentService {
    /**
     * Every action and broadcast name is this prefix plus a suffix, so ACTION_LOAD is the prefix
     * followed by "action.LOAD"; the extra keys use a shorter prefix of their own.
     */
    private static final String PACKAGE_PREFIX = "com.TellaLin.Audioplayer_1602939626_cdf6226891.PlaylistManager.";
    public static String getPackagePrefix() { return PACKAGE_PREFIX; }
    private static final String ACTION_LOAD = getPackagePrefix() + "action.LOAD";
    private static final String EXTRA_FILENAME = "com.TellaLin.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.TellaLin.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String BROADCAST_PLAYLIST_LOADED = getPackagePrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getPackagePrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String EXTRA_PLAYLIST_ID = "com.TellaLin.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.TellaLin.PlaylistManager.extra.STATUS";
    private static final String ACTION_EXPAND = getPackagePrefix() + "action.EXPAND";
    private static final String EXTRA_FILES_RES_ID = "com.TellaLin.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.TellaLin.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.TellaLin.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.TellaLin.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.TellaLin.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String BROADCAST_PLAYLIST_EXPANDED = getPackagePrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_CANCEL = getPackagePrefix() + "action.CANCEL";
    private static final String ACTION_SAVE = getPackagePrefix() + "action.SAVE";
    private static final String BROADCAST_PLAYLIST_SAVED = getPackagePrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = getPackagePrefix() + "broadcast.ERROR";

    /**
     * Cuts the trailing '.' off PACKAGE_PREFIX, so preferences live in
     * "com.TellaLin.Audioplayer_1602939626_cdf6226891.PlaylistManager".
     */
    private static final String SHARED_PREFERENCES_NAME = PACKAGE_PREFIX.substring(0, PACKAGE_PREFIX.length() - 1);
    private static final String SP_STATUS = "STATUS";
    /**
     * Static, so the playlist outlives each service instance and is shared with callers through
     * getCurrentPlaylist and setCurrentPlaylist; LOAD and EXPAND replace it only when they
     * succeed.
     */
    private static Playlist currentPlaylist;
    /**
     * Set by a CANCEL in onStartCommand and read on the worker thread, hence volatile; nothing
     * here resets it, so it stays true for the rest of this instance.
     */
    private volatile boolean cancelled = false;
    /**
     * In-memory copy of the last status passed to setStatus; broadcastError and the not-loaded
     * broadcast send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Replaced by each load and save, and read from onDestroy and onStartCommand on a different
     * thread from the worker, so it and playlistExpander are volatile.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;


    public Audioplayer_1602939626_cdf6226891_PlaylistManager() {
        super("Audioplayer_1602939626_cdf6226891_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a LOAD built here accepts a
     * file of any age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent i = new Intent(ACTION_LOAD, null, context, Audioplayer_1602939626_cdf6226891_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    /**
     * Get the status of the service.
     * @return the status of the service.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // Stays UNKNOWN when nothing has been stored yet; a stored string that is not a
        // PlaylistStatus constant name makes valueOf throw IllegalArgumentException.
        PlaylistStatus s = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = context.getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE);
        if (sp != null) {
            if (sp.contains(SP_STATUS)) {
                String status = sp.getString(SP_STATUS, PlaylistStatus.UNKNOWN.name());
                s = PlaylistStatus.valueOf(status);
            }
        }
        return s;
    }
    /**
     * Whether the stored status is LOADING or EXPANDING.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus s = readStatus(context);
        return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING);
    }
    /**
     * Whether the stored status is EXPANDING.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus s = readStatus(context);
        return (s == PlaylistStatus.EXPANDING);
    }
    /**
     * Whether the stored status is SAVING or EXPANDING.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus s = readStatus(context);
        // While expanding, isLoading, isExpanding and isSaving all return true at once.
        return (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Fetched once here because every broadcast sent by onHandleIntent and the broadcast
        // helpers goes through it.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left alone: the loader's cancel mode is set only when the status
        // is not SAVING.
        if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isReading() || playlistLoader.isWriting())) {
            playlistLoader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
        }
        // Any expansion or build still running is cancelled before the service goes away.
        if (playlistExpander != null && (playlistExpander.isExpanding() || playlistExpander.isBuilding())) {
            this.playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the IntentService worker thread one intent at a time, so LOAD, EXPAND and SAVE
        // never overlap within one instance.
        if (intent != null) {
            boolean finished = false;
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is missing the default is 86,400,000 ms, one day (1000*60*60*24);
                // createLoadIntent always sends 0 instead.
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000*60*60*24);
                Playlist list = null;
                // A null or empty name ends here with ERROR_LOADING and an error broadcast,
                // without creating a loader.
                if (playlistFilename == null || "".equals(playlistFilename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFilename, null);
                    finished = true;
                }
                else {
                    list = loadPlaylist(playlistFilename, maxAgeMilliSecs);
                    // Cancellation is checked after loading: the CANCEL flag, a cancelled loader
                    // or a cancelled expander left from earlier work all turn the outcome into
                    // CANCELLED_LOADING, even when list came back non-null, and no loaded
                    // broadcast is sent.
                    if (cancelled
                            || ((playlistLoader != null) && playlistLoader.isCancelled())
                            || ((playlistExpander != null) && playlistExpander.isCancelled())
                            ) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFilename, null);
                        finished = true;
                    }
                }
                if (!finished) {
                    if (list != null) {
                        if (list != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is replaced before the broadcast goes out, so a
                            // receiver calling getCurrentPlaylist sees the new list.
                            currentPlaylist = list;
                            loadedIntent.putExtra(EXTRA_FILENAME, playlistFilename);
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, list.id);
                            broadcastManager.sendBroadcast(loadedIntent);
                        }

                    }
                    else {
                        // Loading of playlist failed-
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the status loadPlaylist left, such as NOT_FOUND, STALE or
                        // ERROR_LOADING, so receivers can tell why nothing was loaded.
                        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, playlistFilename);
                        broadcastManager.sendBroadcast(notLoadedIntent);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // A local snapshot of the static playlist, so a setCurrentPlaylist from another
                // thread does not swap the list this request is expanding.
                final Playlist savedPlaylist = currentPlaylist;
                Playlist saved2 = savedPlaylist;
                final String saveId;
                Playlist expandedList = null;
                if (savedPlaylist != null) {
                    saveId = savedPlaylist.id;
                    final int fileNamesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving afterwards needs both the SAVE_AFTER_EXPANDING extra set true and a
                    // filename other than ""; a null filename still passes this test and is then
                    // turned into ERROR_SAVING by savePlaylist.
                    final boolean saveAfterExpanding = !"".equals(saveFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A CANCEL that arrived before this point stops the request before any
                    // resources are read, and the return skips the shared outcome handling below.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, savedPlaylist.id);
                        return;
                    }
                    else if (savedPlaylist != null) {
                        final Resources c = getResources();
                        if (c != null) {
                            // Get the file names, titles, descriptions and track types
                            this.playlistExpander = new Playlist.PlaylistExpander(savedPlaylist.id, savedPlaylist.name);
                            if (this.playlistExpander != null) {
                                final String[] fileNames = c.getStringArray(fileNamesResId);
                                final String[] titles = c.getStringArray(titlesResId);
                                final String[] descriptions = c.getStringArray(descriptionsResId);
                                final String[] trackTypes = c.getStringArray(trackTypesResId);
                                // Pass properties of the old (unexpanded) playlist to the new one-
                                this.playlistExpander.parent = savedPlaylist.parent;
                                this.playlistExpander.phpUrl = savedPlaylist.phpUrl;
                                this.playlistExpander.baseUrl = savedPlaylist.baseUrl;
                                this.playlistExpander.mediaLocation = savedPlaylist.mediaLocation;
                                expandedList = this.playlistExpander.expand(
                                        fileNames, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancel during expand or build wins over any list that came back; the error
                    // broadcast carries the id of the playlist that was being expanded.
                    if ((this.playlistExpander != null) && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, saveId);
                    }
                    else if (expandedList != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // The expanded list goes to AudioService first, then replaces the static
                        // current playlist before the expanded broadcast is sent.
                        AudioService.set(expandedList);
                        if (expandedList != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedList;
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedList.id);
                            broadcastManager.sendBroadcast(expandedIntent);
                        }
                        // The save runs on this same worker thread, so the status moves on from
                        // EXPANDED to SAVING and then SAVED or ERROR_SAVING, each with its own
                        // broadcast.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedList, saveFilename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, saveId);
                    }
                }
                else {
                    // Reached when there is no current playlist to expand, so no id is known to
                    // put in the error broadcast.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // Saves whatever the static current playlist is at this moment; with none,
                // savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final Playlist savedPlaylist = currentPlaylist;
                final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(savedPlaylist, saveFilename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand()
            }
        }
    }

    /**
     * Sets the status and stores it in the shared preferences.
     * @param status  the status to set.
     */
    private void setStatus(PlaylistStatus status) {
        // The field is what broadcastError and the not-loaded broadcast read, so it must hold the
        // new status before either is sent.
        this.status = status;
        writeStatus(SP_STATUS, status);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // CANCEL is acted on here because onHandleIntent would only reach it after the request
            // now running had finished.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
                }
                if (playlistExpander != null) {
                    this.playlistExpander.cancel();
                }
                // stopSelf asks the system to stop the service, which leads to onDestroy and its
                // own cancel checks.
                stopSelf();
            }
        }
        // super still queues the CANCEL intent, so it later reaches onHandleIntent, which does
        // nothing with it.
        return super.onStartCommand(intent, flags, startId);

    }

    /**
     * Returns null on a missing, stale, unreadable or cancelled file. The status says which,
     * except after a cancel from open(), which leaves the status unchanged.
     */
    private Playlist loadPlaylist(String f, long maxAgeMilliSecs) {
        Playlist list = null;
        android.app.IntentService applicationContext = this;

        // Kept in the field so CANCEL and onDestroy can reach the loader while open or load runs.
        playlistLoader = new Playlist.PlaylistLoader();

        if (playlistLoader != null) {
            try {
                // The clock is read before open, so the time spent opening does not count toward
                // the file's age.
                long currentTimeMilliSecs = System.currentTimeMillis();
                playlistLoader.open(applicationContext, f);
                if (playlistLoader.isCancelled() || playlistLoader.hasError()) {
                    if (!playlistLoader.isCancelled()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    // Calculate the number of milliseconds between now & when the file was saved:
                    long age = currentTimeMilliSecs - playlistLoader.savedTimeMillis;
                    // With the one-day default, a file saved two hours ago has age 7,200,000,
                    // under 86,400,000, and is loaded; one saved 25 hours ago (90,000,000) is
                    // STALE, as is a negative age from a save time later than now. A max age of 0
                    // skips the test.
                    if (maxAgeMilliSecs > 0
                            && (age < 0 || age > maxAgeMilliSecs)) {
                        // The age is negative or older than maxAge millisecs: don't use this file.
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        list = playlistLoader.load(applicationContext);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears about the list here, before onHandleIntent checks for
                        // cancellation, so it is told even when the load is later reported as
                        // CANCELLED_LOADING.
                        AudioService.onPlaylistLoaded(list);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it has to be caught first
                // to report NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return list;
    }
    private void savePlaylist(Playlist p, String saveFilename) {
        if (p == null || saveFilename == null || "".equals(saveFilename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(saveFilename, null);
        }
        else {
            // SAVING is set before the new loader is assigned, so onDestroy, which skips the
            // loader while the status is SAVING, leaves this save to finish.
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(p);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, saveFilename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(saveFilename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(saveFilename, null);
            }
        }
    }

    private void broadcastPlaylistSaved(String saveFilename) {
        Intent savedIntent = new Intent();
        savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(EXTRA_FILENAME, saveFilename);
        broadcastManager.sendBroadcast(savedIntent);
    }

    private void broadcastError(String saveFilename, String anId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends the status field's current name, so setStatus must come before this call; filename
        // and playlist id are added only when not null, so receivers must allow for either being
        // absent.
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (saveFilename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, saveFilename);
        }
        if (anId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, anId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Stores the status under the given key in the shared preferences.
     * @param status  the status to write.
     */
    private void writeStatus(String key, PlaylistStatus status) {
        SharedPreferences sp = getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor e = sp.edit();
            if (e != null) {
                e.putString(key, status.name());
                // commit writes synchronously, so a readStatus right after setStatus already
                // returns the new value.
                e.commit();
            }
        }
    }

}
