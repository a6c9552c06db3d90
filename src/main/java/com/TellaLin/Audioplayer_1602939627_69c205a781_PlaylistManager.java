/*
 * Runs playlist work on an IntentService worker thread: LOAD reads a playlist file, EXPAND merges
 * string-array resources into the current playlist, and SAVE writes the current playlist to a
 * file. Every step goes through setStatus, which keeps a PlaylistStatus both in a volatile field
 * and in private shared preferences under "STATUS", so the static helpers can report progress to
 * other components through any ContextWrapper. Outcomes go out as local broadcasts carrying the
 * file name, playlist id or status name. The current playlist sits in a static field that LOAD and
 * EXPAND replace and SAVE reads. CANCEL is acted on in onStartCommand, on the main thread, while a
 * LOAD or EXPAND may still be running.
 */
package com.TellaLin;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.TellaLin.Playlist.PlaylistExpander;
import com.TellaLin.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1602939627_69c205a781_PlaylistManager extends IntentService
{
    /**
     * Static, so it is shared by every instance of the service; getPlaylist and setPlaylist expose
     * it to other code in the package.
     */
    private static Playlist activePlaylist = null;
    /**
     * Volatile because onStartCommand and onDestroy touch it on the main thread while
     * onHandleIntent uses it on the worker thread.
     */
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent; nothing in this class clears it, so for the rest of this
     * instance's life LOAD reports CANCELLED_LOADING and EXPAND reports CANCELLED_EXPANDING.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * broadcastError and the not-loaded broadcast read this field for their STATUS extra, so
     * setStatus must run before them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audioplayer_1602939627_69c205a781_PlaylistManager()
    {
        super("Audioplayer_1602939627_69c205a781_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist; a LOAD intent without this
     * extra gets the 24-hour default instead.
     */
    static Intent createLoadIntent(Context paramContext, String paramString)
    {
        Intent localIntent = new Intent("com.TellaLin.Audioplayer_1602939627_69c205a781.PlaylistManager.action.LOAD", null, paramContext, Audioplayer_1602939627_69c205a781_PlaylistManager.class);
        localIntent.putExtra("com.TellaLin.PlaylistManager.extra.FILENAME", paramString);
        localIntent.putExtra("com.TellaLin.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return localIntent;
    }

    /**
     * Returns null when the file is stale, missing or unreadable, or when the loader was cancelled
     * or failed. In the cancelled case no status is set here, so it stays LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist playlist = null;
        this.loader = new PlaylistLoader();

        if (this.loader == null) {
            return null;
        }

        boolean loadSucessful = true;
        long timestampStale = 0;

        try {
            // The time is taken before the load, so the age is measured from when loading started.
            long now = System.currentTimeMillis();
            this.loader.load(this, filename);

            if (!this.loader.isCancelled() && !this.loader.isFailed()) {
                timestampStale = now - this.loader.timestamp;

                // Example: with maxAgeMillis 86400000 and a file timestamp 25 hours old, the age
                // is 90000000, which is above the limit, so the status becomes STALE and null is
                // returned. A timestamp in the future gives a negative age and is also treated as
                // stale.
                if (maxAgeMillis > 0L && (timestampStale < 0L || timestampStale > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = this.loader.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService gets the playlist here, before onHandleIntent assigns it to
                    // activePlaylist.
                    AudioService.onPlaylistLoaded(playlist);
                }
            } else if (!this.loader.isCancelled()) {
                // A cancelled loader leaves loadSucessful true, so the cancellation is not turned
                // into ERROR_LOADING.
                loadSucessful = false;
            }
        }

        catch (FileNotFoundException e) {
            // This catch must come before the IOException catch, because FileNotFoundException is
            // a subclass of IOException.
            setStatus(PlaylistStatus.NOT_FOUND);
        } 

        catch (IOException e)
        {
            loadSucessful = false;
            e.printStackTrace();
        }

        if (!loadSucessful) {
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    static PlaylistStatus getStatus(ContextWrapper paramContextWrapper)
    {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = paramContextWrapper.getSharedPreferences("com.TellaLin.Audioplayer_1602939627_69c205a781.PlaylistManager", 0);

        if ((sharedPreferences != null) && (sharedPreferences.contains("STATUS"))) {
            // valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
            // constant name.
            playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return playlistStatus;
    }

    static void setPlaylist(Playlist playlistPlayer)
    {
        activePlaylist = playlistPlayer;
    }

    static boolean isExpanding(ContextWrapper paramContextWrapper)
    {
        return PlaylistStatus.EXPANDING == getStatus(paramContextWrapper);
    }

    public static String getActionPrefix()
    {
        return "com.TellaLin.Audioplayer_1602939627_69c205a781.PlaylistManager.";
    }

    static boolean isLoadingOrExpanding(ContextWrapper paramContextWrapper)
    {
        PlaylistStatus status = getStatus(paramContextWrapper);

        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static Playlist getPlaylist()
    {
        return activePlaylist;
    }

    static boolean isSavingOrExpanding(ContextWrapper paramContextWrapper)
    {
        PlaylistStatus status = getStatus(paramContextWrapper);
        return (status == PlaylistStatus.SAVING)  || (status == PlaylistStatus.EXPANDING);
    }

    /** Saves the playlist under the given file name.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        // The status is set before the broadcast because broadcastError copies the current status
        // into its STATUS extra.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, (String) null);
            return;
        }

        // While the status is SAVING, onDestroy leaves the loader running, so a save is not cut
        // short by a shutdown.
        setStatus(PlaylistStatus.SAVING);
        this.loader = new PlaylistLoader(playlist);

        if (this.loader == null) {
            return;
        }

        boolean savedSuccessfully = true;

        try {
            this.loader.save(this, filename);
            // SAVED is set and broadcast only if save returns normally. Exceptions other than
            // IOException are not caught and leave the status at SAVING.
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
        }

        catch (IOException e) {
            savedSuccessfully = false;
            e.printStackTrace();
        }

        if (!savedSuccessfully) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, (String) null);
        }
    }

    private void setStatus(PlaylistStatus paramPlaylistStatus)
    {
       this.status = paramPlaylistStatus;
        // The in-memory status and the stored status are updated together, so the broadcasts and
        // getStatus agree.
        putStatus("STATUS", paramPlaylistStatus);
    }

    private void broadcastSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.TellaLin.Audioplayer_1602939627_69c205a781.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.TellaLin.PlaylistManager.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    private void putStatus(String key, PlaylistStatus value)
    {
        // Mode 0 is Context.MODE_PRIVATE. It must be the same file name that getStatus reads.
        SharedPreferences preferences = getSharedPreferences("com.TellaLin.Audioplayer_1602939627_69c205a781.PlaylistManager", 0);

        if (preferences != null) {
            SharedPreferences.Editor localEditor = preferences.edit();

            if (localEditor != null) {
                localEditor.putString(key, value.name());
                // commit writes synchronously on the worker thread, so a getStatus call that
                // follows sees the new value.
                localEditor.commit();
            }
        }
    }

    private void broadcastError(String aFilename, String aPlaylistId) {
        Intent broadcastErrorIntent = new Intent();
        broadcastErrorIntent.setAction("com.TellaLin.Audioplayer_1602939627_69c205a781.PlaylistManager.broadcast.ERROR");
        broadcastErrorIntent.addCategory("android.intent.category.DEFAULT");
        broadcastErrorIntent.putExtra("com.TellaLin.PlaylistManager.extra.STATUS", this.status.name());

        // The filename and playlist id extras are added only when they are non-null, so receivers
        // have to handle either one being absent.
        if (aFilename != null) {
            broadcastErrorIntent.putExtra("com.TellaLin.PlaylistManager.extra.FILENAME", aFilename);
        }

        if (aPlaylistId != null) {
            broadcastErrorIntent.putExtra("com.TellaLin.PlaylistManager.extra.PLAYLIST_ID", aPlaylistId);
        }

        this.broadcastManager.sendBroadcast(broadcastErrorIntent);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Must be set before any broadcast. onCreate runs before the first onHandleIntent.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A pending or running save is left alone, while a loader in any other state is marked
        // cancelled. The expander is cancelled whatever the status is.
        if (PlaylistStatus.SAVING != this.status) {

            if ((this.loader != null) && (
            		(this.loader.isPending())
                    || (this.loader.isRunning()))) {
                this.loader.cancelMode = PlaylistLoader.CancelMode.CANCELLED;
            }
        }

        if ((this.expander != null) && (
        		(this.expander.isPending())
                || (this.expander.isRunning()))) {
            this.expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Used only by EXPAND, where true means "save the expanded playlist to the given file
        // afterwards".
        boolean errorLoadingPlaylist = false;

        if (intent == null) {
            return;
        }

        String action = intent.getAction();

        // Load playlist.
        if ("com.TellaLin.Audioplayer_1602939627_69c205a781.PlaylistManager.action.LOAD".equals(action)) {

            // LOADING is recorded before the file name is checked, so observers see the load start
            // even if it fails at once.
            setStatus(PlaylistStatus.LOADING);

            String filename = intent.getStringExtra("com.TellaLin.PlaylistManager.extra.FILENAME");
            // Without this extra the default limit is 86400000 ms, i.e. 24 hours.
            long maxAgeMillis = intent.getLongExtra("com.TellaLin.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, (String) null);
                return;
            }

            // Returns null for stale, missing, unreadable or cancelled loads. The status set
            // inside it tells these cases apart.
            Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);

            // On cancellation, broadcast error and return.
            if (this.cancelled
                    || (this.loader != null)
                    && (this.loader.isCancelled()) || (
                                    (this.expander != null) && (this.expander.isCancelled())
                    )
                ) {
                // Because && binds tighter than ||, this runs when the cancelled flag is set, or a
                // non-null loader reports cancelled, or a non-null expander reports cancelled. An
                // expander left over from an earlier EXPAND on this instance also counts.
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, (String) null);
                return;
            }

            // On playlist not loaded, broadcast notLoaded intent and return.
            if (loadedPlaylist == null) {
                // The STATUS extra gives the reason: STALE, NOT_FOUND or ERROR_LOADING.
                Intent broadcastNotLoadedIntent = new Intent();
                broadcastNotLoadedIntent.setAction("com.TellaLin.Audioplayer_1602939627_69c205a781.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                broadcastNotLoadedIntent.addCategory("android.intent.category.DEFAULT");
                broadcastNotLoadedIntent.putExtra("com.TellaLin.PlaylistManager.extra.STATUS", this.status.name());
                broadcastNotLoadedIntent.putExtra("com.TellaLin.PlaylistManager.extra.FILENAME", filename);
                // The service stops here and activePlaylist keeps its earlier value.
                this.broadcastManager.sendBroadcast(broadcastNotLoadedIntent);
                return;
            }

            // Playlist successfully loaded, broadcast playlist loaded and store the loaded playlist.
            if (loadedPlaylist != null) {
                Intent broadcastPlaylistLoadedIntent = new Intent();
                broadcastPlaylistLoadedIntent.setAction("com.TellaLin.Audioplayer_1602939627_69c205a781.PlaylistManager.broadcast.PLAYLIST_LOADED");
                broadcastPlaylistLoadedIntent.addCategory("android.intent.category.DEFAULT");

                // The shared playlist is replaced only after a successful, uncancelled load.
                activePlaylist = loadedPlaylist;
                broadcastPlaylistLoadedIntent.putExtra("com.TellaLin.PlaylistManager.extra.FILENAME", filename);
                broadcastPlaylistLoadedIntent.putExtra("com.TellaLin.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.playlistId);

                this.broadcastManager.sendBroadcast(broadcastPlaylistLoadedIntent);
            }

            return;
        }

        //  EXPAND: Expand playlist.
        if ("com.TellaLin.Audioplayer_1602939627_69c205a781.PlaylistManager.action.EXPAND".equals(action)) {

            setStatus(PlaylistStatus.EXPANDING);

            // Works on a snapshot, so a setPlaylist call during expansion does not change the
            // input.
            Playlist prePlaylist = activePlaylist;
            Playlist postPlaylist = null;

            if (prePlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError((String) null, (String) null);
                return;
            }

            String playlistId = prePlaylist.playlistId;
            // An absent extra gives 0, which is not a valid resource id, so getStringArray would
            // throw Resources.NotFoundException for it.
            int x = intent.getIntExtra("com.TellaLin.PlaylistManager.extra.FILES_RES_ID", 0);
            int y = intent.getIntExtra("com.TellaLin.PlaylistManager.extra.TITLES_RES_ID", 0);
            int z = intent.getIntExtra("com.TellaLin.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int m = intent.getIntExtra("com.TellaLin.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            String filename = intent.getStringExtra("com.TellaLin.PlaylistManager.extra.FILENAME");

            // Save after expanding only if requested and the file name is not empty.
            if ("".equals(filename) || !intent.getBooleanExtra("com.TellaLin.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
                errorLoadingPlaylist = false;
            } else {
                // A null file name also ends up here when saving is requested, since
                // "".equals(null) is false. savePlaylist then reports ERROR_SAVING for it.
                errorLoadingPlaylist = true;
            }


            // The flag is checked before any resources are read, so a CANCEL that arrives earlier
            // skips the expansion entirely.
            if (this.cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError((String) null, prePlaylist.playlistId);
                return;
            } else if (prePlaylist != null) {

                Resources appResources = getResources();

                if (appResources != null) {

                    // The expander starts from the current playlist's id, source and lists, and
                    // expand then receives the four resource arrays.
                    this.expander = new PlaylistExpander(prePlaylist.playlistId, prePlaylist.source);

                    if (this.expander != null) {

                        String[] files = appResources.getStringArray(x);
                        String[] titles = appResources.getStringArray(y);
                        String[] descriptions = appResources.getStringArray(z);
                        String[] trackTypes = appResources.getStringArray(m);

                        this.expander.files = prePlaylist.files;
                        this.expander.descriptions = prePlaylist.descriptions;
                        this.expander.titles = prePlaylist.titles;
                        this.expander.trackTypes = prePlaylist.trackTypes;
                        postPlaylist = this.expander.expand(files, titles, descriptions, trackTypes).build();
                    }
                }
            }

            // A cancellation takes precedence even when expand has already produced a playlist.
            if ((this.expander != null) && (this.expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError((String) null, playlistId);
            } else if (postPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService receives the expanded playlist before activePlaylist is replaced.
                AudioService.onPlaylistExpanded(postPlaylist);

                if (postPlaylist != null) {
                    Intent intent13 = new Intent();
                    intent13.setAction("com.TellaLin.Audioplayer_1602939627_69c205a781.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    intent13.addCategory("android.intent.category.DEFAULT");
                    // activePlaylist is replaced before the PLAYLIST_EXPANDED broadcast is sent,
                    // so receivers that read getPlaylist see the expanded list.
                    activePlaylist = postPlaylist;
                    intent13.putExtra("com.TellaLin.PlaylistManager.extra.PLAYLIST_ID", postPlaylist.playlistId);
                    this.broadcastManager.sendBroadcast(intent13);
                }

                if (errorLoadingPlaylist) {
                    // The save runs after the expanded broadcast, so the status moves from
                    // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                    savePlaylist(postPlaylist, filename);
                }
            }
            else {
                // Reached when getResources returned null or the builder produced no playlist.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError((String) null, playlistId);
            }

            return;
        }

        //  SAVE: Save the current playlist.
        if ("com.TellaLin.Audioplayer_1602939627_69c205a781.PlaylistManager.action.SAVE".equals(action)) {
            // savePlaylist sets SAVING again, or ERROR_SAVING if the playlist or file name is
            // missing.
            setStatus(PlaylistStatus.SAVING);
            Playlist currentPlaylist = activePlaylist;
            String filename = intent.getStringExtra("com.TellaLin.PlaylistManager.extra.FILENAME");
            savePlaylist(currentPlaylist, filename);
            return;
        }

        //  CANCEL: handled in onStartCommand.
        if (!"com.TellaLin.Audioplayer_1602939627_69c205a781.PlaylistManager.action.CANCEL".equals(action)) return;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on the main thread as the intent arrives, so it can stop a LOAD or EXPAND that is
        // busy on the worker thread.
        if ((intent != null) && ("com.TellaLin.Audioplayer_1602939627_69c205a781.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
            this.cancelled = true;

            if (this.loader != null) {
                this.loader.cancelMode = PlaylistLoader.CancelMode.CANCELLED;
            }

            if (this.expander != null) {
                this.expander.cancel();
            }

            // stopSelf leads to onDestroy, which repeats the loader and expander cancellation
            // checks.
            stopSelf();
        }

        // The CANCEL intent is still passed on to the queue; when onHandleIntent reaches it, it
        // does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
