/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and takes cancel requests in onStartCommand on the main thread, where it sets flags that the
 * worker reads and marks the current loader or expander as cancelled. Each step records a
 * PlaylistStatus both in a volatile field and in private SharedPreferences, so static helpers such
 * as readStatus can query it from any Context. Results go out as local broadcasts carrying the
 * filename, playlist id or status name. A static current playlist is set by the loaded and
 * expanded broadcasts and read by the save action, so a save needs an earlier load, expand or
 * setCurrentPlaylist call.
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
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1602939626_8359685777_PlaylistManager extends IntentService {
    /**
     * Also the name of the SharedPreferences file that holds the persisted status, so readStatus
     * and writeStatus must keep using it.
     */
    private static final String ACTION_BASE =
            "com.TellaLin.Audioplayer_1602939626_8359685777.PlaylistManager";
    private static final String ACTION_PREFIX = ACTION_BASE + ".";

    /**
     * Extra keys use a shorter base than actions and broadcasts; senders and receivers must use
     * these exact keys.
     */
    private static final String EXTRA_BASE = "com.TellaLin.PlaylistManager";

    /** The filename from which to load the {@link Playlist}. */
    private static final String EXTRA_FILENAME = EXTRA_BASE + ".extra.FILENAME";

    /** The maximum age in milliseconds of a stored {@link Playlist} that may still be used.
     * A value of 0 or less accepts a stored {@link Playlist} of any age. */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + ".extra.MAX_AGE_MILLISECS";

    /** The resource id of the string array with the playlist's track filenames. */
    private static final String EXTRA_FILES_RES_ID = EXTRA_BASE + ".extra.FILES_RES_ID";

    /** The resource id of the string array with the playlist's track titles. */
    private static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + ".extra.TITLES_RES_ID";

    /** The resource id of the string array with the playlist's track descriptions. */
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_BASE + ".extra.DESCRIPTIONS_RES_ID";

    /** The resource id of the string array with the playlist's track types. */
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_BASE + ".extra.TRACK_TYPES_RES_ID";

    /** Flag set in the intent of the expand action to {@code true} if the expanded
     * {@link Playlist} should be saved to file afterwards. */
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_BASE + ".extra.SAVE_AFTER_EXPANDING";

    /**
     * Carries PlaylistStatus.name() in not-loaded and error broadcasts; receivers can turn it back
     * with PlaylistStatus.valueOf.
     */
    private static final String EXTRA_STATUS = EXTRA_BASE + ".extra.STATUS";
    /**
     * Carries Playlist.id in loaded, expanded and error broadcasts.
     */
    private static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + ".extra.PLAYLIST_ID";

    /**
     * Full action strings matched with equals in onHandleIntent and onStartCommand; CANCEL is
     * acted on only in onStartCommand.
     */
    private static final String ACTION_BASE_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_BASE_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_BASE_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_BASE_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Broadcast actions nest under ACTION_BASE; for example, the loaded broadcast is ACTION_BASE +
     * ".broadcast.PLAYLIST_LOADED".
     */
    private static final String BROADCAST_BASE = ACTION_BASE + ".broadcast";

    private static final String BROADCAST_PREFIX = BROADCAST_BASE + ".";

    private static final String BROADCAST_BASE_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_BASE_NOT_LOADED =
            BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_BASE_EXPANDED =
            BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_BASE_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_BASE_ERROR = BROADCAST_PREFIX + "ERROR";
    
    /**
     * Set in onCreate, so it exists before any intent reaches onHandleIntent.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Replaced by each load and each save; volatile because onStartCommand and onDestroy read it
     * on the main thread while the worker thread assigns it.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    /**
     * Created for each expand on the worker thread and cancelled from the main thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set from the main thread by a cancel intent; the load and expand branches read it on the
     * worker thread.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status; updateStatus keeps it equal to the persisted value, and
     * the not-loaded and error broadcasts send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audioplayer_1602939626_8359685777_PlaylistManager() {
        // The name passed to IntentService names its worker thread.
        super(Audioplayer_1602939626_8359685777_PlaylistManager.class.getSimpleName());
    }

    /**
     * Sets max age 0, which makes load accept a stored playlist of any age; the 24-hour default in
     * onHandleIntent applies only to intents that lack this extra.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(ACTION_BASE_LOAD, null, context,
                Audioplayer_1602939626_8359685777_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }

    /** Load the {@link Playlist} from the given file; returns {@code null} if it is missing,
     * stale or could not be read. */
    private Playlist load(String filename, long maxAgeMillis) {
        // A cancelled load returns null without changing the status, so it stays LOADING unless
        // the caller sets it. A failed one sets ERROR_LOADING.
        Playlist result = null;

        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore == null) {
            return null;
        }

        try {
            // Taken before reading, so the age is measured from when the load started.
            final long now = System.currentTimeMillis();

            // Reads the stored playlist and its timestamp; a cancel from onStartCommand sets
            // cancelMode on this same object while the read runs.
            playlistStore.load(this, filename);

            // A cancelled read returns null here and leaves the outcome to onHandleIntent, which
            // then reports CANCELLED_LOADING.
            if (playlistStore.isCancelled() || playlistStore.hasFailed()) {
                // Loading did not complete, do not return a playlist.
                if (!playlistStore.isCancelled()) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                }
                return null;
            }

            // Example: maxAgeMillis 86,400,000 with a timestamp 90,000,000 ms before now gives
            // storedAge 90,000,000, so the playlist is STALE; a timestamp after now gives a
            // negative age, which is also rejected.
            final long storedAge = now - playlistStore.timestamp;

            // Check for invalid and stale playlists
            if ((maxAgeMillis > 0) && (storedAge < 0 || storedAge > maxAgeMillis)) {
                // Ignore stored playlist if max age passed
                updateStatus(PlaylistStatus.STALE);
                return null;
            }

            // The status becomes FRESH only after this conversion succeeds.
            result = playlistStore.toPlaylist(this);

            updateStatus(PlaylistStatus.FRESH);

            // AudioService receives the playlist here, before onHandleIntent checks for
            // cancellation and broadcasts.
            AudioService.onPlaylistLoaded(result);

        } catch (FileNotFoundException e) {
            // FileNotFoundException is caught before IOException because it is a subclass; a
            // missing file is reported as NOT_FOUND rather than ERROR_LOADING.
            updateStatus(PlaylistStatus.NOT_FOUND);
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            updateStatus(PlaylistStatus.ERROR_LOADING);
            return null;
        }

        return result;
    }

    /**
     * These checks read the persisted status, so they work from any component that has a
     * ContextWrapper and do not need the running service instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when the key was never written; a stored string is turned back with valueOf,
     * which throws IllegalArgumentException for a name that matches no constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        final SharedPreferences preferences =
                context.getSharedPreferences(ACTION_BASE, Context.MODE_PRIVATE);

        if (preferences != null) {
            if (preferences.contains(STATUS)) {
                result = PlaylistStatus.valueOf(preferences.getString(STATUS,
                        PlaylistStatus.UNKNOWN.name()));
            }
        }

        return result;
    }

    /**
     * Broadcast actions also begin with this prefix, since they are ACTION_BASE + ".broadcast." +
     * name.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /** Keep Playlist in main memory */
    private static Playlist currentPlaylist;

    /**
     * The field is static, so it is shared by every instance of this service and by callers in the
     * process; the loaded and expanded broadcast helpers set it on the worker thread.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Makes the playlist current before sending, so a receiver that calls getCurrentPlaylist sees
     * the new one; a null playlist sends nothing.
     */
    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            // Create the intent to be broadcasted after we load the data
            final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_BASE_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            setCurrentPlaylist(playlist);
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    /**
     * Sent when load returns null without a cancellation; EXTRA_STATUS then gives the reason, such
     * as STALE, NOT_FOUND or ERROR_LOADING.
     */
    private void broadcastPlaylistNotLoaded(String filename) {
        // Create the intent to be broadcasted after we load the data
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_BASE_NOT_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sent only after PlaylistLoader.save returns without an IOException.
     */
    private void broadcastPlaylistSaved(String filename) {
        // Create the intent to be broadcasted after we save the data
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_BASE_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Like the loaded broadcast, this makes the expanded playlist current before sending, so a
     * later save action writes it; it carries no filename.
     */
    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            // Create the intent to be broadcasted after we expand the data
            final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_BASE_EXPANDED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            setCurrentPlaylist(playlist);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    /**
     * Shared by every failure and cancel path; EXTRA_STATUS holds the status the caller has just
     * set, and the filename and id extras are left out when null.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_BASE_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * A null playlist or a null or empty filename fails at once with ERROR_SAVING and an error
     * broadcast, before the status ever becomes SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // SAVING also tells onDestroy to leave playlistStore running.
        updateStatus(PlaylistStatus.SAVING);

        // The save reuses the playlistStore field and replaces any loader left from an earlier
        // load.
        playlistStore = new Playlist.PlaylistLoader(playlist);
        if (playlistStore == null) {
            return;
        }

        try {
            playlistStore.save(this, filename);
            updateStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit writes synchronously, so the status is stored before this returns, and readStatus in
     * another component sees it afterward.
     */
    private void writeStatus(String key, PlaylistStatus status) {
        final SharedPreferences preferences =
                getSharedPreferences(ACTION_BASE, Context.MODE_PRIVATE);

        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Key of the single status entry; readStatus and writeStatus share it.
     */
    private static final String STATUS = "STATUS";

    /**
     * Every status change goes through here, so the field and the stored value stay equal.
     */
    private void updateStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus(STATUS, status);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);

    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; a load is cancelled through its cancelMode flag.
        if (status != PlaylistStatus.SAVING) {
            // Cancel a running playlistStore unless it is saving
            if (playlistStore != null && (playlistStore.isRunning() || playlistStore.isPending())) {
                playlistStore.cancelMode =
                        Playlist.PlaylistLoader.CancelMode.CANCELLED;
            }
        }
        // The expander is cancelled whatever the status.
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            // Cancel a running expander
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent has no action, so it is ignored.
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();

        /* Synchronously load {@link Playlist}\s; broadcast the result. */
        if (ACTION_BASE_LOAD.equals(action)) {
            // Set first so isLoadingOrExpanding reports true while the read runs, even if
            // validation then fails.
            updateStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);

            // Used only when the extra is absent: 24 × 60 × 60 × 1000 = 86,400,000 ms.
            final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    // Default value is 24 hours.
                    24 * 60 * 60 * 1000L);

            // Validate parameters
            if (filename == null || "".equals(filename)) {
                updateStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            final Playlist playlist = load(filename, maxAgeMillisecs);

            // Checked before the result, so a cancel that arrives during load reports
            // CANCELLED_LOADING even if a playlist was read; an expander left cancelled by an
            // earlier expand also makes this load report cancelled.
            if (cancelled || (playlistStore != null && playlistStore.isCancelled()) ||
                    (expander != null && expander.isCancelled())) {
                updateStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            // A null result means load has already set STALE, NOT_FOUND or ERROR_LOADING.
            if (playlist != null) {
                broadcastPlaylistLoaded(filename, playlist);
            }
            else {
                broadcastPlaylistNotLoaded(filename);
            }

            return;
        }

        /* Synchronously expand {@link Playlist}\s; broadcast the result. */
        if (ACTION_BASE_EXPAND.equals(action)) {
            // EXPANDING makes both isLoadingOrExpanding and isSavingOrExpanding return true.
            updateStatus(PlaylistStatus.EXPANDING);

            // Expansion builds on the current playlist; without one, this branch ends at
            // ERROR_EXPANDING below with no playlist id.
            final Playlist oldPlaylist = currentPlaylist;
            Playlist newPlaylist = null;
            String playlistId = null;

            if (oldPlaylist != null) {
                playlistId = oldPlaylist.id;

                // Missing extras default to 0, which is not a resource id, so getStringArray would
                // throw Resources.NotFoundException; callers must supply all four array ids.
                final int filesResId =
                        intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId =
                        intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId =
                        intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int typesResId =
                        intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                // save is false for an empty filename, but a null filename passes that check, and
                // savePlaylist then reports ERROR_SAVING.
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Validate parameters
                final boolean save = !"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // A cancel that arrives before this point skips expansion and reports
                // CANCELLED_EXPANDING.
                if (!cancelled) {
                    if (oldPlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(
                                    oldPlaylist.id, oldPlaylist.name);

                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions =
                                        resources.getStringArray(descriptionsResId);
                                final String[] types = resources.getStringArray(typesResId);

                                // Carry the old playlist's properties over to the expanded one
                                final Playlist.PlaylistExpander playlistExpander = expander;
                                playlistExpander.description = oldPlaylist.description;
                                playlistExpander.category = oldPlaylist.category;
                                playlistExpander.artwork = oldPlaylist.artwork;
                                playlistExpander.sortOrder = oldPlaylist.sortOrder;

                                // expand returns a builder whose build gives the new playlist; a
                                // cancel during expand is detected just below.
                                newPlaylist =
                                        playlistExpander.expand(files, titles, descriptions, types)
                                                .build();
                            }
                        }
                    }
                } else {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylist.id);
                    return;
                }

                // expander.cancel from onStartCommand or onDestroy during expand ends here,
                // without announcing or saving the result.
                if (expander != null && expander.isCancelled()) {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (newPlaylist != null) {
                    updateStatus(PlaylistStatus.EXPANDED);
                    // AudioService gets the new playlist. The broadcast that follows makes it
                    // current, and only then is it saved.
                    AudioService.onPlaylistExpanded(newPlaylist);
                    broadcastPlaylistExpanded(newPlaylist);
                    if (save) {
                        // Runs on the same worker thread right after the broadcast, so the status
                        // moves from EXPANDED to SAVING to SAVED or ERROR_SAVING.
                        savePlaylist(newPlaylist, filename);
                    }
                }
                else {
                    // A null result, for example when getResources returned null, is reported as
                    // ERROR_EXPANDING with the old playlist's id.
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }

                return;
            }

            // Reached only when there is no current playlist.
            updateStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
            return;
        }

        /* Synchronously save previously expanded {@link Playlist}. */
        if (ACTION_BASE_SAVE.equals(action)) {
            // savePlaylist sets SAVING again once its inputs pass, or sets ERROR_SAVING if they do
            // not.
            updateStatus(PlaylistStatus.SAVING);

            // Saves whichever playlist the last loaded or expanded broadcast, or
            // setCurrentPlaylist, made current.
            final Playlist playlist = currentPlaylist;
            final String filename = intent.getStringExtra(EXTRA_FILENAME);

            savePlaylist(playlist, filename);

            return;
        }

        if (ACTION_BASE_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand().
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ACTION_BASE_CANCEL.equals(intent.getAction())) {
                // onStartCommand runs on the main thread before the intent is queued, so these
                // flags reach a request the worker is already handling.
                cancelled = true;

                if (playlistStore != null) {
                    // Set cancel flag for the playlist store.
                    playlistStore.cancelMode =
                            Playlist.PlaylistLoader.CancelMode.CANCELLED;
                }

                if (expander != null) {
                    // Set cancel flag for Playlist.PlaylistExpander
                    expander.cancel();
                }

                // The IntentService should stop itself now we've cancelled it.

                stopSelf();
            }

        }

        // The cancel intent is still queued; onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

}
