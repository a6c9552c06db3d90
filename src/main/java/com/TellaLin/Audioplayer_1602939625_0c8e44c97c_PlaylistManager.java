/*
 * Runs playlist load, save and expand requests one at a time on the IntentService worker thread,
 * reports each outcome as a local broadcast, and writes each status change to shared preferences
 * so other components can poll it through the static status helpers. onStartCommand handles a
 * cancel request at once on the main thread by flagging the service and stopping the active loader
 * or expander, while onHandleIntent works through the queued load, save and expand actions. The
 * loaded or expanded playlist is kept in a static field that callers share through getPlaylist and
 * setPlaylist. Save and expand both read that field, so a load or setPlaylist must come before
 * them. An expand can go on to save its result when the intent asks for it.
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

public class Audioplayer_1602939625_0c8e44c97c_PlaylistManager extends IntentService {
    private static final String PREFIX = "com.TellaLin.Audioplayer_1602939625_0c8e44c97c.PlaylistManager.";
    public static final String EXTRA_PREFIX = "com.TellaLin.PlaylistManager.extra.";
    public static final String BROADCAST_PREFIX = PREFIX + "broadcast.";
    public static final String ACTON_LOAD_PREFIX = PREFIX + "action.";
    public static final String STATUS_KEY = "STATUS";

    public static final String ACTION_LOAD = ACTON_LOAD_PREFIX + "LOAD";
    public static final String ACTION_EXPAND = ACTON_LOAD_PREFIX + "EXPAND";
    public static final String ACTION_SAVE = ACTON_LOAD_PREFIX + "SAVE";
    public static final String ACTION_CANCEL = ACTON_LOAD_PREFIX + "CANCEL";

    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms; ACTION_LOAD uses it when the intent has no max-age
     * extra.
     */
    public static final long PLAYLIST_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24; // 1 day
    /**
     * Its text is the same as EXTRA_PREFIX + "PLAYLIST_ID", written out as a literal.
     */
    public static final String EXTRA_PLAYLIST_CODE = "com.TellaLin.PlaylistManager.extra.PLAYLIST_ID";

    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * Set in onCreate; every broadcast helper depends on it, so none may run before onCreate.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
     * thread, hence volatile; nothing in this class resets it, so it stays set for the life of the
     * instance.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it outlives each service instance; broadcastPlaylistLoaded,
     * broadcastPlaylistExpanded and setPlaylist replace it.
     */
    private static Playlist currentPlaylist;

    /**
     * Mirrors the status last written to preferences; broadcastError and
     * broadcastPlaylistNotLoaded copy its name into EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Volatile so the main-thread cancel path sees the instance that the worker thread created
     * most recently.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    public Audioplayer_1602939625_0c8e44c97c_PlaylistManager() {
        super(Audioplayer_1602939625_0c8e44c97c_PlaylistManager.class.getSimpleName());
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, because that check needs
     * maxAgeMillis > 0; an intent without the extra would get the one-day default.
     */
    static Intent createLoadIntent(final Context context,
                                   final String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1602939625_0c8e44c97c_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the file is stale, missing, failed or cancelled, and records which through
     * the status. Example: maxAge 86,400,000 and a timestamp 90,000,000 ms before now gives an age
     * above the maximum, so STALE and null; a timestamp in the future gives a negative age, which
     * is also STALE.
     */
    private Playlist loadPlaylist(final String filename,
                                  final long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before the load, so the age is measured from the moment the request
                // started.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled load without an exception leaves the status unchanged here, and a
                // failed one sets ERROR_LOADING; both return null.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long playlistAge = now - loader.timestamp;
                    if ((maxAgeMillis > 0L) && ((playlistAge < 0L) || (playlistAge > maxAgeMillis))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears about the playlist here, but currentPlaylist is only
                        // replaced later, when broadcastPlaylistLoaded runs.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (!loader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (final FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the same preferences file that saveStatus writes, so any component can query the
     * status without a reference to the service; gives UNKNOWN when nothing has been saved yet.
     */
    static PlaylistStatus getStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.TellaLin.Audioplayer_1602939625_0c8e44c97c.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(STATUS_KEY)) {
                status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(final ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static Playlist getPlaylist() {
        return currentPlaylist;
    }

    static void setPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    public static String getPrefix() {
        return PREFIX;
    }

    /**
     * commit writes synchronously, so a getStatus call made right after this returns the new
     * value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS_KEY, status);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences("com.TellaLin.Audioplayer_1602939625_0c8e44c97c.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * A null playlist, or a null or empty filename, skips the save and ends in ERROR_SAVING plus
     * an error broadcast; a successful save returns early so that error tail is not reached.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (final IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * While a save is running the loader is left alone so the write can finish; a running or
     * pending expander is cancelled whatever the status.
     */
    @Override
    public void onDestroy() {
        if (status == PlaylistStatus.SAVING) {
            // Don't interrupt a save in progress
        } else {
            if (loader != null) {
                if (loader.isRunning() || loader.isPending()) {
                    loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * A cancel has to be handled here because onHandleIntent takes intents in order and would only
     * reach it after the current job. The intent is still passed to super, so it is queued as well
     * and then ignored in onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                Playlist playlist = null;
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the default is one day; createLoadIntent sends 0, which
                // disables the check.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, PLAYLIST_MAX_AGE_MILLISECS);

                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAgeMillis);

                    // Any of the three cancellation signals turns the outcome into
                    // CANCELLED_LOADING, even when a playlist was loaded.
                    if (!cancelled &&
                            ((loader == null) || !loader.isCancelled()) &&
                            ((expander == null) || !expander.isCancelled())) {
                        if (playlist != null) {
                            broadcastPlaylistLoaded(filename, playlist);
                        } else {
                            // The status sent with this broadcast lets receivers tell STALE,
                            // NOT_FOUND and ERROR_LOADING apart.
                            broadcastPlaylistNotLoaded(filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves the shared static playlist; if nothing has been loaded or set,
                // savePlaylist reports ERROR_SAVING.
                Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_EXPAND.equals(action)) {
                final Resources resources = getResources();
                setStatus(PlaylistStatus.EXPANDING);
                Playlist expanded = null;
                Playlist playlist = currentPlaylist;
                String playlistCode = null;
                // Each resource ID stays 0 when its extra is missing.
                int filesResId = 0;
                int titlesResId = 0;
                int descriptionsResId = 0;
                int trackTypesResId = 0;
                String[] files;
                String[] titles;
                String[] descriptions;
                String[] trackTypes;
                boolean saveAfterExpand = false;
                String filename;
                if (playlist != null) {
                    playlistCode = playlist.id;
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Needs the flag set and a filename that is not empty; a null filename passes
                    // this test, and savePlaylist then rejects it with ERROR_SAVING.
                    saveAfterExpand = (!("".equals(filename)) &&
                            (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)));
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // A cancel that arrived before the build starts stops the request here, before any
                // resources are read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistCode);
                    return;
                } else if ((playlist != null) &&
                        (resources != null)) {
                    expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                    if (expander != null) {
                        // Four parallel string arrays, one entry per track, handed to addTracks
                        // together.
                        files = resources.getStringArray(filesResId);
                        titles = resources.getStringArray(titlesResId);
                        descriptions = resources.getStringArray(descriptionsResId);
                        trackTypes = resources.getStringArray(trackTypesResId);
                        expander.title = playlist.title;
                        expander.author = playlist.author;
                        expander.description = playlist.description;
                        expander.imageUrl = playlist.imageUrl;
                        expanded = expander.addTracks(
                                files,
                                titles,
                                descriptions,
                                trackTypes).build();
                    }
                }
                // A cancel during the build takes precedence over any playlist it produced.
                if ((expander != null) && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistCode);
                } else if (expanded != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expanded);
                    broadcastPlaylistExpanded(expanded);
                    // The save comes after the expanded broadcast, so receivers hear EXPANDED
                    // before the status moves to SAVING and then SAVED or ERROR_SAVING.
                    if (saveAfterExpand) {
                        filename = intent.getStringExtra(EXTRA_FILENAME);
                        savePlaylist(expanded, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistCode);
                }
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand
            }
        }
    }

    /**
     * The filename and playlist code are added only when non-null; the status reported is whatever
     * the field holds at the time of the call.
     */
    private void broadcastError(String filename, String playlistCode) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistCode != null) {
            intent.putExtra(EXTRA_PLAYLIST_CODE, playlistCode);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(final String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Replacing currentPlaylist here means a load that was cancelled never changes the shared
     * playlist.
     */
    private void broadcastPlaylistLoaded(final String filename, Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_CODE, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistNotLoaded(final String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Makes the expanded playlist the shared current one, so a later ACTION_SAVE writes the
     * expanded version.
     */
    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_CODE, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }
}
