/*
 * Runs as an IntentService that loads, expands and saves a playlist on one worker thread, handling
 * LOAD, EXPAND and SAVE intents one at a time in onHandleIntent, while CANCEL is caught in
 * onStartCommand on the main thread so it can interrupt work already running. Each step writes a
 * PlaylistStatus both to a volatile field and to SharedPreferences, so other components read
 * progress through the static status helpers without a service instance. The playlist in use lives
 * in a static field that a successful load or expand replaces and a save reads. Results go out as
 * local broadcasts carrying the filename, playlist id or status as extras.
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

public class Audioplayer_1602939625_4f3552f910_PlaylistManager extends IntentService
{
    /**
     * Static, so it outlives any one service instance and is shared with the static accessors; it
     * is replaced only after a successful load or expand, just before the broadcast that announces
     * it.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread writes it while onDestroy, on the main thread, reads it;
     * it mirrors the persisted value and feeds the STATUS extra of the error and not-loaded
     * broadcasts.
     */
    private volatile PlaylistStatus status;
    /**
     * Loader and expander are volatile so a CANCEL seen on the main thread in onStartCommand
     * reaches the object the worker is currently using.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by CANCEL and not reset afterwards, so a LOAD or EXPAND that this instance handles
     * after it ends as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Obtained in onCreate; every broadcast in this class goes through it.
     */
    private LocalBroadcastManager broadcastManager;

    public Audioplayer_1602939625_4f3552f910_PlaylistManager()
    {
        // The name given to the superclass names the worker thread; UNKNOWN is the in-memory
        // status until the first intent sets one.
        super("Audioplayer_1602939625_4f3552f910_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    static Intent createLoadIntent(Context context, String s)
    {
        // Passes a maximum age of 0, which turns off the staleness test in loadPlaylist because
        // that test needs a positive age.
        Intent intent = new Intent("com.TellaLin.Audioplayer_1602939625_4f3552f910.PlaylistManager.action.LOAD", null, context, Audioplayer_1602939625_4f3552f910_PlaylistManager.class);
        intent.putExtra("com.TellaLin.PlaylistManager.extra.FILENAME", s);
        intent.putExtra("com.TellaLin.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null when the playlist is stale, missing or unreadable, or when the loader was
     * cancelled or failed. Only a cancel leaves the status unchanged.
     */
    private Playlist loadPlaylist(String s, long l)
    {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if(loader != null)
        {
            PlaylistStatus playliststatus;
            try
            {
                // The clock is read before opening, so time spent opening does not count toward
                // the playlist's age.
                long l1 = System.currentTimeMillis();
                loader.open(this, s);
                if(!loader.isCancelled() && !loader.hasFailed())
                {
                    // Age is now minus the stored timestamp; with a maximum of 60000 ms, a
                    // timestamp 10000 ms old gives 10000 and passes, one 90000 ms old gives 90000
                    // and is STALE, and one 5000 ms ahead gives -5000 and is STALE too.
                    long l2 = l1 - loader.timestamp;
                    // a positive maximum age rejects playlists that are too old or dated in the future
                    if(l > 0L && (l2 < 0L || l2 > l))
                    {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    // On success FRESH is persisted and the playlist is handed to AudioService
                    // before onHandleIntent broadcasts it.
                    playlist = loader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                } else if(!loader.isCancelled())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                // After a cancel, the LOADING status set by onHandleIntent stays until its
                // cancellation check replaces it.
                return playlist;
            }
            catch(FileNotFoundException filenotfoundexception)
            {
                // A missing file maps to NOT_FOUND and any other IOException to ERROR_LOADING;
                // both return null once the status is saved below.
                playliststatus = PlaylistStatus.NOT_FOUND;
            }
            catch(IOException ioexception)
            {
                ioexception.printStackTrace();
                playliststatus = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(playliststatus);
        }
        return playlist;
    }

    static PlaylistStatus getStatus(ContextWrapper contextwrapper)
    {
        // Falls back to UNKNOWN when the preferences hold no STATUS key; stored values come from
        // saveStatus, which writes name(), so valueOf maps them back.
        PlaylistStatus playliststatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedpreferences = contextwrapper.getSharedPreferences("com.TellaLin.Audioplayer_1602939625_4f3552f910.PlaylistManager", 0);
        if(sharedpreferences != null && sharedpreferences.contains("STATUS"))
        {
            playliststatus = PlaylistStatus.valueOf(sharedpreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return playliststatus;
    }

    public static String getActionPrefix()
    {
        // Ends with a dot; the LOAD, EXPAND, SAVE and CANCEL actions and the broadcast actions in
        // this class all begin with it, while the extra keys do not.
        return "com.TellaLin.Audioplayer_1602939625_4f3552f910.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String s)
    {
        // A null playlist or a null or empty filename skips straight to ERROR_SAVING and an error
        // broadcast, whose FILENAME extra is left out when the name is null.
        if(playlist != null && s != null && !"".equals(s))
        {
            setStatus(PlaylistStatus.SAVING);
            // The loader wraps the playlist to be written and is kept in the field, where
            // onDestroy leaves it running while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if(loader == null)
                return;
            try
            {
                loader.save(this, s);
                setStatus(PlaylistStatus.SAVED);
                // SAVED is persisted before the broadcast, so a receiver that checks getStatus
                // sees the finished state.
                sendPlaylistSavedBroadcast(s);
                return;
            }
            catch(IOException ioexception)
            {
                // An IOException falls through to the ERROR_SAVING path below.
                ioexception.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        sendErrorBroadcast(s, null);
    }

    private void setStatus(PlaylistStatus playliststatus)
    {
        // sendErrorBroadcast reads this field, so a status must be set before the matching
        // broadcast is sent.
        status = playliststatus;
        saveStatus("STATUS", playliststatus);
    }

    private void sendPlaylistSavedBroadcast(String s)
    {
        Intent intent = new Intent();
        intent.setAction("com.TellaLin.Audioplayer_1602939625_4f3552f910.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.TellaLin.PlaylistManager.extra.FILENAME", s);
        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String s, PlaylistStatus playliststatus)
    {
        Object obj = getSharedPreferences("com.TellaLin.Audioplayer_1602939625_4f3552f910.PlaylistManager", 0);
        if(obj != null)
        {
            // commit writes synchronously on the calling thread, so the new status is stored
            // before the handler's next step runs.
            obj = ((SharedPreferences) (obj)).edit();
            if(obj != null)
            {
                ((android.content.SharedPreferences.Editor) (obj)).putString(s, playliststatus.name());
                ((android.content.SharedPreferences.Editor) (obj)).commit();
            }
        }
    }

    private void sendErrorBroadcast(String s, String s1)
    {
        Intent intent = new Intent();
        intent.setAction("com.TellaLin.Audioplayer_1602939625_4f3552f910.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        // Carries the current in-memory status, so the kind of failure, such as CANCELLED_LOADING
        // or ERROR_EXPANDING, follows from the setStatus call made just before.
        intent.putExtra("com.TellaLin.PlaylistManager.extra.STATUS", status.name());
        if(s != null)
            intent.putExtra("com.TellaLin.PlaylistManager.extra.FILENAME", s);
        if(s1 != null)
            intent.putExtra("com.TellaLin.PlaylistManager.extra.PLAYLIST_ID", s1);
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextwrapper)
    {
        // Like the two checks below, this reads the persisted status, so it works from any
        // component with a context and reports the last step recorded.
        return getStatus(contextwrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextwrapper)
    {
        PlaylistStatus playliststatus = getStatus(contextwrapper);
        return playliststatus == PlaylistStatus.LOADING || playliststatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextwrapper)
    {
        PlaylistStatus playliststatus = getStatus(contextwrapper);
        return playliststatus == PlaylistStatus.SAVING || playliststatus == PlaylistStatus.EXPANDING;
    }

    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    public void onDestroy()
    {
        // A loader still pending or running is switched to ABORT unless a save is under way, and a
        // live expander is cancelled, before the service goes away.
        if(status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
            loader.cancelMode = Playlist.PlaylistLoader.CancelMode.ABORT;
        if(expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();
        super.onDestroy();
    }

    protected void onHandleIntent(Intent intent)
    {
        // flag is only ever true; it supplies the true value of the save-after-expanding choice
        // below.
        boolean flag = true;
        if(intent != null)
        {
            String s = intent.getAction();
            if("com.TellaLin.Audioplayer_1602939625_4f3552f910.PlaylistManager.action.LOAD".equals(s))
            {
                // LOADING is persisted before the filename is checked, so even a rejected request
                // passes through it.
                setStatus(PlaylistStatus.LOADING);
                s = intent.getStringExtra("com.TellaLin.PlaylistManager.extra.FILENAME");
                // The default applies only when the extra is absent; intents from createLoadIntent
                // always carry 0, which disables the age check.
                long l = intent.getLongExtra("com.TellaLin.PlaylistManager.extra.MAX_AGE_MILLISECS", 0x5265c00L);
                if(s != null && !"".equals(s))
                {
                    Playlist playlist = loadPlaylist(s, l);
                    // A cancel of the service, of the loader or of an expander this instance
                    // created earlier wins over the result, so even a playlist that was read is
                    // dropped as CANCELLED_LOADING.
                    if(cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(s, null);
                        return;
                    }
                    if(playlist != null)
                    {
                        if(playlist != null)
                        {
                            intent = new Intent();
                            intent.setAction("com.TellaLin.Audioplayer_1602939625_4f3552f910.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            intent.addCategory("android.intent.category.DEFAULT");
                            // The shared playlist is set before the broadcast, so
                            // getCurrentPlaylist returns the one named by PLAYLIST_ID by the time
                            // it goes out.
                            currentPlaylist = playlist;
                            intent.putExtra("com.TellaLin.PlaylistManager.extra.FILENAME", s);
                            intent.putExtra("com.TellaLin.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(intent);
                        }
                    } else
                    {
                        intent = new Intent();
                        intent.setAction("com.TellaLin.Audioplayer_1602939625_4f3552f910.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        intent.addCategory("android.intent.category.DEFAULT");
                        // STATUS carries whatever loadPlaylist left: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        intent.putExtra("com.TellaLin.PlaylistManager.extra.STATUS", status.name());
                        intent.putExtra("com.TellaLin.PlaylistManager.extra.FILENAME", s);
                        broadcastManager.sendBroadcast(intent);
                        return;
                    }
                } else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(s, null);
                    return;
                }
            } else
            if("com.TellaLin.Audioplayer_1602939625_4f3552f910.PlaylistManager.action.EXPAND".equals(s))
            {
                Playlist playlist1 = null;
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from the shared playlist; without one, the request ends as
                // ERROR_EXPANDING with neither filename nor id in the error broadcast.
                Playlist playlist2 = currentPlaylist;
                if(playlist2 != null)
                {
                    String s1 = playlist2.id;
                    // The four extras name string-array resources for files, titles, descriptions
                    // and track types; each defaults to 0 when absent.
                    int i = intent.getIntExtra("com.TellaLin.PlaylistManager.extra.FILES_RES_ID", 0);
                    int j = intent.getIntExtra("com.TellaLin.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int k = intent.getIntExtra("com.TellaLin.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int i1 = intent.getIntExtra("com.TellaLin.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    s = intent.getStringExtra("com.TellaLin.PlaylistManager.extra.FILENAME");
                    boolean flag1;
                    // Saving is requested only with the SAVE_AFTER_EXPANDING extra and a filename
                    // other than the empty string; a missing filename still passes this test, and
                    // savePlaylist then reports ERROR_SAVING.
                    if(!"".equals(s) && intent.getBooleanExtra("com.TellaLin.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))
                        flag1 = flag;
                    else
                        flag1 = false;
                    // A cancel that arrived before this point ends the request before any
                    // resources are read.
                    if(cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlist2.id);
                        playlist1 = null;
                        return;
                    } else
                    if(playlist2 != null)
                    {
                        Resources resources = getResources();
                        if(resources != null)
                        {
                            expander = new Playlist.PlaylistExpander(playlist2.id, playlist2.name);
                            if(expander != null)
                            {
                                String as[] = resources.getStringArray(i);
                                String as1[] = resources.getStringArray(j);
                                String as2[] = resources.getStringArray(k);
                                String as3[] = resources.getStringArray(i1);
                                Playlist.PlaylistExpander playlistexpander = expander;
                                // Playback settings and the current track are copied from the
                                // current playlist, so the expanded one keeps them.
                                playlistexpander.shuffle = playlist2.shuffle;
                                playlistexpander.autoPlay = playlist2.autoPlay;
                                playlistexpander.repeat = playlist2.repeat;
                                playlistexpander.currentTrack = playlist2.currentTrack;
                                playlist1 = playlistexpander.expand(as, as1, as2, as3).build();
                            }
                        }
                    }
                    // Checked after expand returns, so a cancel during expansion discards any
                    // built playlist.
                    if(expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, s1);
                        return;
                    }
                    if(playlist1 != null)
                    {
                        // AudioService is told first, then the shared playlist is replaced and
                        // PLAYLIST_EXPANDED sent, and only then does the optional save write the
                        // expanded playlist.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist1);
                        if(playlist1 != null)
                        {
                            intent = new Intent();
                            intent.setAction("com.TellaLin.Audioplayer_1602939625_4f3552f910.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            intent.addCategory("android.intent.category.DEFAULT");
                            currentPlaylist = playlist1;
                            intent.putExtra("com.TellaLin.PlaylistManager.extra.PLAYLIST_ID", playlist1.id);
                            broadcastManager.sendBroadcast(intent);
                        }
                        if(flag1)
                            savePlaylist(playlist1, s);
                        return;
                    } else
                    {
                        // A null result ends as ERROR_EXPANDING, with the original playlist id in
                        // the broadcast.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendErrorBroadcast(null, s1);
                        return;
                    }
                } else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                    return;
                }
            } else
            if("com.TellaLin.Audioplayer_1602939625_4f3552f910.PlaylistManager.action.SAVE".equals(s))
            {
                // Writes whatever playlist is currently shared; savePlaylist sets SAVING again and
                // handles a null playlist or filename.
                setStatus(PlaylistStatus.SAVING);
                s = intent.getStringExtra("com.TellaLin.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, s);
                return;
            } else
            {
                // CANCEL is handled in onStartCommand
                "com.TellaLin.Audioplayer_1602939625_4f3552f910.PlaylistManager.action.CANCEL".equals(s);
            }
        }
    }

    public int onStartCommand(Intent intent, int i, int j)
    {
        // Runs on the main thread as soon as CANCEL arrives, unlike onHandleIntent, which would
        // see it only after the running request finishes; the flag and the loader and expander
        // aborts let that request notice it.
        if(intent != null && "com.TellaLin.Audioplayer_1602939625_4f3552f910.PlaylistManager.action.CANCEL".equals(intent.getAction()))
        {
            cancelled = true;
            if(loader != null)
                loader.cancelMode = Playlist.PlaylistLoader.CancelMode.ABORT;
            if(expander != null)
                expander.cancel();
            stopSelf();
        }
        // The CANCEL intent is still passed on and queued, and onHandleIntent then does nothing
        // with it.
        return super.onStartCommand(intent, i, j);
    }
}
