/*
 * Runs playlist work on the IntentService worker thread: LOAD reads a saved playlist file, EXPAND
 * builds a new playlist from the shared one plus string array resources, and SAVE writes the
 * shared playlist to a file. Results leave as local broadcasts carrying the filename, playlist id
 * or status name. Every status change goes through setStatus, which keeps a volatile field for
 * this instance and a SharedPreferences copy that the static helpers read. EXPAND and SAVE need a
 * shared playlist from an earlier LOAD or setSharedPlaylist. CANCEL is acted on in onStartCommand
 * so that it can stop a loader or expander that is still running.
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

public class Audioplayer_1602939628_277431647a_PlaylistManager extends IntentService {

    /**
     * Each action string is this prefix plus LOAD, EXPAND, SAVE or CANCEL. The full string is
     * compared with equals, so an intent whose action lacks the prefix falls through every branch
     * and does nothing.
     */
    public static String getActionPrefix () {
        return "com.TellaLin.Audioplayer_1602939628_277431647a.PlaylistManager.";
    }

    /**
     * The same extra keys serve both incoming requests and outgoing broadcasts; for example,
     * EXTRA_FILENAME appears in a LOAD intent and again in its PLAYLIST_LOADED broadcast.
     */
    private static final String EXTRA_PREFIX =
            "com.TellaLin.PlaylistManager.extra.";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX +
            "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX +
            "TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX +
            "MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX +
            "SAVE_AFTER_EXPANDING";
    /**
     * Holds PlaylistStatus.name() in the NOT_LOADED and ERROR broadcasts, so receivers can turn it
     * back into a constant with valueOf.
     */
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    /**
     * These actions are sent only through LocalBroadcastManager, so they reach receivers inside
     * this app process only.
     */
    private static final String BROADCAST_PREFIX =
            "com.TellaLin.Audioplayer_1602939628_277431647a.PlaylistManager.broadcast.";

    private static final String BROADCAST_PLAYLIST_LOADED =
            BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR =
            BROADCAST_PREFIX + "ERROR";

    /**
     * The status is mirrored into this preferences file so that readStatus can see it without a
     * service instance, and the stored value outlives the instance that wrote it.
     */
    private static final String PREFS_NAME =
            "com.TellaLin.Audioplayer_1602939628_277431647a.PlaylistManager";
    private static final String PREF_KEY_STATUS = "STATUS";

    /**
     * 86,400,000 ms, the max age a LOAD uses when its intent has no EXTRA_MAX_AGE_MILLISECS.
     */
    private static final long MILLIS_IN_DAY = 24 * 3600 * 1000;

    private LocalBroadcastManager broadcastManager;

    /**
     * These fields are volatile because onHandleIntent runs on the worker thread while
     * onStartCommand and onDestroy run on the main thread, and each side reads what the other
     * writes.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * The one playlist the rest of the app works with: SAVE and EXPAND read it, and other classes
     * reach it through getSharedPlaylist and setSharedPlaylist.
     */
    private static Playlist sharedPlaylist;

    public Audioplayer_1602939628_277431647a_PlaylistManager() {
        super("Audioplayer_1602939628_277431647a_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is writing is left alone while the status is SAVING, so destroying the
        // service does not abort a save. A read, or a write under any other status, is cancelled.
        if (status != PlaylistStatus.SAVING &&
                (loader != null && (loader.isReading() || loader.isWriting()))) {
            loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
        }

        if (expander != null && (expander.isAddingTracks() || expander.isBuilding())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // CANCEL is handled here because it then takes effect at once, while onHandleIntent
            // would see it only after the current request ends. The intent still goes to super and
            // is queued, where the CANCEL branch does nothing.
            if ((Audioplayer_1602939628_277431647a_PlaylistManager.getActionPrefix() + "CANCEL").equals(action)) {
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
            if ((Audioplayer_1602939628_277431647a_PlaylistManager.getActionPrefix() + "LOAD").equals(action)) {

                setStatus(PlaylistStatus.LOADING);

                final String filename =
                        intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                MILLIS_IN_DAY);

                // A missing or empty filename fails before any loader is made. The error broadcast
                // then carries ERROR_LOADING and leaves out the filename when it is null.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                // Cancellation wins over a result. Even if loadPlaylist returned a playlist, and
                // so has already passed it to AudioService.onPlaylistLoaded, the outcome is
                // CANCELLED_LOADING and sharedPlaylist is not replaced.
                if (cancelled ||
                        (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    // Status stays FRESH as loadPlaylist set it; sharedPlaylist is replaced before
                    // sending, so receivers can call getSharedPlaylist.
                    broadcastPlaylistLoaded(playlist, filename);
                } else {
                    // Carries the status loadPlaylist left, such as STALE or NOT_FOUND. A header
                    // that failed without throwing leaves it at ERROR_LOADING.
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }

            } else if ((Audioplayer_1602939628_277431647a_PlaylistManager.getActionPrefix() + "EXPAND").equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;
                // With no shared playlist there is nothing to build on, and the error broadcast
                // carries neither a filename nor an id.
                final Playlist oldPlaylist = sharedPlaylist;
                if (oldPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Captured up front so that every error broadcast below names the playlist that
                // was being expanded.
                final String oldPlaylistId = oldPlaylist.id;

                // Each of these extras names a string array resource. A missing extra defaults to
                // 0, so callers must pass all four ids for getStringArray to find the arrays.
                final int filesResId =
                        intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId =
                        intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descsResId =
                        intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId =
                        intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                final String filename =
                        intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs both the flag and a filename that is not empty. A null filename
                // still passes this test; savePlaylist then rejects it and reports ERROR_SAVING.
                final boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // Catches a CANCEL that arrived before building began. One that arrives during
                // addTracks or build is seen through expander.isCancelled below.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylistId);
                    return;
                } else if (oldPlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // Assigned to the field before tracks are added, so CANCEL or onDestroy
                        // can reach it during the build. The result keeps the old id and title,
                        // and the next lines copy the remaining metadata.
                        expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
                        if (expander != null) {
                            final String[] filePaths = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);
                            expander.description = oldPlaylist.description;
                            expander.artworkUrl = oldPlaylist.artworkUrl;
                            expander.author = oldPlaylist.author;
                            expander.language = oldPlaylist.language;
                            playlist = expander.addTracks(filePaths, titles, descriptions,
                                    trackTypes).build();
                        }
                    }
                }

                // Cancellation is checked before the result, so a build that CANCEL interrupted
                // reports CANCELLED_EXPANDING even if it returned a playlist.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylistId);
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // Gets the expanded playlist before broadcastPlaylistExpanded replaces
                    // sharedPlaylist.
                    AudioService.onPlaylistExpanded(playlist);
                    broadcastPlaylistExpanded(playlist, filename, save);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, oldPlaylistId);
                }

            } else if ((Audioplayer_1602939628_277431647a_PlaylistManager.getActionPrefix() + "SAVE").equals(action)) {

                // Writes whatever sharedPlaylist holds at this moment. With no playlist, or no
                // filename, savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                savePlaylist(sharedPlaylist,
                        intent.getStringExtra(EXTRA_FILENAME));

            } else if ((Audioplayer_1602939628_277431647a_PlaylistManager.getActionPrefix() + "CANCEL").equals(action)) {

                /* (handled by onStartCommand method) */

            }
        }
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so the file loads however old
     * its header timestamp is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(
                Audioplayer_1602939628_277431647a_PlaylistManager.getActionPrefix() + "LOAD",
                null, context,
                Audioplayer_1602939628_277431647a_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }

    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    static void setSharedPlaylist(Playlist playlist) {
        sharedPlaylist = playlist;
    }

    /**
     * Reads the stored status rather than the field, so it works from any context even when no
     * service instance exists.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when no status has been stored. setStatus stores each status as its enum
     * name, which valueOf turns back into the constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
        if (prefs != null && prefs.contains(PREF_KEY_STATUS)) {
            result = PlaylistStatus.valueOf(prefs.
                    getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // Kept in the field so that onStartCommand and onDestroy can cancel the read from the main
        // thread.
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (loader != null) {
            try {
                long tStart = System.currentTimeMillis(), tEnd, dt;
                loader.readHeader(this, filename);
                // A cancelled header returns null and leaves the status at LOADING, and a failed
                // one sets ERROR_LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    tEnd = loader.timestamp;
                    // dt is now minus the header timestamp. With the default 86,400,000 ms, a
                    // header written two days ago gives dt 172,800,000, which is over the limit,
                    // so the status is STALE and no tracks are read. A future timestamp gives a
                    // negative dt and is also STALE.
                    dt = tStart - tEnd;
                    if (maxAgeMillis > 0 && (dt < 0 || dt > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    // AudioService is told here, before onHandleIntent chooses between the loaded
                    // broadcast and the cancelled one.
                    playlist = loader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                } else if (!loader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces any earlier loader. While the status is SAVING, onDestroy leaves this
            // writer running, though CANCEL in onStartCommand still cancels it.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.write(this, filename);
                // Success returns early. Bad arguments and a failed write both fall through to
                // ERROR_SAVING below.
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus status) {
        // The field feeds broadcastError and onDestroy, and the stored copy feeds readStatus.
        // commit writes synchronously, so the value is stored before any broadcast that follows.
        this.status = status;

        saveStatus(PREF_KEY_STATUS, status);
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            sharedPlaylist = playlist;  /* set as shared playlist */
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    private void broadcastPlaylistExpanded(Playlist playlist, String filename,
                                           boolean save) {
        if (playlist != null) {
            final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            sharedPlaylist = playlist;  /* set as shared playlist */
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            // This broadcast carries only the id, not the filename. When save is set, a SAVED or
            // ERROR broadcast follows it.
            broadcastManager.sendBroadcast(broadcastIntent);
        }

        if (save) {
            // Save the expanded playlist when the caller asked for it
            savePlaylist(playlist, filename);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastError(String filename, String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reports whatever the field holds, so each caller sets the failure status first.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void saveStatus(String key, PlaylistStatus value) {
        final SharedPreferences settings =
                getSharedPreferences(PREFS_NAME, 0);
        if (settings != null) {
            final SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }
}
