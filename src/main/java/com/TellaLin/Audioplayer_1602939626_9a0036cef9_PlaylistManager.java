/*
 * A background IntentService that loads, expands and saves the shared playlist, reporting each
 * outcome through local broadcasts. Most requests are queued and handled one at a time in
 * onHandleIntent on the worker thread. A cancel request is acted on at once in onStartCommand on
 * the main thread, so it can reach a job that is already running. Loaded or expanded playlists
 * replace the static currentPlaylist, which expand and save then read, so an expand needs an
 * earlier successful load or a call to setCurrentPlaylist. Each status change is also written to
 * SharedPreferences, so other components can check progress through readStatus and the is* helpers
 * without binding to the service.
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

public class Audioplayer_1602939626_9a0036cef9_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives any one service instance and is shared with callers through
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * Preferences file that holds only the latest status, stored as an enum name under
     * PREFS_STATUS_KEY.
     */
    private static final String PREFS_NAME = "com.TellaLin.Audioplayer_1602939626_9a0036cef9.PlaylistManager";
    private static final String PREFS_STATUS_KEY = "STATUS";

    private static final String ACTION_PREFIX = "com.TellaLin.Audioplayer_1602939626_9a0036cef9.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    /**
     * Extras use a different prefix from the actions, so senders and receivers must build keys
     * from these constants rather than from ACTION_PREFIX.
     */
    private static final String EXTRA_PREFIX = "com.TellaLin.PlaylistManager.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    // default maximum age of a loaded playlist: one day
    private static final long LOAD_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Volatile because the cancel path in onStartCommand runs on the main thread while
     * onHandleIntent uses these fields on the worker thread; loader holds whichever storage job is
     * current, a read or a write.
     */
    private volatile Playlist.Storage loader;
    private volatile Playlist.Builder expander;
    private volatile boolean cancelled;
    /**
     * In-memory mirror of the persisted status; the broadcasts read it to report why something
     * failed.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcastManager;

    public Audioplayer_1602939626_9a0036cef9_PlaylistManager() {
        super("Audioplayer_1602939626_9a0036cef9_PlaylistManager");
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Seeds the playlist that ACTION_EXPAND and ACTION_SAVE work on.
     */
    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Cancel runs here, before queueing, so it can mark a load or expand that is already
            // in progress; cancelled is only ever set to true, so later loads and expands handled
            // by this instance report cancellation.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.Storage.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // Every intent, including cancel, still goes to the superclass, which queues it for
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; only a load that is still opening or reading gets
        // cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isOpening() || loader.isReading())) {
                loader.state = Playlist.Storage.State.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename =
                    intent.getStringExtra(EXTRA_FILENAME);
                // With no extra the age limit is one day; createLoadIntent passes 0, which turns
                // the age check off.
                long maxAgeMillis =
                    intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                        LOAD_MAX_AGE_MILLISECS);
                Playlist playlist = null;
                // A null or empty filename fails at once with ERROR_LOADING and never touches
                // storage.
                if (filename != null && !"".equals(filename)) {
                    playlist =
                        loadPlaylist(filename, maxAgeMillis);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // Checked after the load so that a cancel arriving mid-load overrides any playlist
                // that was read.
                if (cancelled ||
                    (loader != null && loader.isCancelled()) ||
                    (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // The broadcast status tells receivers why: STALE, NOT_FOUND, ERROR_LOADING, or
                // still LOADING if the loader was interrupted.
                if (playlist == null) {
                    Intent broadCast = new Intent();
                    broadCast.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                    broadCast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadCast.putExtra(EXTRA_STATUS, status.name());
                    broadCast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadCast);
                    return;
                }
                if (playlist != null) {
                    Intent broadCast = new Intent();
                    broadCast.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                    broadCast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Replaced before the broadcast, so receivers can fetch it through
                    // getCurrentPlaylist.
                    currentPlaylist = playlist;
                    broadCast.putExtra(EXTRA_FILENAME, filename);
                    broadCast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadCast);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current; savePlaylist rejects a null playlist or
                // filename with ERROR_SAVING.
                savePlaylist(currentPlaylist,
                             intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Taken once so the rest of the expand works on one playlist even if the static
                // field changes.
                Playlist basePlaylist = currentPlaylist;
                if (basePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistID = basePlaylist.id;
                // Callers must supply all four string-array resource IDs; a missing extra defaults
                // to 0.
                int filesResID =
                    intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResID =
                    intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResID =
                    intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,
                                       0);
                int trackTypesResID =
                    intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
                                       0);
                String filename =
                    intent.getStringExtra(EXTRA_FILENAME);
                // Saving after expanding needs the flag and a non-empty filename; a null filename
                // passes this test but savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpanding =
                    !"".equals(filename) &&
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                                           false);
                Playlist p = null;
                // The cancel flag is checked before any work, so an instance that has already seen
                // a cancel never expands.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, basePlaylist.id);
                    return;
                } else if (basePlaylist != null) {
                    Resources r = getResources();
                    if (r != null) {
                        // The builder starts from the base playlist's id and title, then takes its
                        // root URL, layout types and builder name, so the expanded playlist keeps
                        // the base's settings while adding items from the four parallel arrays.
                        expander = new Playlist.Builder(basePlaylist.id, basePlaylist.title);
                        if (expander != null) {
                            String[] files =
                                r.getStringArray(filesResID);
                            String[] titles =
                                r.getStringArray(titlesResID);
                            String[] descriptions =
                                r.getStringArray(descriptionsResID);
                            String[] trackTypes =
                                r.getStringArray(trackTypesResID);
                            expander.rootURL = basePlaylist.rootURL;
                            expander.richItemLayoutType = basePlaylist.richItemLayoutType;
                            expander.freeItemLayoutType = basePlaylist.freeItemLayoutType;
                            expander.builderName = basePlaylist.builderName;
                            p = expander.addItems(files, titles,
                                                       descriptions,
                                                       trackTypes)
                                .build();
                        }
                    }
                }
                // A cancel during building wins even when build returned a playlist.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistID);
                    return;
                }
                if (p != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is notified before the broadcast and before currentPlaylist is
                    // replaced.
                    AudioService.onPlaylistExpanded(p);
                    if (p != null) {
                        Intent broadCast = new Intent();
                        broadCast.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                        broadCast.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = p;
                        broadCast.putExtra(EXTRA_PLAYLIST_ID, p.id);
                        broadcastManager.sendBroadcast(broadCast);
                    }
                    if (saveAfterExpanding) {
                        // Runs on the same worker thread, so status moves from EXPANDED to SAVING
                        // and then to SAVED or ERROR_SAVING before the next queued intent.
                        savePlaylist(p, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistID);
                }
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand()
            }
        }
    }

    /**
     * Each change is stored in memory and persisted, so readStatus in another component sees it.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(PREFS_STATUS_KEY, this.status);
    }

    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences sp =
            getSharedPreferences(PREFS_NAME,
                                 Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor edit = sp.edit();
            if (edit != null) {
                edit.putString(key, status.name());
                // commit writes synchronously, so the status is on disk before the next step;
                // these calls run on the worker thread.
                edit.commit();
            }
        }
    }

    /**
     * Returns null when the load is cancelled, interrupted, stale, missing or fails with an I/O
     * error; the status tells these apart except for cancel and interrupt, which leave it
     * unchanged.
     */
    private Playlist loadPlaylist(String filename,
                                  long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.Storage();
        if (loader != null) {
            try {
                // Taken before open so the time spent opening does not count toward the file's
                // age.
                long loadStartMillis = System.currentTimeMillis();
                loader.open(this, filename);
                if (loader.isCancelled() ||
                    loader.isInterrupted()) {
                    // cancelled or interrupted
                    return playlist;
                }
                // Example: with maxAgeMillis 86400000 and a timestamp two days before the start,
                // age is 172800000, over the limit, so the result is STALE; a timestamp in the
                // future gives a negative age and is also stale; maxAgeMillis 0 skips the check.
                long ageMillis = loadStartMillis - loader.timestamp;
                if ((maxAgeMillis > 0L) &&
                    ((ageMillis < 0L) || ageMillis > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
                // Only a read that completes sets FRESH and notifies AudioService.
                playlist = loader.read(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist p, String filename) {
        if (p == null || filename == null ||
            "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // A new storage object wraps the playlist and replaces loader; onDestroy leaves it alone
        // while status is SAVING.
        loader = new Playlist.Storage(p);
        if (loader == null) {
            return;
        }
        try {
            loader.write(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
            return;
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Carries the current status name so receivers can tell failure kinds apart; filename and
     * playlist id are added only when non-null.
     */
    private void broadcastError(String filename,
                                 String playlistID) {
        Intent broadCast = new Intent();
        broadCast.setAction(ACTION_BROADCAST_ERROR);
        broadCast.addCategory(Intent.CATEGORY_DEFAULT);
        broadCast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadCast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistID != null) {
            broadCast.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        broadcastManager.sendBroadcast(broadCast);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadCast = new Intent();
        broadCast.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
        broadCast.addCategory(Intent.CATEGORY_DEFAULT);
        broadCast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadCast);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns UNKNOWN when no status has ever been stored; valueOf throws IllegalArgumentException
     * if the stored string names no constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp =
            context.getSharedPreferences(PREFS_NAME,
                                         Context.MODE_PRIVATE);
        if (sp != null && sp.contains(PREFS_STATUS_KEY)) {
            status =
                PlaylistStatus.valueOf(sp.getString(PREFS_STATUS_KEY,
                                                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Expanding counts as loading here.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING ||
            status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING ||
            status == PlaylistStatus.EXPANDING;
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent =
            new Intent(ACTION_LOAD, null, context,
                       Audioplayer_1602939626_9a0036cef9_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 disables the staleness check, so a saved playlist loads however old it
        // is.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
}
