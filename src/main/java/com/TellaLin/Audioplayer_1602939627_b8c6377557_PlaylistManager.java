/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Each step records a PlaylistStatus both in
 * the volatile field and in private shared preferences, so the static helpers such as isExpanding
 * can answer from other components without binding to the service. A successful load or expand
 * stores its result in the static currentPlaylist, which a later expand or save reads, so an
 * expand or save only has something to work on after a playlist has been loaded, expanded or set
 * from outside. Cancel requests are acted on in onStartCommand on the main thread, so they can
 * flag the active loader and expander while another request is still being handled.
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

public class Audioplayer_1602939627_b8c6377557_PlaylistManager extends IntentService {
    private static final String ACTION_LOAD = "com.TellaLin.Audioplayer_1602939627_b8c6377557.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.TellaLin.Audioplayer_1602939627_b8c6377557.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.TellaLin.Audioplayer_1602939627_b8c6377557.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.TellaLin.Audioplayer_1602939627_b8c6377557.PlaylistManager.action.CANCEL";
    private static final String ACTION_PLAYLIST_LOADED = "com.TellaLin.Audioplayer_1602939627_b8c6377557.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.TellaLin.Audioplayer_1602939627_b8c6377557.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.TellaLin.Audioplayer_1602939627_b8c6377557.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = "com.TellaLin.Audioplayer_1602939627_b8c6377557.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = "com.TellaLin.Audioplayer_1602939627_b8c6377557.PlaylistManager.broadcast.ERROR";
    private static final String EXTRA_FILENAME = "com.TellaLin.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.TellaLin.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.TellaLin.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.TellaLin.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.TellaLin.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.TellaLin.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_STATUS = "com.TellaLin.PlaylistManager.extra.STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.TellaLin.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Package-visible so other classes can set their own age limit on a load intent.
     */
    static final String EXTRA_MAX_AGE_MILLISECS = "com.TellaLin.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Default age limit of 24 hours, used when a load intent carries no max-age extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000;
    private static final String PREFS_NAME = "com.TellaLin.Audioplayer_1602939627_b8c6377557.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
     * them on the main thread to cancel the work in progress.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Static, so the playlist outlives this service instance and is shared through
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a cancel request and checked by the load and expand branches later in the same
     * service instance.
     */
    private volatile boolean cancelled;

    /**
     * Tells whether playlist is being expanded.
     * @param contextWrapper The context wrapper
     * @return Whether playlist is being expanded
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        // Reads the persisted status rather than the field, so the answer reflects the last status
        // written even when no service instance is running.
        PlaylistStatus streamingStatus = readStatus(contextWrapper);

        return streamingStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Tells whether playlist is being loaded or expanded.
     * @param contextWrapper The context wrapper
     * @return Whether playlist is being loaded or expanded
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus streamingStatus = readStatus(contextWrapper);

        return streamingStatus == PlaylistStatus.LOADING
                || streamingStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Tells whether playlist is being saved or expanded.
     * @param contextWrapper The context wrapper
     * @return Whether playlist is being saved or expanded
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus streamingStatus = readStatus(contextWrapper);

        return streamingStatus == PlaylistStatus.SAVING
                || streamingStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Reads the current playlist processing status from the preferences.
     * @param contextWrapper The context wrapper to access the shared preferences
     * @return The playlist processing status
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);

        // A missing key leaves the result as UNKNOWN.
        if (preferences != null && preferences.contains(PREF_STATUS)) {
            String statusName = preferences.getString(PREF_STATUS,
                    PlaylistStatus.UNKNOWN.name());

            // The stored string must be a PlaylistStatus constant name, as putStatus writes it;
            // Enum.valueOf throws IllegalArgumentException for any other string.
            status = PlaylistStatus.valueOf(statusName);
        }

        return status;
    }

    public Audioplayer_1602939627_b8c6377557_PlaylistManager() {
        // The name passed to IntentService is used for its worker thread.
        super("Audioplayer_1602939627_b8c6377557_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Created before any intent is handled, so every broadcast helper can rely on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread even while onHandleIntent is busy, which is why cancelling is
        // done here rather than waiting its turn in the queue.
        if (intent != null) {
            String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (playlistFile != null) {
                    // Flags the loader and the expander; loadPlaylist and the expand branch later
                    // ask isCancelled on them and report a cancelled status.
                    playlistFile.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
                }

                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                stopSelf();
            }
        }

        // The cancel intent is still passed on, so it is queued and later reaches the empty CANCEL
        // branch of onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left running while the service is destroyed; other reads and
        // writes, and a pending or running expansion, are cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (playlistFile != null && (playlistFile.isReading()
                    || playlistFile.isWriting())) {
                playlistFile.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
            }
        }

        if (playlistExpander != null && (playlistExpander.isPending()
                || playlistExpander.isRunning())) {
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

                final String filename = intent.getStringExtra(
                        EXTRA_FILENAME);
                // Missing extra means a 24-hour limit; createLoadIntent passes 0, which
                // loadPlaylist treats as no limit.
                long maxAgeMillis = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

                // A null or empty name fails at once; broadcastError adds the filename extra only
                // when it is non-null.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);

                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // Any of the three cancel signals wins over the load result, so a playlist
                    // that was read successfully is still reported as CANCELLED_LOADING.
                    if (cancelled || (playlistFile != null
                            && playlistFile.isCancelled())
                            || (playlistExpander != null
                            && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);

                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // currentPlaylist is only replaced when a load succeeds and was not
                            // cancelled.
                            currentPlaylist = playlist;

                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                    playlist.id);

                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);


                        // The status that loadPlaylist left behind, such as STALE, NOT_FOUND or
                        // ERROR_LOADING, tells receivers why no playlist came back.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Copies the static reference into a local, so a setCurrentPlaylist call during
                // expansion cannot change which playlist is expanded.
                Playlist playlist = currentPlaylist;

                if (playlist != null) {
                    String playlistId = playlist.id;
                    // Each resource id defaults to 0 when the intent lacks it.
                    int filesResId = intent.getIntExtra(
                            EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(
                            EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(
                            EXTRA_TRACK_TYPES_RES_ID, 0);
                    String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test: with the flag true, savePlaylist(expanded,
                    // null) is called and reports ERROR_SAVING with an error broadcast.
                    boolean saveAfterExpanding =
                            !"".equals(saveFilename)
                                    && intent.getBooleanExtra(
                                    EXTRA_SAVE_AFTER_EXPANDING,
                                    false);

                    Playlist expandedPlaylist = null;

                    // A cancel that arrived before expansion starts ends the request without
                    // building anything.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();

                        if (resources != null) {
                            // Stored in the field so onStartCommand and onDestroy can cancel it
                            // while expand runs.
                            playlistExpander =
                                    new Playlist.PlaylistExpander(playlist.id,
                                            playlist.title);

                            if (playlistExpander != null) {
                                // Four resource string arrays are read and passed together to
                                // expand.
                                String[] fileNames =
                                        resources.getStringArray(filesResId);
                                String[] titles =
                                        resources.getStringArray(titlesResId);
                                String[] descriptions =
                                        resources.getStringArray(
                                                descriptionsResId);
                                String[] trackTypes =
                                        resources.getStringArray(trackTypesResId);

                                // Copies the loaded playlist's metadata onto the expander so the
                                // built playlist keeps it.
                                playlistExpander.description = playlist.description;
                                playlistExpander.imageUrl = playlist.imageUrl;
                                playlistExpander.author = playlist.author;
                                playlistExpander.category = playlist.category;

                                expandedPlaylist = playlistExpander.expand(
                                        fileNames, titles,
                                        descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }

                    // Cancellation takes priority over a built result, as in the load branch.
                    if (playlistExpander != null
                            && playlistExpander.isCancelled()) {
                        setStatus(
                                PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService is told about the expanded playlist before the broadcast
                        // goes out.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {
                            Intent broadcastIntent =
                                    new Intent();
                            broadcastIntent.setAction(
                                    ACTION_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(
                                    Intent.CATEGORY_DEFAULT);

                            currentPlaylist = expandedPlaylist;

                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                    expandedPlaylist.id);

                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // The save runs in the same worker call, so the status moves from EXPANDED
                        // to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, saveFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);

                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist the error broadcast carries neither a filename nor
                    // a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // Saves whatever playlist is current when this intent is handled; a null playlist
                // or filename ends in ERROR_SAVING.
                savePlaylist(currentPlaylist,
                        intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Builds a load request with a max age of 0, which disables the age check, so any file that
     * reads without failure is accepted as FRESH.
     */
    static Intent createLoadIntent(Context context, final String filename) {
        Intent loadIntent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1602939627_b8c6377557_PlaylistManager.class);
        loadIntent.putExtra(
                EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return loadIntent;
    }

    /**
     * Sets the status of the playlist processing.
     * @param status The status
     */
    private void setStatus(PlaylistStatus status) {
        // The field is set first so broadcastError and the not-loaded broadcast report it; the
        // preference copy serves the static readStatus callers.
        this.status = status;
        putStatus(PREF_STATUS, status);
    }

    /**
     * Loads playlist from a file.
     * @param filename The file name
     * @param maxAgeMillis The maximum age of the file in milliseconds
     * @return The playlist or null when there's a problem
     */
    private Playlist loadPlaylist(String filename,
                                         long maxAgeMillis) {
        Playlist playlist = null;

        playlistFile = new Playlist.PlaylistLoader();

        if (playlistFile != null) {
            try {
                // The time is taken before reading, so the read's own duration does not count
                // toward the file's age.
                long now = System.currentTimeMillis();

                playlistFile.read(this, filename);

                // A cancelled read leaves the status at LOADING; onHandleIntent then sees
                // isCancelled and reports CANCELLED_LOADING.
                if (playlistFile.isCancelled()
                        || playlistFile.hasFailed()) {
                    if (!playlistFile.isCancelled()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else  {
                    // Example: with the default limit of 86400000 and a timestamp 3600000 ms old,
                    // the age is 3600000, within the limit, so the playlist is FRESH; a timestamp
                    // in the future gives a negative age and STALE unless the limit is 0 or less.
                    long ageMillis = now
                            - playlistFile.timestamp;

                    if (maxAgeMillis <= 0L
                            || (ageMillis >= 0
                            && ageMillis <= maxAgeMillis)) {
                        playlist = playlistFile.createPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is told about the playlist before the caller broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (final FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();

                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Saves playlist.
     * @param playlist The playlist
     * @param filename The file name to save to
     */
    private void savePlaylist(Playlist playlist,
                                   String filename) {
        // A null playlist or a null or empty filename fails without creating a loader.
        if (playlist == null
                || filename == null
                || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);

            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);

            // Assigned to the field so onDestroy can see it; onDestroy skips cancelling it while
            // the status is SAVING.
            playlistFile = new Playlist.PlaylistLoader(playlist);
            if (playlistFile == null) {
                return;
            }
            try {
                // An IOException from the write turns into ERROR_SAVING and an error broadcast
                // instead of SAVED.
                playlistFile.write(this, filename);

                setStatus(PlaylistStatus.SAVED);

                // Broadcast that the list was saved
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();

                setStatus(PlaylistStatus.ERROR_SAVING);

                broadcastError(filename, null);
            }
        }
    }

    /**
     * Sends a local broadcast that playlist was saved.
     * @param filename The filename of the saved playlist
     */
    private void broadcastPlaylistSaved(String filename) {
        // Carries only the filename, so receivers read the saved playlist through
        // getCurrentPlaylist.
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sets playlist processing status in the shared preferences.
     * @param key The key
     * @param value The value
     */
    private void putStatus(String key, PlaylistStatus value) {
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously on the worker thread, so the value is stored before
                // the method returns.
                editor.commit();
            }
        }
    }

    /**
     * Sends a local broadcast that an error has occurred.
     * @param filename The name of the file
     * @param playlistId The playlist ID
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status comes from the field, so every caller sets the status before broadcasting;
        // filename and playlist id are optional extras.
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Null until a load succeeds, an expand succeeds or setCurrentPlaylist stores a playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Matches the start of every ACTION_ string, but not the EXTRA_ keys, which use a shorter
     * prefix.
     */
    public static String getPackagePrefix() {
        return "com.TellaLin.Audioplayer_1602939627_b8c6377557.PlaylistManager.";
    }
}
