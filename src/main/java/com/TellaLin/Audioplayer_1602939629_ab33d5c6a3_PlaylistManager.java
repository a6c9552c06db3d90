/*
 * Runs playlist work on the IntentService worker thread, one queued intent at a time. It can load
 * a playlist from a file, extend the current playlist with tracks read from string-array
 * resources, or write a playlist to a file. Results go out as local broadcasts, and the static
 * currentPlaylist holds the latest loaded or expanded playlist, which expand and save then read.
 * Every status change goes through setStatus, which also stores it in SharedPreferences so the
 * static readStatus helpers can report progress without a reference to the service. A cancel
 * intent is caught in onStartCommand on the main thread, before queuing, and flips volatile flags
 * that the worker checks around its long steps.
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
 * Loads a single playlist file in the background;
 * Expands a playlist (appending tracks from resource arrays) in the background, optionally saving the result;
 * Saves a single playlist file in the background.
 */
public class Audioplayer_1602939629_ab33d5c6a3_PlaylistManager extends IntentService {

    /**
     * Shared across the process: set after a successful load or expand and through
     * setCurrentPlaylist, and read as the input for expand and save. It stays null until one of
     * those assignments happens.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Namespaces every action and broadcast name below; the extras use a shorter fixed prefix
     * instead.
     */
    public static String getActionPrefix() {
        return "com.TellaLin.Audioplayer_1602939629_ab33d5c6a3.PlaylistManager.";
    }
    /**
     * Name of the private SharedPreferences file that holds the persisted status under the key
     * PLAYLIST_STATUS.
     */
    private static final String prefsName =
            "com.TellaLin.Audioplayer_1602939629_ab33d5c6a3.PlaylistManager";

    /**
     * Package-visible so other classes can build the intent that onStartCommand recognises as a
     * cancel request.
     */
    static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.TellaLin.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILES_RES_ID =
            "com.TellaLin.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_FILENAME =
            "com.TellaLin.PlaylistManager.extra.FILENAME";
    /**
     * Age limit for a load; a value of 0 or less turns off the staleness check in loadPlaylist.
     */
    static final String EXTRA_MAX_AGE_MILLISECS =
            "com.TellaLin.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Load outcomes: LOADED carries filename and playlist id, NOT_LOADED carries filename and
     * status name, and ERROR carries the status name plus whichever of filename and id is
     * non-null.
     */
    static final String BROADCAST_PLAYLIST_LOADED =
            getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED =
            getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_ERROR =
            getActionPrefix() + "broadcast.ERROR";
    static final String EXTRA_PLAYLIST_ID =
            "com.TellaLin.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_STATUS =
            "com.TellaLin.PlaylistManager.extra.STATUS";
    private static final String ACTION_LOAD =
            getActionPrefix() + "action.LOAD";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.TellaLin.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String PLAYLIST_STATUS = "STATUS";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String BROADCAST_PLAYLIST_SAVED =
            getActionPrefix() + "broadcast.PLAYLIST_SAVED";

    private static final String EXTRA_TITLES_RES_ID =
            "com.TellaLin.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.TellaLin.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Mirrors the value last passed to setStatus; error and not-loaded broadcasts read it for
     * EXTRA_STATUS, and onDestroy checks it for SAVING from the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Volatile because onStartCommand and onDestroy read these on the main thread while
     * onHandleIntent replaces them on the worker thread. playlistLoader serves both loading and
     * saving.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set to true only by a cancel intent and never reset here, so every later load or expand
     * handled by this service instance is reported as cancelled.
     */
    private volatile boolean cancelled;

    public Audioplayer_1602939629_ab33d5c6a3_PlaylistManager() {
        super("Audioplayer_1602939629_ab33d5c6a3_PlaylistManager");
    }

    /**
     * Passes a max age of 0, so loads started from this intent skip the staleness check and accept
     * a file of any age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null,
                context, Audioplayer_1602939629_ab33d5c6a3_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }

    /**
     * Returns UNKNOWN when there are no preferences or the key was never written; otherwise it
     * maps the stored enum name back with valueOf.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = cw.getSharedPreferences(prefsName, Context.MODE_PRIVATE);

        if (prefs != null) {
            if (prefs.contains(PLAYLIST_STATUS)) {
                playlistStatus = PlaylistStatus.valueOf(prefs.getString(PLAYLIST_STATUS,
                        PlaylistStatus.UNKNOWN.name()));
            }
        }
        return playlistStatus;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1602939629_ab33d5c6a3_PlaylistManager.currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status, not the field, so they work from any component and
     * reflect the last setStatus call even after the service has stopped.
     */
    static boolean isExpanding(ContextWrapper cw) {
        return readStatus(cw) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Needed before any intent is handled, since every handler path ends in a local broadcast.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel any loading or expanding in progress.
        // Don't cancel a save in progress though.
        if (status != PlaylistStatus.SAVING
                && playlistLoader != null && (playlistLoader.isLoading() || playlistLoader.isSaving())) {
            // savePlaylist reuses the playlistLoader field, so the SAVING check above is what
            // keeps a save in progress from being flagged as cancelled.
            playlistLoader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            // Cancelling the expander makes the isCancelled check after addTracks report
            // CANCELLED_EXPANDING.
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The fallback applies only when the extra is absent; createLoadIntent always
                // supplies 0.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);
                // An empty or missing filename fails at once with ERROR_LOADING; when it is null,
                // the error broadcast carries no filename extra.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // Returns null unless the file loaded fresh; loadPlaylist has already set STALE,
                // FRESH, NOT_FOUND or ERROR_LOADING.
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // Checked after the load finishes, so a cancel arriving mid-load overrides
                // whatever status loadPlaylist set, even though AudioService may already have
                // received the playlist.
                if (cancelled ||
                        (playlistLoader != null && playlistLoader.isCancelled())
                        ||
                        (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast, so receivers calling getCurrentPlaylist see
                        // the new playlist.
                        Audioplayer_1602939629_ab33d5c6a3_PlaylistManager.currentPlaylist =
                                playlist;
                        loadedIntent.putExtra(EXTRA_FILENAME, filename);
                        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(loadedIntent);
                    }
                } else {
                    // Reached for STALE, NOT_FOUND and ERROR_LOADING; the status name lets
                    // receivers tell them apart.
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                    notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(notLoadedIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion always starts from the shared current playlist; with none set, it ends
                // in ERROR_EXPANDING with an error broadcast that has neither filename nor id.
                Playlist playlist1 = Audioplayer_1602939629_ab33d5c6a3_PlaylistManager.getCurrentPlaylist();
                if (playlist1 != null) {
                    String playlistId = playlist1.id;
                    Playlist playlist2 = null;
                    // Each resource id defaults to 0 when its extra is absent; the four arrays are
                    // read and passed together to addTracks.
                    int filesResId = intent.getIntExtra(
                            EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(
                            EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(
                            EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty filename is excluded here; a null one passes, and savePlaylist
                    // then reports ERROR_SAVING.
                    boolean saveAfter = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                                    false);
                    // A cancel received before this intent was handled stops the expansion before
                    // any resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist1.id);
                        return;
                    } else if (playlist1 != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Built with the current playlist's id and title, and the lines below
                            // copy its description, author, image and category before the tracks
                            // are added.
                            playlistExpander = new Playlist.PlaylistExpander(
                                    playlist1.id, playlist1.title);
                            if (playlistExpander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                Playlist.PlaylistExpander expander = playlistExpander;
                                expander.description = playlist1.description;
                                expander.author = playlist1.author;
                                expander.imageUri = playlist1.imageUri;
                                expander.category = playlist1.category;
                                playlist2 = expander.addTracks(files,
                                        titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel from onStartCommand or onDestroy that arrived while addTracks ran
                    // is seen here, after the build.
                    if (playlistExpander != null && playlistExpander.isCancelled()
                            ) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist2 != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist. currentPlaylist is
                        // replaced only below.
                        AudioService.onPlaylistExpanded(playlist2);
                        if (playlist2 != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            Audioplayer_1602939629_ab33d5c6a3_PlaylistManager.currentPlaylist =
                                    playlist2;
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist2.id);
                            broadcastManager.sendBroadcast(expandedIntent);
                        }
                        // Runs after the expanded broadcast, so the final persisted status is
                        // SAVED or ERROR_SAVING rather than EXPANDED.
                        if (saveAfter) {
                            savePlaylist(playlist2, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Acts on whatever the shared current playlist is when this intent is handled;
                // savePlaylist rejects a null playlist or a missing or empty filename.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(Audioplayer_1602939629_ab33d5c6a3_PlaylistManager.getCurrentPlaylist(),
                        intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }


    /**
     * Returns a playlist only when the load neither failed nor was cancelled and, with a positive
     * maxAgeMillis, the file is not too old. Example: a start time of 10000, a file timestamp of
     * 4000 and a max age of 5000 give an age of 6000, so the status is STALE and null comes back.
     * A timestamp later than the start time gives a negative age, which is also STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                long startTime = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    long loadAge = startTime - playlistLoader.timestamp;
                    if (maxAgeMillis > 0 && (loadAge < 0 || loadAge > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is told here, before onHandleIntent runs its cancel check,
                        // makes this the current playlist and broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (!playlistLoader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // Caught before IOException, its superclass, so a missing file gets its own
                // NOT_FOUND status.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Wraps the playlist in a new loader stored in playlistLoader and writes it out. Success
     * broadcasts PLAYLIST_SAVED, while an IOException or invalid input gives ERROR_SAVING with an
     * error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) return;
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The status extra comes from the field, so callers set the status before calling this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) errorIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * commit writes synchronously on the worker thread, so readStatus in another component sees
     * the new value once setStatus returns.
     */
    private void saveStatus(String setting, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(setting, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Keeps the field and the persisted copy in step; every status change in this class goes
     * through here.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PLAYLIST_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent savedIntent = new Intent();
        savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(savedIntent);
    }

    /**
     * Runs on the main thread as each intent arrives, ahead of the worker queue, so a cancel takes
     * effect while an earlier intent is still being handled.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Check to see if this is a cancel intent.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // Set a flag to cancel load and expansion.
            cancelled = true;
            // Cancel the load.
            if (playlistLoader != null) {
                playlistLoader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;

            }
            // Cancel the expansion.
            if (playlistExpander != null) playlistExpander.cancel();
            // stopSelf without a start id stops the service even with intents still queued, which
            // leads to onDestroy.
            stopSelf();
        }
        // The cancel intent is passed on like any other; onHandleIntent does nothing for it.
        return super.onStartCommand(intent, flags, startId);
    }
}
