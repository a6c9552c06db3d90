/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the branch from the intent action in onHandleIntent. Each step records a PlaylistStatus
 * in the volatile status field and in private SharedPreferences, so other components can poll
 * progress through the readStatus-based helpers. Results go out as local broadcasts carrying the
 * status name, filename or playlist id. Expand and a plain save read the static loadedPlaylist, so
 * a successful load or setLoadedPlaylist must come first. Cancel requests are acted on in
 * onStartCommand, which sets the cancelled flag and the cancel state of the current loader and
 * expander.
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
 * An {@link IntentService} subclass for managing playlists, including loading and
 * expanding.
 */
public class Audioplayer_1602939627_39703d5f42_PlaylistManager
        extends IntentService {

    // PlaylistManager actions
    private static final String ACTION_LOAD_PLAYLIST
            = getPrefix() + "action.LOAD";
    /**
     * Like the load action, each action and broadcast name is getPrefix() plus a suffix; getPrefix
     * is a static method, so calling it in these initializers does not depend on field order.
     */
    private static final String ACTION_EXPAND_PLAYLIST
            = getPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE_PLAYLIST
            = getPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL_PLAYLIST_ACTIVITY
            = getPrefix() + "action.CANCEL";

    // PlaylistManager extras
    private static final String EXTRA_FILENAME
            = "com.TellaLin.PlaylistManager.extra.FILENAME";
    /**
     * Zero or a negative value turns off the file age check in loadPlaylist.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS
            = "com.TellaLin.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID
            = "com.TellaLin.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID
            = "com.TellaLin.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID
            = "com.TellaLin.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID
            = "com.TellaLin.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Honoured only when the filename extra is not the empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING
            = "com.TellaLin.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Holds PlaylistStatus.name(), so a receiver can turn it back into a constant with
     * PlaylistStatus.valueOf.
     */
    private static final String EXTRA_STATUS
            = "com.TellaLin.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID
            = "com.TellaLin.PlaylistManager.extra.PLAYLIST_ID";

    // PlaylistManager broadcast action
    private static final String BROADCAST_PLAYLIST_LOADED
            = getPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED
            = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED
            = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED
            = getPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR
            = getPrefix() + "broadcast.ERROR";

    // SharedPreferences file name
    private static final String PREFS_NAME
            = "com.TellaLin.Audioplayer_1602939627_39703d5f42.PlaylistManager";
    /**
     * The single key under which setStatus persists the status name and readStatus reads it back.
     */
    private static final String STATUS_PREF = "STATUS";    // SharedPreferences key

    /**
     * Static, so it is shared by every instance of this service in the process and outlives
     * onDestroy; a successful load or expand replaces it, and expand and save read it.
     */
    private static Playlist loadedPlaylist = null;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * uses these on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a cancel request and never cleared, so once it is set, later load and expand
     * requests handled by the same instance report cancellation.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Mirrors the last setStatus call; broadcastError and the not-loaded broadcast send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audioplayer_1602939627_39703d5f42_PlaylistManager() {
        super("Audioplayer_1602939627_39703d5f42_PlaylistManager");
    }

    /**
     * Builds a load request with a max age of 0, which skips the age check, so the file is
     * accepted however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent msgIntent =
                new Intent(ACTION_LOAD_PLAYLIST, null, context,
                        Audioplayer_1602939627_39703d5f42_PlaylistManager.class);
        msgIntent.putExtra(EXTRA_FILENAME, filename);
        msgIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);

        return msgIntent;
    }

    /**
     * Returns the playlist only when loading finished without cancel or stop and the file is young
     * enough; otherwise null. For example, with maxAgeMillisecs 3600000 and a file last modified
     * two hours earlier, fileAge is 7200000, so the status becomes STALE and null is returned. A
     * negative age, meaning a modification time in the future, also counts as stale when a limit
     * is set.
     */
    private Playlist loadPlaylist(String filename,
                                  long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before load so the time spent reading does not count toward
                // the file's age.
                long currentTime = System.currentTimeMillis();
                loader.load(this, filename);
                // On cancel or stop the status is not changed here and stays as the caller set it.
                boolean canceled = loader.isCancelled() || loader.isStopped();
                if (!canceled) {
                    long fileAge = currentTime - loader.lastModified;
                    if ((maxAgeMillisecs <= 0)
                            || ((fileAge >= 0) && (fileAge <= maxAgeMillisecs))) {
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the new playlist before onHandleIntent sends
                        // the loaded broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                // catch other file read errors
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Get the playlist status from SharedPreferences.
     *
     * @param context a ContextWrapper instance
     * @return the PlaylistStatus read from SharedPreferences (or PlaylistStatus.UNKNOWN if not found)
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // Without a stored value the result is UNKNOWN; a stored string that is not a constant
        // name makes valueOf throw IllegalArgumentException.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);
        if ((prefs != null) && (prefs.contains(STATUS_PREF))) {
            status = PlaylistStatus.valueOf(prefs.getString(STATUS_PREF,
                    PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    private void setStatus(PlaylistStatus status) {
        // Writing the field and the preference together keeps broadcasts and readStatus callers in
        // agreement.
        this.status = status;
        saveStatus(STATUS_PREF, status);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so a readStatus call made after setStatus returns
                // sees the new value.
                editor.commit();
            }
        }
    }

    public static String getPrefix() {
        return "com.TellaLin.Audioplayer_1602939627_39703d5f42.PlaylistManager.";
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * These helpers use the persisted value, which survives a process restart, so a status written
     * mid-operation stays until the next setStatus.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.LOADING)
                || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.SAVING)
                || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        // Must be set before any onHandleIntent call, since every broadcast helper uses it.
        super.onCreate();
        // get a local broadcast manager instance
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Do cleanup operations only.
     */
    @Override
    public void onDestroy() {
        // A loader that is saving is left running; only a loader still loading or searching is
        // told to cancel.
        if (status != PlaylistStatus.SAVING) {
            // cancel a running PlaylistLoader unless the playlist is being saved
            if (loader != null) {
                if (loader.isLoading() || loader.isSearching()) {
                    loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
                }
            }
        }

        // cancel a running PlaylistExpander
        if (expander != null) {
            if (expander.isExpanding() || expander.isSearching()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * @param intent a new Intent, with the intent action set to a PlaylistManager-defined constant.
     * Intent action and extra defined as PlaylistManager String constants.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent does nothing and leaves the stored status unchanged.
        if (intent == null) return;

        final String action = intent.getAction();
        if (ACTION_LOAD_PLAYLIST.equals(action)) {
            // notify "loading"
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // When the extra is absent the limit is 86400000 ms, which is 24 hours.
            long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    86400000L);
            // try to load the playlist
            if ((filename != null) && !("".equals(filename))) {
                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                // A load counts as cancelled if any of three sources says so: the service flag,
                // the loader or a leftover expander.
                boolean pLoad = !cancelled
                        && ((loader == null) || !loader.isCancelled())
                        && ((expander == null) || !expander.isCancelled());
                if (!pLoad) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    // notify if service completed loading ok
                    Intent loadIntent = new Intent();
                    loadIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Replaced before the broadcast, so a receiver calling getLoadedPlaylist sees
                    // the new playlist.
                    loadedPlaylist = playlist;
                    loadIntent.putExtra(EXTRA_FILENAME, filename);
                    loadIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(loadIntent);
                } else {
                    // playlist did not load
                    Intent loadIntent = new Intent();
                    loadIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status tells receivers why nothing loaded, such as NOT_FOUND, STALE or
                    // ERROR_LOADING.
                    loadIntent.putExtra(EXTRA_STATUS, status.name());
                    loadIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(loadIntent);
                }
            } else {
                // A null or empty filename fails without touching the loader.
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
        } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
            // notify "expanding"
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = null;
            // Works on a snapshot of the static field, so a concurrent setLoadedPlaylist does not
            // change the playlist mid-expand.
            Playlist currentPlaylist = loadedPlaylist;
            // variable to store the PlaylistId value
            String playlistId = null;
            // expand the playlist
            if (currentPlaylist != null) {
                playlistId = currentPlaylist.id;
                // get resource IDs
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this check, because "".equals(null) is false, so
                // savePlaylist later gets null and reports ERROR_SAVING.
                boolean saveAfterExpanding = (!"".equals(filename))
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // Checked before any resource is read so a cancel sent earlier ends the request
                // early, skipping the error check below.
                boolean cancelledCheck = cancelled;
                if (cancelledCheck) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
                    return;
                } else if (currentPlaylist != null) {
                    // open resources
                    Resources resources = getResources();
                    if (resources != null) {
                        expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // set the expander extras
                            expander.category = currentPlaylist.category;
                            expander.flags = currentPlaylist.flags;
                            expander.source = currentPlaylist.source;
                            expander.extras = currentPlaylist.extras;
                            // expand
                            playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // check cancel flag again
                boolean canceled = ((expander != null) && (expander.isCancelled()));
                if (canceled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
                } else if (playlist != null) {
                    // expanded ok
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);
                    // notify if service completed expanding ok
                    if (playlist != null) {
                        Intent expandIntent = new Intent();
                        expandIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        expandIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the loaded one, so a later save request
                        // writes the expanded version.
                        loadedPlaylist = playlist;
                        expandIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(expandIntent);
                    }
                    // save if requested
                    if (saveAfterExpanding) {
                        // Runs in the same worker step; the status moves from EXPANDED to SAVING
                        // and then to SAVED or ERROR_SAVING.
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                // playlistId is still null here, so this error broadcast has no playlist id extra.
                broadcastError(null, playlistId);
            }
        } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
            // notify "saving"
            setStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saves the static loadedPlaylist; if nothing has been loaded, savePlaylist reports
            // ERROR_SAVING.
            savePlaylist(loadedPlaylist, filename);
        } else if (ACTION_CANCEL_PLAYLIST_ACTIVITY.equals(action)) {
            // handled in onStartCommand()
        }
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replacing loader with a saving one, together with status SAVING, makes onDestroy
            // leave this save alone.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    // successfully saved
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        // notify if service completed saving ok
        Intent expandIntent = new Intent();
        expandIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        expandIntent.addCategory(Intent.CATEGORY_DEFAULT);
        expandIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(expandIntent);
    }

    /**
     * Sends the current status so receivers can tell which step failed; filename and id are added
     * only when not null.
     */
    private void broadcastError(String filename, String playlistId) {
        // notify of PlaylistManager error
        Intent expandIntent = new Intent();
        expandIntent.setAction(BROADCAST_ERROR);
        expandIntent.addCategory(Intent.CATEGORY_DEFAULT);
        expandIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            expandIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            expandIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(expandIntent);
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while
     * onHandleIntent is still busy with an earlier request.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL_PLAYLIST_ACTIVITY.equals(action)) {
                // stop the service
                cancelled = true;
                if (loader != null) {
                    loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // Every intent, including a cancel, is passed on to the queue; a cancel reaches
        // onHandleIntent only to hit its empty branch.
        return super.onStartCommand(intent, flags, startId);
    }
}
