/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. onHandleIntent dispatches on the action:
 * loading reads a file through a PlaylistLoader, expanding builds a new Playlist from the static
 * current playlist and four string-array resources, and saving writes the current playlist. Each
 * step records its PlaylistStatus both in a field and in shared preferences, so readStatus and the
 * is* helpers can report progress to other components. Cancel requests are caught in
 * onStartCommand on the main thread, where they set flags that the worker checks around a load or
 * an expansion.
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

public class Audioplayer_1602939627_3ed72de574_PlaylistManager extends IntentService
{
   //-----------------------------------------------------------------------
   private static Playlist currentPlaylist = null;
   
   
   //-----------------------------------------------------------------------
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
   /**
    * Volatile because onStartCommand and onDestroy run on the main thread and read these to cancel
    * work that onHandleIntent started on the worker thread.
    */
   private volatile Playlist.PlaylistLoader loader = null;
   private volatile Playlist.PlaylistExpander expander = null;
   /**
    * Set only by a CANCEL request in onStartCommand; onHandleIntent checks it after a load and
    * before an expansion.
    */
   private volatile boolean cancelled = false;
   /**
    * Null until onCreate, so the broadcast helpers must only run after the service is created.
    */
   private LocalBroadcastManager broadcastManager = null;

   
   //-----------------------------------------------------------------------
   private static final String ACTION_PREFIX = "com.TellaLin.Audioplayer_1602939627_3ed72de574.PlaylistManager.";
   /**
    * Extras use a namespace of their own, separate from the action and broadcast prefix.
    */
   private static final String EXTRA_PREFIX = "com.TellaLin.PlaylistManager.extra.";
   private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
   
   /**
    * These three actions are handled in onHandleIntent; CANCEL is acted on in onStartCommand
    * instead.
    */
   private static final String LOAD_ACTION = ACTION_PREFIX + "action.LOAD";
   private static final String SAVE_ACTION = ACTION_PREFIX + "action.SAVE";
   private static final String EXPAND_ACTION = ACTION_PREFIX + "action.EXPAND";
   private static final String CANCEL_ACTION = ACTION_PREFIX + "action.CANCEL";
   
   /**
    * LOADED carries the filename and playlist id, NOT_LOADED the filename and status, SAVED the
    * filename, EXPANDED the playlist id, and ERROR the status plus a filename or id when known.
    */
   private static final String PLAYLIST_LOADED_BROADCAST = BROADCAST_PREFIX + "PLAYLIST_LOADED";
   private static final String PLAYLIST_NOT_LOADED_BROADCAST = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
   private static final String PLAYLIST_SAVED_BROADCAST = BROADCAST_PREFIX + "PLAYLIST_SAVED";
   private static final String PLAYLIST_EXPANDED_BROADCAST = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
   private static final String ERROR_BROADCAST = BROADCAST_PREFIX + "ERROR";
   
   private static final String FILENAME_EXTRA = EXTRA_PREFIX + "FILENAME";
   private static final String PLAYLIST_ID_EXTRA = EXTRA_PREFIX + "PLAYLIST_ID";
   private static final String STATUS_EXTRA = EXTRA_PREFIX + "STATUS";
   /**
    * Read as a long; a value of 0 or less turns off the age check in loadPlaylist.
    */
   private static final String MAX_AGE_MILLISECS_EXTRA = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
   private static final String SAVE_AFTER_EXPANDING_EXTRA = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
   /**
    * Each names a string-array resource read during expansion; a missing extra reads as 0.
    */
   private static final String FILES_RES_ID_EXTRA = EXTRA_PREFIX + "FILES_RES_ID";
   private static final String TITLES_RES_ID_EXTRA = EXTRA_PREFIX + "TITLES_RES_ID";
   private static final String DESCRIPTIONS_RES_ID_EXTRA = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
   private static final String TRACK_TYPES_RES_ID_EXTRA = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

   
   //-----------------------------------------------------------------------
   static final String PREFS = "com.TellaLin.Audioplayer_1602939627_3ed72de574.PlaylistManager";
   /**
    * Key under which setStatus persists the status name in the PREFS file.
    */
   private static final String STATUS_PREF = "STATUS";
   
   // Default to 24-hour expiration for cached playlists
   private static final long cacheMaxAgeDefaultMillisecs = 86400000;

   
   //-----------------------------------------------------------------------
   public Audioplayer_1602939627_3ed72de574_PlaylistManager() {
      // IntentService gives this name to its worker thread.
      super("Audioplayer_1602939627_3ed72de574_PlaylistManager");
   }

   
   //-----------------------------------------------------------------------
   static
   Intent createLoadIntent(Context context, final String filename)
   {
      Intent intent = new Intent(LOAD_ACTION, null, context, Audioplayer_1602939627_3ed72de574_PlaylistManager.class);
      intent.putExtra(FILENAME_EXTRA, filename);
      // Max age 0 turns off the freshness check, so a file read without error is used whatever its
      // timestamp; the 24-hour default applies only to LOAD intents built without this extra.
      intent.putExtra(MAX_AGE_MILLISECS_EXTRA, (long)0);
      return intent;
   }
   
   /**
    * Returns null unless the file was read without error or cancellation and was fresh. The cause
    * is left in status: STALE, NOT_FOUND or ERROR_LOADING, also when the loader reported an error
    * without throwing. It stays LOADING after a cancellation, which the caller reports.
    */
   private
   Playlist loadPlaylist(final String filename, final long cacheMaxAgeMillisecs)
   {
      Playlist playlist = null;
      // Kept in the field so that onStartCommand and onDestroy can cancel a read in progress.
      loader = new Playlist.PlaylistLoader();
      
      if (loader != null) {
         try {
            // Taken before the read, so the age is measured from when loading started.
            long now = System.currentTimeMillis();
            loader.read(this, filename);
                  
            if (!loader.isCancelled() && !loader.hasError())
            {
               boolean fresh = true;
                     
               if (cacheMaxAgeMillisecs > 0) {
                  // Only respect the max age expiration if it was specified
                  long age = now - loader.timestamp;
                  // Example: with max age 86400000 and a timestamp 3600000 ms before now, the age
                  // is 3600000 and the file is fresh; a timestamp later than now gives a negative
                  // age and STALE.
                  fresh = age >= 0 && age <= cacheMaxAgeMillisecs;
               }
               
               if (fresh) {
                  // FRESH is recorded and AudioService notified here; the caller still rechecks
                  // cancellation before it replaces currentPlaylist.
                  playlist = loader.getPlaylist(this);
                  setStatus(PlaylistStatus.FRESH);
                  AudioService.onPlaylistLoaded(playlist);
               }
               else {
                  setStatus(PlaylistStatus.STALE);
               }
            }
            else if (!loader.isCancelled()) {
               setStatus(PlaylistStatus.ERROR_LOADING);
            }
         }
         catch (FileNotFoundException e) {
            // This catch must come before the IOException one because FileNotFoundException is its
            // subclass; a missing file ends as NOT_FOUND.
            setStatus(PlaylistStatus.NOT_FOUND);
         }
         catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }
      
      return playlist;
   }

   //-----------------------------------------------------------------------
   static
   PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
      // UNKNOWN when the preference is absent; otherwise the stored enum name is parsed back with
      // valueOf, matching the name() written by saveStatus.
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      SharedPreferences sp = contextWrapper.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
      
      if (sp != null && sp.contains(STATUS_PREF)) {
         status = PlaylistStatus.valueOf(sp.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
      }
      
      return status;
   }
   
   public static
   String getActionPrefix() { return ACTION_PREFIX; }
   
   //-----------------------------------------------------------------------
   static
   void setCurrentPlaylist(final Playlist playlist) {
      // Replaces the static playlist that all instances share: SAVE writes it, EXPAND reads it as
      // its source, and successful loads and expansions overwrite it.
      currentPlaylist = playlist;
   }
   
   //-----------------------------------------------------------------------
   private
   void savePlaylist(final Playlist playlist, final String filename)
   {
      // A null playlist or a null or empty filename fails at once with ERROR_SAVING and an error
      // broadcast carrying that filename.
      if (playlist == null || filename == null || "".equals(filename)) {
         setStatus(PlaylistStatus.ERROR_SAVING);
         broadcastError(filename, null);
      }
      else {
         setStatus(PlaylistStatus.SAVING);
         // The loader field now holds this writer; onDestroy sets no cancel mode on it while
         // status is SAVING.
         loader = new Playlist.PlaylistLoader(playlist);
         
         if (loader != null) {
            try {
               loader.write(this, filename);
               // SAVED is persisted before the broadcast goes out.
               setStatus(PlaylistStatus.SAVED);
               broadcastPlaylistSaved(filename);
            }
            catch (IOException e) {
               e.printStackTrace();
               setStatus(PlaylistStatus.ERROR_SAVING);
               broadcastError(filename, null);
            }
         }
      }
   }
   
   //-----------------------------------------------------------------------
   private
   void setStatus(final PlaylistStatus status) {
      // Field first, then preferences: broadcasts read the field, while readStatus in other
      // components reads the persisted copy.
      this.status = status;
      saveStatus(STATUS_PREF, status);
   }

   //-----------------------------------------------------------------------
   private
   void broadcastPlaylistSaved(final String filename)
   {
      Intent intent = new Intent();
      intent.setAction(PLAYLIST_SAVED_BROADCAST);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(FILENAME_EXTRA, filename);
      broadcastManager.a(intent);
   }
   
   //-----------------------------------------------------------------------
   private
   void saveStatus(final String key, final PlaylistStatus status) {
      SharedPreferences sp = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
      
      if (sp != null) {
         SharedPreferences.Editor editor = sp.edit();
         
         if (editor != null) {
            // Stored as the enum name so readStatus can parse it with valueOf; commit writes
            // synchronously, so the value is stored by the time setStatus returns.
            editor.putString(key, status.name());
            editor.commit();
         }
         
      }
   }
   
   //-----------------------------------------------------------------------
   private
   void broadcastError(final String filename, final String playlistId)
   {
      Intent intent = new Intent();
      intent.setAction(ERROR_BROADCAST);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      // The status comes from the field, so callers set the failing status first; filename and id
      // are added only when non-null.
      intent.putExtra(STATUS_EXTRA, status.name());
      if (filename != null) { intent.putExtra(FILENAME_EXTRA, filename); }
      if (playlistId != null) { intent.putExtra(PLAYLIST_ID_EXTRA, playlistId); }
      broadcastManager.a(intent);
   }

   //-----------------------------------------------------------------------
   static
   Playlist getCurrentPlaylist() {
      return currentPlaylist;
   }
   
   //-----------------------------------------------------------------------
   static
   boolean isExpanding(final ContextWrapper contextWrapper) {
      boolean result = false;
      PlaylistStatus status = Audioplayer_1602939627_3ed72de574_PlaylistManager.readStatus(contextWrapper);
      // True only while the persisted status is EXPANDING.
      result = status == PlaylistStatus.EXPANDING;
      return result;
   }
   
   //-----------------------------------------------------------------------
   static
   boolean isLoading(final ContextWrapper contextWrapper) {
      boolean result = false;
      PlaylistStatus status = Audioplayer_1602939627_3ed72de574_PlaylistManager.readStatus(contextWrapper);
      // EXPANDING reports as loading here and as saving in isSaving, so a caller polling either
      // one sees an expansion as busy.
      result = status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
      return result;
   }
   
   //-----------------------------------------------------------------------
   static
   boolean isSaving(final ContextWrapper contextWrapper) {
      boolean result = false;
      PlaylistStatus status = Audioplayer_1602939627_3ed72de574_PlaylistManager.readStatus(contextWrapper);
      result = status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
      return result;
   }
   
   //-----------------------------------------------------------------------
   @Override
   public void onCreate() {
      super.onCreate();
      // Created before any intent is handled, because every broadcast helper uses it.
      broadcastManager = LocalBroadcastManager.getInstance(this);
   }
   
   //-----------------------------------------------------------------------
   @Override
   public void onDestroy()
   {
      // No cancel mode is set while status is SAVING, so a write under way is not asked to stop; a
      // load that is starting or running is.
      if (status != PlaylistStatus.SAVING && loader != null && (loader.isStarted() || loader.isRunning())) {
         loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
      }
      // Any expansion still starting or running is cancelled as well.
      if (expander != null && (expander.isStarted() || expander.isRunning())) {
         expander.cancel();
      }
      super.onDestroy();
   }
   
   //-----------------------------------------------------------------------
   @Override
   protected void onHandleIntent(Intent intent) {
         
      if (intent != null) {
         final String action = intent.getAction();

         if (LOAD_ACTION.equals(action)) {
            // LOADING is persisted first, so isLoading reports true for the whole request,
            // including a failed filename check.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(FILENAME_EXTRA);
            // A LOAD intent without this extra uses the 24-hour default; createLoadIntent always
            // sets 0.
            final long cacheMaxAgeMillisecs = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA, cacheMaxAgeDefaultMillisecs);

            // A null or empty filename fails with ERROR_LOADING before any loader is made.
            if (filename == null || "".equals(filename)) {
               setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(filename, null);
            }
            else {
               final Playlist newPlaylist = loadPlaylist(filename, cacheMaxAgeMillisecs);
                  
               // Checked before the result because a cancelled load returns null with status still
               // LOADING; any of the three flags wins, and the expander field from an earlier
               // EXPAND in this instance is checked too.
               if (cancelled || ((loader != null && loader.isCancelled())) || (expander != null && expander.isCancelled())) {
                  setStatus(PlaylistStatus.CANCELLED_LOADING);
                  broadcastError(filename, null);
               }
               else {
                  if (newPlaylist != null) {
                     if (newPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(PLAYLIST_LOADED_BROADCAST);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The shared playlist is replaced before the LOADED broadcast is sent.
                        currentPlaylist = newPlaylist;
                        broadcastIntent.putExtra(FILENAME_EXTRA, filename);
                        broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, newPlaylist.id);
                        broadcastManager.a(broadcastIntent);
                     }
                  }
                  else {
                     Intent broadcastIntent = new Intent();
                     broadcastIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
                     broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                     // The status here is what loadPlaylist left: STALE, NOT_FOUND or
                     // ERROR_LOADING.
                     broadcastIntent.putExtra(STATUS_EXTRA, status.name());
                     broadcastIntent.putExtra(FILENAME_EXTRA, filename);
                     broadcastManager.a(broadcastIntent);
                  }
               }
            }
         }
         else if (EXPAND_ACTION.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            boolean saveAfterExpanding = false;
            Playlist newPlaylist = null;
            // Read once into a local, so a later change to the static field does not change the
            // source mid-expansion.
            final Playlist sourcePlaylist = currentPlaylist;
            
            if (sourcePlaylist == null) {
               // With no current playlist there is nothing to expand; the error carries neither
               // filename nor id.
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, null);
            }
            else {
               final String currentID = sourcePlaylist.id;
               final int filesResID = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
               final int titlesResID = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
               final int descriptionsResID = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
               final int trackTypesResID = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
               final String filename = intent.getStringExtra(FILENAME_EXTRA);
               
               // Saving is requested only when the extra is true and the filename isn't empty; a
               // null filename passes this check and then fails in savePlaylist with ERROR_SAVING.
               if (!"".equals(filename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false)) {
                  saveAfterExpanding = true;
               }
               
               // A cancel received before expansion starts ends the request here, before any
               // expander is created.
               if (cancelled) {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, sourcePlaylist.id);
                  return;
               }
               else if (sourcePlaylist != null){
                  final Resources resources = getResources();
                  
                  if (resources != null) {
                     // Built from the source id and version, then given the source's artist,
                     // album, genre and title before expand runs.
                     expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.version);
                     if (expander != null) {
                        String files[] = resources.getStringArray(filesResID);
                        String titles[] = resources.getStringArray(titlesResID);
                        String descriptions[] = resources.getStringArray(descriptionsResID);
                        String trackTypes[] = resources.getStringArray(trackTypesResID);
                        expander.artistName = sourcePlaylist.artistName;
                        expander.albumName = sourcePlaylist.albumName;
                        expander.genre = sourcePlaylist.genre;
                        expander.title = sourcePlaylist.title;
                        newPlaylist = expander.expand(files, titles, descriptions, trackTypes).toPlaylist();
                     }
                  }
               }
               
               // A cancel during expansion wins over any result; the error names the source id
               // captured before expanding.
               if (expander != null && expander.isCancelled()) {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, currentID);
               }
               else if (newPlaylist != null) {
                  
                  setStatus(PlaylistStatus.EXPANDED);
                  // AudioService is told before the shared playlist is replaced and the EXPANDED
                  // broadcast is sent.
                  AudioService.onPlaylistExpanded(newPlaylist);
                     
                  if (newPlaylist != null) {
                     Intent broadcastIntent = new Intent();
                     broadcastIntent.setAction(PLAYLIST_EXPANDED_BROADCAST);
                     broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                     currentPlaylist = newPlaylist;
                     broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, newPlaylist.id);
                     broadcastManager.a(broadcastIntent);
                  }
                  
                  // Saves the expanded playlist, so the status moves on from EXPANDED to SAVING
                  // and then to SAVED or ERROR_SAVING.
                  if (saveAfterExpanding) {
                     savePlaylist(newPlaylist, filename);
                  }
               }
               else {
                  // Reached when resources were null or the expansion produced no playlist.
                  setStatus(PlaylistStatus.ERROR_EXPANDING);
                  broadcastError(null, currentID);
               }
            }
            
         }
         else if (SAVE_ACTION.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever the shared playlist holds when this intent is handled, not when it
            // was queued.
            final Playlist playlist = currentPlaylist;
            final String filename = intent.getStringExtra(FILENAME_EXTRA);
            savePlaylist(playlist, filename);
         }
         else if(CANCEL_ACTION.equals(action)) {}
      }
   }
   
   //-----------------------------------------------------------------------
   @Override
   public int onStartCommand(final Intent intent, final int flags, final int startId)
   {
      if (intent != null) {
         final String action = intent.getAction();
         
         // Handled here on the main thread rather than waiting in the queue, so it can reach a
         // load or expansion already running on the worker thread.
         if (CANCEL_ACTION.equals(action)) {
            cancelled = true;
            if (loader != null) {
               loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
            }
            if (expander != null) {
               expander.cancel();
            }
            // Stopping the service also runs onDestroy and its cancellation checks.
            stopSelf();
         }
      }
      
      // The intent still goes to the superclass for queueing, and onHandleIntent takes no action
      // on CANCEL.
      return super.onStartCommand(intent, flags, startId);
   }
   
}
