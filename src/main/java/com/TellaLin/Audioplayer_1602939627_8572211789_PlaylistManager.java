/*
 * Loads, expands and saves a playlist as an IntentService, recording each step as a PlaylistStatus
 * in shared preferences and building intents with the EVENT_ actions, which it hands to the
 * LocalBroadcastManager. onHandleIntent runs LOAD, EXPAND and SAVE one at a time on the worker
 * thread. onStartCommand sees a CANCEL intent on the calling thread before it is queued, so it can
 * flag the loader or expander that is still running. The playlist from a successful load or expand
 * lives in a static field shared by all instances and by the static accessors. EXPAND and SAVE act
 * on that field, so a LOAD or setCurrentPlaylist must come first.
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

public class Audioplayer_1602939627_8572211789_PlaylistManager extends IntentService {
    /**
     * Actions, events and the preferences file name begin with this; extras use their own prefix
     * without it.
     */
    private static final String PKG = "com.TellaLin.Audioplayer_1602939627_8572211789.";

    private static final String PLAYLIST_MANAGER_EXTRA_PREFIX = "com.TellaLin.PlaylistManager.extra.";
    private static final String EVENT_PLAYLIST_LOADED = PKG + "PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String EVENT_PLAYLIST_NOT_LOADED = PKG + "PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String EVENT_PLAYLIST_EXPANDED = PKG + "PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String EVENT_PLAYLIST_SAVED = PKG + "PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String EVENT_ERROR = PKG + "PlaylistManager.broadcast.ERROR";
    private static final String EXTRA_FILENAME = PLAYLIST_MANAGER_EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_PLAYLIST_ID = PLAYLIST_MANAGER_EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_STATUS = PLAYLIST_MANAGER_EXTRA_PREFIX + "STATUS";
    private static final String PREF_PLAYLIST_MANAGER = PKG + "PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    private static final String ACTION_LOAD = PKG + "PlaylistManager.action.LOAD";
    private static final String EXTRA_MAX_AGE_MILLISECS = PLAYLIST_MANAGER_EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String ACTION_EXPAND = PKG + "PlaylistManager.action.EXPAND";
    private static final String EXTRA_FILES_RES_ID = PLAYLIST_MANAGER_EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = PLAYLIST_MANAGER_EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = PLAYLIST_MANAGER_EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = PLAYLIST_MANAGER_EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = PLAYLIST_MANAGER_EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String ACTION_SAVE = PKG + "PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = PKG + "PlaylistManager.action.CANCEL";
    /**
     * Static, so it outlives a stopped instance while the process lives; a failed LOAD or EXPAND
     * leaves the previous playlist in place.
     */
    private static Playlist currentPlaylist;
    /**
     * The loader, expander and flag are volatile because the worker thread writes them and
     * onStartCommand and onDestroy read them from the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Nothing resets this once it is set, so any LOAD or EXPAND still queued in this instance
     * reports cancellation.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * In-memory copy of the persisted status; broadcastError reads this one, not the preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audioplayer_1602939627_8572211789_PlaylistManager() {
        super("Audioplayer_1602939627_8572211789_PlaylistManager");
    }

    /**
     * Keeps memory and preferences in step so readStatus in other components sees progress;
     * callers set the status before broadcastError because the error event carries it.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PREF_STATUS, status);
    }

    private void saveStatus(String prop, PlaylistStatus status) {
        // commit writes synchronously on the worker thread; a null prefs or editor skips the write
        // with no error.
        SharedPreferences prefs = getSharedPreferences(PREF_PLAYLIST_MANAGER, 0);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(prop, status.name());
                edit.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing is stored yet; a stored string that names no constant makes
     * valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREF_PLAYLIST_MANAGER, 0);
        return (prefs == null || !prefs.contains(PREF_STATUS)) ? status : PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs before the intent reaches the worker queue, so a cancel can act while
        // onHandleIntent is still busy with an earlier intent.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (this.loader != null) {
                    this.loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still passed on, so it also reaches onHandleIntent, which does
        // nothing for it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish when the status is SAVING; any other load or save
        // still in progress is cancelled.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isInProgress() || this.loader.isSaving())) {
            this.loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
        }
        if (this.expander != null && (this.expander.isRunning() || this.expander.isDone())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName;
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                fileName = intent.getStringExtra(EXTRA_FILENAME);
                // The default of 86,400,000 ms is one day (24 × 60 × 60 × 1000); createLoadIntent
                // passes 0, which accepts a playlist of any age.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A null name leaves EXTRA_FILENAME out of the error event; an empty name is sent
                // as is.
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                } else {
                    Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
                    // Cancellation is checked after the load returns and replaces whatever status
                    // loadPlaylist set; a cancelled expander from an earlier EXPAND also counts.
                    if (this.cancelled || ((this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else {
                        // A null here means not found, stale, failed or an IO error. EXTRA_STATUS
                        // carries what loadPlaylist set.
                        if (playlist == null) {
                            Intent intent1 = new Intent();
                            intent1.setAction(EVENT_PLAYLIST_NOT_LOADED);
                            intent1.addCategory("android.intent.category.DEFAULT");
                            intent1.putExtra(EXTRA_STATUS, this.status.name());
                            intent1.putExtra(EXTRA_FILENAME, fileName);
                            this.broadcastManager.a(intent1);
                            return;
                        }
                        Intent intent1 = new Intent();
                        intent1.setAction(EVENT_PLAYLIST_LOADED);
                        intent1.addCategory("android.intent.category.DEFAULT");
                        // The static playlist is replaced before the event goes out, so a receiver
                        // calling getCurrentPlaylist gets the new one.
                        currentPlaylist = playlist;
                        intent1.putExtra(EXTRA_FILENAME, fileName);
                        intent1.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
                        this.broadcastManager.a(intent1);
                        return;
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist2 = currentPlaylist;
                if (playlist2 == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = playlist2.playlistId;
                boolean saveAfterExpanding = false;
                Playlist playlistToSave = null;
                // A missing extra gives 0; each of the four ids must name a string-array resource
                // for getStringArray.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String fileName2 = intent.getStringExtra(EXTRA_FILENAME);
                // A null name passes this check, and savePlaylist then rejects it with
                // ERROR_SAVING.
                if (!"".equals(fileName2) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
                    saveAfterExpanding = true;
                }
                if (this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist2.playlistId);
                    return;
                } else if (playlist2 != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // Kept in the field before expand runs so that onStartCommand and
                        // onDestroy can cancel it mid-expand.
                        this.expander = new Playlist.PlaylistExpander(playlist2.playlistId, playlist2.title);
                        if (this.expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            Playlist.PlaylistExpander expander = this.expander;
                            expander.owner = playlist2.owner;
                            expander.coverUrl = playlist2.coverUrl;
                            expander.subtitle = playlist2.subtitle;
                            expander.tracks = playlist2.tracks;
                            playlistToSave = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // If no expander was made, playlistToSave stays null and the error branch reports
                // ERROR_EXPANDING.
                if (this.expander == null || !this.expander.isCancelled()) {
                    if (playlistToSave == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told before the event, and currentPlaylist is replaced
                        // before the broadcast, so receivers see the expanded playlist.
                        AudioService.playlistExpanded(playlistToSave);
                        /* sending broadcast */
                        Intent intent1 = new Intent();
                        intent1.setAction(EVENT_PLAYLIST_EXPANDED);
                        intent1.addCategory("android.intent.category.DEFAULT");
                        currentPlaylist = playlistToSave;
                        intent1.putExtra(EXTRA_PLAYLIST_ID, playlistToSave.playlistId);
                        broadcastManager.a(intent1);
                        // The save runs right after the expanded event on the same thread, so a
                        // receiver gets EXPANDED first and then SAVED or an error.
                        if (saveAfterExpanding) {
                            savePlaylist(playlistToSave, fileName2);
                        }
                    }
                    return;
                } else {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                fileName = intent.getStringExtra(EXTRA_FILENAME);
                // A null current playlist or a missing name ends in ERROR_SAVING inside
                // savePlaylist.
                savePlaylist(currentPlaylist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Only a non-null playlist, a non-empty name and a save without IOException reach SAVED; every
     * other path falls through to ERROR_SAVING and an error event carrying the name.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist != null) {
            if (!(fileName == null || "".equals(fileName))) {
                setStatus(PlaylistStatus.SAVING);
                // Held in the field while status is SAVING, which is what makes onDestroy leave
                // this save running.
                this.loader = new Playlist.PlaylistLoader(playlist);
                if (this.loader == null) {
                    return;
                }
                try {
                    this.loader.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(fileName);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    private void broadcastPlaylistSaved(String fileName) {
        Intent intent1 = new Intent();
        intent1.setAction(EVENT_PLAYLIST_SAVED);
        intent1.addCategory("android.intent.category.DEFAULT");
        intent1.putExtra(EXTRA_FILENAME, fileName);
        this.broadcastManager.a(intent1);
    }

    /**
     * Receivers tell the kind of failure apart by EXTRA_STATUS; the name and id extras appear only
     * when non-null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent1 = new Intent();
        intent1.setAction(EVENT_ERROR);
        intent1.addCategory("android.intent.category.DEFAULT");
        intent1.putExtra(EXTRA_STATUS, this.status.name());
        if (fileName != null) {
            intent1.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            intent1.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.a(intent1);
    }

    /**
     * Returns null when the load is cancelled, leaving the status unchanged, or failed, setting
     * ERROR_LOADING. Age is measured from a time taken before load() starts, so loading time does
     * not count. Example: saved at 1,000 and now 87,401,000 gives an age of 87,400,000, which is over
     * the 86,400,000 default, so the result is STALE. A negative age is also stale unless the
     * maximum is non-positive.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        // Stored in the field before load runs so a cancel from onStartCommand can reach it.
        this.loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (this.loader != null) {
            try {
                long now = System.currentTimeMillis();
                this.loader.load(this, fileName);
                if (!this.loader.isCancelled() && !this.loader.isFailed()) {
                    long ageOfLoader = now - this.loader.loadedAtMillis;
                    // a non-positive maximum age accepts any saved playlist
                    if (maxAgeMillis <= 0 || ageOfLoader >= 0 && ageOfLoader <= maxAgeMillis) {
                        // The playlist is built only when fresh, and AudioService gets it before
                        // it is returned to onHandleIntent.
                        playlist = this.loader.create(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.playlistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (!this.loader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException eb) {
                eb.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Matches the start of every action and event name, but not the preferences file name, which
     * has no trailing dot.
     */
    public static String getPrefix() {
        return PKG + "PlaylistManager.";
    }

    static Intent createLoadIntent(Context context, String fileName) {
        // Max age 0 makes loadPlaylist accept the saved playlist however old it is.
        Intent intent1 = new Intent(ACTION_LOAD, null, context, Audioplayer_1602939627_8572211789_PlaylistManager.class);
        intent1.putExtra(EXTRA_FILENAME, fileName);
        intent1.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent1;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Lets other code supply the playlist that EXPAND and SAVE act on without a LOAD.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * These read the persisted status, so they report the last status written even after the
     * service has stopped.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
}
