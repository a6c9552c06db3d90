/*
 * Runs playlist loading, expanding and saving on the IntentService worker thread, one request
 * intent at a time, and reports each outcome by handing a broadcast intent with status, filename
 * and playlist id extras to broadcastManager.a. onHandleIntent dispatches on the action: load goes
 * through loadPlaylist, expand builds a new playlist from the static currentPlaylist and four
 * string-array resources and may then call savePlaylist, and save writes currentPlaylist. Each
 * step records a PlaylistStatus through setStatus, which keeps it in a field and commits it to
 * shared preferences, so the static readStatus, isLoading, isExpanding and isSavingOrExpanding
 * helpers can read it from any context. Cancel intents are handled in onStartCommand, which runs
 * on the main thread and flags the loader or expander that the worker thread is using.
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

public class Audioplayer_1602939626_648fda0d3b_PlaylistManager extends IntentService
{

    /**
     * Name of the shared preferences file that setStatus writes and the static readStatus reads,
     * so the status is visible without a reference to a running service instance.
     */
    public static final  String PREFERENCES_NAME    = "com.TellaLin.Audioplayer_1602939626_648fda0d3b.PlaylistManager";
    /**
     * getActionPrefix returns this value; the action constants below are built from ACTION_PREFIX
     * instead.
     */
    public static final  String PACKAGE_PREFIX      = "com.TellaLin.Audioplayer_1602939626_648fda0d3b.PlaylistManager.";
    public static final  String STATUS_KEY          = "STATUS";
    public static final  String ACTION_PREFIX       = "com.TellaLin.Audioplayer_1602939626_648fda0d3b.PlaylistManager.action.";
    public static final  String ACTION_LOAD_PLAYLIST             = ACTION_PREFIX + "LOAD";
    public static final  String ACTION_CANCEL_LOAD_PLAYLIST      = ACTION_PREFIX + "CANCEL";
    public static final  String ACTION_EXPAND_PLAYLIST           = ACTION_PREFIX + "EXPAND";
    public static final  String ACTION_SAVE_PLAYLIST_IN_BACKGROUND = ACTION_PREFIX + "SAVE";
    public static final  String BROADCAST_PREFIX      = "com.TellaLin.Audioplayer_1602939626_648fda0d3b.PlaylistManager.broadcast.";
    public static final  String BROADCAST_PLAYLIST_LOADED  = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final  String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final  String BROADCAST_ERROR             = BROADCAST_PREFIX + "ERROR";
    public static final  String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final  String BROADCAST_PLAYLIST_SAVED    = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final  String TAG_EXTRA_PREFIX    = "com.TellaLin.PlaylistManager.extra.";
    public static final  String EXTRA_STATUS                = TAG_EXTRA_PREFIX + "STATUS";
    public static final  String EXTRA_FILENAME              = TAG_EXTRA_PREFIX + "FILENAME";
    public static final  String EXTRA_MAX_AGE_IN_MILLISECONDS = TAG_EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final  String EXTRA_FILES_RES_ID       = TAG_EXTRA_PREFIX + "FILES_RES_ID";
    public static final  String EXTRA_TITLES_RES_ID      = TAG_EXTRA_PREFIX + "TITLES_RES_ID";
    public static final  String EXTRA_DESCRIPTIONS_RES_ID = TAG_EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final  String EXTRA_TRACK_TYPES_RES_ID = TAG_EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = TAG_EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    public static final  String EXTRA_PLAYLIST_ID           = TAG_EXTRA_PREFIX + "PLAYLIST_ID";
    /**
     * Static, so it is shared by every instance of the service and by callers of
     * getCurrentPlaylist and setCurrentPlaylist. It is replaced after a successful load or expand,
     * and it is the source for the expand and save actions.
     */
    private static       Playlist currentPlaylist            = null;
    /**
     * Volatile because the worker thread assigns these in onHandleIntent, while onStartCommand and
     * onDestroy read them on the main thread to cancel the work in progress.
     */
    private volatile     Playlist.PlaylistLoader loader      = null;
    private volatile     Playlist.PlaylistExpander expander  = null;

    private              LocalBroadcastManager broadcastManager = null;
    /**
     * Set only by onStartCommand when a cancel intent arrives, and nothing here sets it back to
     * false, so it stays true for the rest of this instance's life.
     */
    private volatile     boolean cancelled = false;
    
    /**
     * Holds the last value passed to setStatus. broadcastError and the not-loaded broadcast copy
     * its name into EXTRA_STATUS, so a caller must set the status before it broadcasts.
     */
    private volatile     PlaylistStatus status              = PlaylistStatus.UNKNOWN;

    public Audioplayer_1602939626_648fda0d3b_PlaylistManager() 
    {
        super("Audioplayer_1602939626_648fda0d3b_PlaylistManager");
    }
    
    static Playlist getCurrentPlaylist() 
    {
        return currentPlaylist;
    }
    
    static void setCurrentPlaylist(final Playlist currentPlaylist) 
    {
        Audioplayer_1602939626_648fda0d3b_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Returns UNKNOWN when no status has been stored. Otherwise it converts the stored enum name
     * back with valueOf.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) 
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        final SharedPreferences settings = context.getSharedPreferences(PREFERENCES_NAME, 0);
        if (settings != null) 
        {
            final boolean contains = settings.contains(STATUS_KEY);
            if (contains) 
            {
                final String name = settings.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
                result = PlaylistStatus.valueOf(name);
            }
        }

        return result;
    }
    
    /**
     * Updates the in-memory field first and then persists the value. commit writes synchronously,
     * so a readStatus call that follows sees the new value.
     */
    private void setStatus(final PlaylistStatus status) 
    {
        this.status = status;
        writeStatus(STATUS_KEY, status);
    }

    private void writeStatus(final String key, final PlaylistStatus status) 
    {
        final SharedPreferences settings = getSharedPreferences(PREFERENCES_NAME, 0);
        if (settings != null) 
        {
            final SharedPreferences.Editor settingsEditor = settings.edit();
            if (settingsEditor != null) 
            {
                settingsEditor.putString(key, status.name());
                settingsEditor.commit();
            }
        }
    }

    /**
     * Sets a maximum age of 0, which loadPlaylist treats as accepting a playlist of any age.
     * Without this extra, onHandleIntent would fall back to a one-day limit.
     */
    static Intent newLoadIntent(final Context context, final String filenameWithoutExtension) 
    {
        final Intent i = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audioplayer_1602939626_648fda0d3b_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filenameWithoutExtension);
        i.putExtra(EXTRA_MAX_AGE_IN_MILLISECONDS, 0L);
        return i;
    }
    
    /**
     * Returns null when the load was cancelled, failed, stale, not found or hit an I/O error; the
     * status tells these apart. When the loader reports failure without throwing, the status is
     * ERROR_LOADING.
     */
    private Playlist loadPlaylist(final String filenameWithoutExtension, final long maxAgeInMilliseconds) 
    {
        Playlist result = null;
        // A new loader is created for each load and stored in the field, so onStartCommand and
        // onDestroy can set its cancel mode while load is still running.
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try 
            {
                // The time is taken before loading begins, so the age is measured from the start
                // of the request and not from when the file finished reading.
                final long loaderStartTime = System.currentTimeMillis();
                loader.load(this, filenameWithoutExtension);
                if (!loader.isCancelled() && !loader.isFailed())
                {
                    // Example: if loading starts at 10,000 and lastModified is 4,000, the age is
                    // 6,000. With a maximum of 5,000 the result is STALE, and with a maximum of 0
                    // it is FRESH. A negative age, meaning lastModified is later than the start,
                    // passes only when the maximum is 0 or less.
                    final long ageInMilliseconds = loaderStartTime - loader.lastModified;
                    // A non-positive maximum age accepts a playlist of any age.
                    if ((maxAgeInMilliseconds <= 0) || ((ageInMilliseconds >= 0) && (ageInMilliseconds <= maxAgeInMilliseconds))) 
                    {
                        result = loader.createPlaylist(this);
                         setStatus(PlaylistStatus.FRESH);
                         // AudioService is notified here, before onHandleIntent passes the loaded
                         // broadcast to broadcastManager.a.
                         AudioService.onPlaylistLoaded(result);
                    }
                    else 
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (!loader.isCancelled())
                {
                    // A cancelled loader leaves the status at LOADING at this point.
                    // onHandleIntent then sets CANCELLED_LOADING.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (final FileNotFoundException fnfe) 
            {
                // This catch must come before the IOException catch, because FileNotFoundException
                // is a subclass of IOException and Java rejects an unreachable catch.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (final IOException ioe) 
            {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    private void savePlaylist(final Playlist playlist, final String filenameWithoutExtension) 
    {
        // A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast,
        // and nothing is written.
        if ((playlist == null) || (filenameWithoutExtension == null) || ("".equals(filenameWithoutExtension))) 
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filenameWithoutExtension, null);
        }
        else 
        {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field with a loader that wraps the playlist. While the status is
            // SAVING, onDestroy leaves this loader's cancel mode unchanged.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) 
            {
                try 
                {
                    loader.save(this, filenameWithoutExtension);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filenameWithoutExtension);
                }
                catch (final IOException ioe) 
                {
                    ioe.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filenameWithoutExtension, null);
                }
            }
        }
    }
    
    /**
     * The status extra is read from the field at call time. The filename and playlist id extras
     * are added only when they are non-null.
     */
    private void broadcastError(final String filenameWithoutExtension, final String playlistId) 
    {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Audioplayer_1602939626_648fda0d3b_PlaylistManager.BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(Audioplayer_1602939626_648fda0d3b_PlaylistManager.EXTRA_STATUS, status.name());
        if (filenameWithoutExtension != null) 
        {
            broadcastIntent.putExtra(Audioplayer_1602939626_648fda0d3b_PlaylistManager.EXTRA_FILENAME, filenameWithoutExtension);
        }
        
        if (playlistId != null) 
        {
            broadcastIntent.putExtra(Audioplayer_1602939626_648fda0d3b_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        
        // broadcastManager is assigned in onCreate, so every broadcast helper depends on onCreate
        // having run first.
        broadcastManager.a(broadcastIntent);
    }
    
    private void broadcastPlaylistLoaded(final String filenameWithoutExtension, final Playlist playlist) 
    {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Audioplayer_1602939626_648fda0d3b_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // currentPlaylist is replaced before broadcastManager.a is called, so it already holds the
        // new playlist when the intent is handed over.
        currentPlaylist = playlist;
        broadcastIntent.putExtra(Audioplayer_1602939626_648fda0d3b_PlaylistManager.EXTRA_FILENAME, filenameWithoutExtension);
        // Dereferences playlist.id, so the playlist must be non-null. onHandleIntent calls this
        // only with a non-null result.
        broadcastIntent.putExtra(Audioplayer_1602939626_648fda0d3b_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.a(broadcastIntent);
    }
    
    private void broadcastPlaylistExpanded(final Playlist playlist) 
    {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Audioplayer_1602939626_648fda0d3b_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        currentPlaylist = playlist;
        broadcastIntent.putExtra(Audioplayer_1602939626_648fda0d3b_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.a(broadcastIntent);
    }
    
    private void broadcastPlaylistSaved(final String filenameWithoutExtension) 
    {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Audioplayer_1602939626_648fda0d3b_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(Audioplayer_1602939626_648fda0d3b_PlaylistManager.EXTRA_FILENAME, filenameWithoutExtension);
        broadcastManager.a(broadcastIntent);
    }
    
    @Override
    public void onCreate() 
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() 
    {
        // The loader's cancel mode is changed only when the service is not saving. A running or
        // pending expander is cancelled in every case.
        if (status != PlaylistStatus.SAVING) 
        {
            if ((loader != null) && (loader.isRunning() || loader.isPending())) 
            {
                loader.cancelMode = Playlist.PlaylistLoader.CancelMode.IMMEDIATE;
            }
        }
        
        if ((expander != null) && (expander.isRunning() || expander.isPending())) 
        {
            expander.cancel();
        }
        
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) 
    {
        if (intent != null) 
        {
            final String action = intent.getAction();
            if (Audioplayer_1602939626_648fda0d3b_PlaylistManager.ACTION_LOAD_PLAYLIST.equals(action)) 
            {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default of 24*60*60*1000 = 86,400,000 ms (one day) applies only when the
                // intent has no max-age extra. Intents from newLoadIntent always carry 0.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_IN_MILLISECONDS, 24 * 60 * 60 * 1000);
                if ((filename == null) || ("".equals(filename))) 
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else 
                {
                    final Playlist playlist = loadPlaylist(filename, maxAge);
                    
                    // Cancellation has three possible sources and is checked after loading. It
                    // takes precedence even when loadPlaylist returned a playlist, in which case
                    // no loaded broadcast is made.
                    if (cancelled 
                        || ((loader != null) && (loader.isCancelled()))
                        || ((expander != null) && (expander.isCancelled())))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) 
                    {
                        broadcastPlaylistLoaded(filename, playlist);
                    }
                    else 
                    {
                        // The status carried here is the one loadPlaylist set, such as STALE,
                        // NOT_FOUND or ERROR_LOADING, so receivers can tell why nothing loaded.
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.a(broadcastIntent);
                    }
                }
            } 
            else if (Audioplayer_1602939626_648fda0d3b_PlaylistManager.ACTION_EXPAND_PLAYLIST.equals(action)) 
            {
                setStatus(PlaylistStatus.EXPANDING);
                // Copies the static reference once, so the whole expansion works on the same
                // playlist even if currentPlaylist is replaced meanwhile.
                final Playlist originalPlaylist = currentPlaylist;
                Playlist expandedPlaylist = null;
                if (originalPlaylist != null) 
                {
                    final String playlistId = originalPlaylist.id;
                    
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Example: a filename of "" disables saving whatever the flag says. A null
                    // filename passes this test, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    
                    // This check comes before any resource lookup and returns straight away, so
                    // the expander is never created for this intent.
                    if (cancelled) 
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylist.id);
                        return;
                    }
                    else 
                    {
                        if (originalPlaylist != null) 
                        {
                            final Resources res = getResources();
                            if (res != null) 
                            {
                                // The id and title come from the original through the constructor,
                                // and description, category, author and artwork are copied just
                                // below. The field is set so a cancel can reach the expander
                                // during expand.
                                expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.title);
                                if (expander != null) 
                                {
                                    final String [] files = res.getStringArray(filesResId);
                                    final String [] titles = res.getStringArray(titlesResId);
                                    final String [] descriptions = res.getStringArray(descriptionsResId);
                                    final String [] trackTypes = res.getStringArray(trackTypesResId);
                                    expander.description = originalPlaylist.description;
                                    expander.category = originalPlaylist.category;
                                    expander.author = originalPlaylist.author;
                                    expander.artwork = originalPlaylist.artwork;
                                    expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).toPlaylist();
                                }
                            }
                        }
                    }
                    
                    // Cancellation that arrives after the check at the start of the branch shows
                    // up only through expander.cancel, so it is tested on the expander here.
                    if ((expander != null) && (expander.isCancelled())) 
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (expandedPlaylist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService, receivers and currentPlaylist get the expanded playlist,
                        // and that is also what gets saved.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        broadcastPlaylistExpanded(expandedPlaylist);
                        if (saveAfterExpanding)
                        {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else 
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else 
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (Audioplayer_1602939626_648fda0d3b_PlaylistManager.ACTION_SAVE_PLAYLIST_IN_BACKGROUND.equals(action)) 
            {
                // savePlaylist then sets SAVING again, or sets ERROR_SAVING when currentPlaylist
                // or the filename is missing.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            }
            else if (Audioplayer_1602939626_648fda0d3b_PlaylistManager.ACTION_CANCEL_LOAD_PLAYLIST.equals(action)) 
            {
                // Cancellation is handled in onStartCommand.
            }
        }
    }
    
    /**
     * Counts EXPANDING as loading as well as LOADING.
     */
    static boolean isLoading(final ContextWrapper context) 
    {
        final PlaylistStatus s = readStatus(context);
        final boolean result = (s == PlaylistStatus.LOADING)  || (s == PlaylistStatus.EXPANDING);
        return result;
    }

    static boolean isExpanding(final ContextWrapper context) 
    {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(final ContextWrapper context) 
    {
        final PlaylistStatus s = readStatus(context);
        return (s == PlaylistStatus.SAVING) || (s == PlaylistStatus.EXPANDING);
    }

    public static String getActionPrefix() 
    {
        return PACKAGE_PREFIX;
    }
    
    /**
     * IntentService calls this on the main thread for each start intent, before the intent is
     * queued for the worker thread. A cancel therefore reaches the loader or expander while
     * onHandleIntent is still busy, and the queued cancel intent itself does nothing in
     * onHandleIntent.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) 
    {
        if ((intent != null) && (ACTION_CANCEL_LOAD_PLAYLIST.equals(intent.getAction())))
        {
            cancelled = true;
            if (loader != null) 
            {
                loader.cancelMode = Playlist.PlaylistLoader.CancelMode.IMMEDIATE;
            }
            
            if (expander != null) 
            {
                expander.cancel();
            }
            
            stopSelf();
        }
        
        return super.onStartCommand(intent, flags, startId);
    }
}
