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
 *
 * Activates playlist loading/expanding/saving when processing an Intent.
 */
public class Audioplayer_1602939626_b46d20f17b_PlaylistManager extends IntentService
{
  //################
  //# Static Fields
  //################

  /**
   * Action task to load a planned playlist.
   */
  public static final String ACTION_LOAD   =
    "com.TellaLin.Audioplayer_1602939626_b46d20f17b.PlaylistManager.action.LOAD";

  /**
   * Action task to expand a loaded planned playlist into a displayable playlist.
   * The source planned playlist is the active playlist.  The destination expanded playlist becomes
   * the active playlist.
   */
  public static final String ACTION_EXPAND =
    "com.TellaLin.Audioplayer_1602939626_b46d20f17b.PlaylistManager.action.EXPAND";

  /**
   * Action task to save the active playlist.
   */
  public static final String ACTION_SAVE   =
    "com.TellaLin.Audioplayer_1602939626_b46d20f17b.PlaylistManager.action.SAVE";

  /**
   * Action task to cancel any loading/expanding/saving in progress.
   */
  public static final String ACTION_CANCEL =
    "com.TellaLin.Audioplayer_1602939626_b46d20f17b.PlaylistManager.action.CANCEL";

  /**
   * Extra value for broadcast intents denoting the playlist filename that was loaded, expanded,
   * etc.
   */
  public static final String EXTRA_FILENAME       =
    "com.TellaLin.PlaylistManager.extra.FILENAME";

  /**
   * Extra value in the incoming Intent for Action Load to denote the maximum number of
   * milliseconds allowed since the time stamp of the loaded file.  Older playlists
   * will not be loaded.  The default is 24 hours; zero or less means no limit.
   */
  public static final String EXTRA_MAX_AGE_MILLISECS =
    "com.TellaLin.PlaylistManager.extra.MAX_AGE_MILLISECS";

  /**
   * Extra value in the incoming Intent for Action Expand to get the internal resource Id of the
   * String array resource containing planned playlist filenames.
   */
  public static final String EXTRA_FILES_RES_ID      =
    "com.TellaLin.PlaylistManager.extra.FILES_RES_ID";

  /**
   * Extra value in the incoming Intent for Action Expand to get the internal resource Id of the
   * String array resource containing track titles corresponding to the same-index entry in the
   * filenames array.
   */
  public static final String EXTRA_TITLES_RES_ID     =
    "com.TellaLin.PlaylistManager.extra.TITLES_RES_ID";

  /**
   * Extra value in the incoming Intent for Action Expand to get the internal resource Id of the
   * String array resource containing track descriptions.
   */
  public static final String EXTRA_DESCRIPTIONS_RES_ID    =
    "com.TellaLin.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

  /**
   * Extra value in the incoming Intent for Action Expand to get the internal resource Id of the
   * String array resource containing track types corresponding to the same-index entry in the
   * filenames array.
   */
  public static final String EXTRA_TRACK_TYPES_RES_ID     =
    "com.TellaLin.PlaylistManager.extra.TRACK_TYPES_RES_ID";

  /**
   * Extra value in the incoming Intent for Action Expand as a boolean that indicates saving the
   * expanded playlist upon its expansion has finished.
   */
  public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.TellaLin.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  /**
   * Extra value for broadcast intents denoting the status at the time of the broadcast.
   * Valid values are specified in the PlaylistStatus enum.
   */
  public static final String EXTRA_STATUS         =
    "com.TellaLin.PlaylistManager.extra.STATUS";

  /**
   * Extra value for broadcast intents denoting the playlist Id in the loaded, expanded or saved
   * playlist.
   */
  public static final String EXTRA_PLAYLIST_ID    =
    "com.TellaLin.PlaylistManager.extra.PLAYLIST_ID";


  /**
   * Prefix shared by every BROADCAST_ action below. Receivers match on the full action string, so
   * changing this renames every broadcast.
   */
  private static final String BC_ACTION_PREFIX   =
    "com.TellaLin.Audioplayer_1602939626_b46d20f17b.PlaylistManager.broadcast.";

  /**
   * Broadcast action to signal to a receiver that a playlist has been loaded.
   */
  public static final String BROADCAST_PLAYLIST_LOADED = BC_ACTION_PREFIX + "PLAYLIST_LOADED";

  /**
   * Broadcast action to signal to a receiver that a playlist has not been loaded.
   */
  public static final String BROADCAST_PLAYLIST_NOT_LOADED = BC_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";

  /**
   * Broadcast action to signal to a receiver that a playlist has been expanded.
   */
  public static final String BROADCAST_PLAYLIST_EXPANDED = BC_ACTION_PREFIX + "PLAYLIST_EXPANDED";

  /**
   * Broadcast action to signal a receiver that a playlist has been saved.
   */
  public static final String BROADCAST_PLAYLIST_SAVED = BC_ACTION_PREFIX + "PLAYLIST_SAVED";

  /**
   * Broadcast action to signal a receiver that a playlist load, expand or save error has occurred
   * or a cancellation has occurred.
   */
  public static final String BROADCAST_ERROR       = BC_ACTION_PREFIX + "ERROR";


  // Preference key under which the status enum constant name is saved.
  private static final String  STATUS_STORE_KEY    = "STATUS";
  /**
   * Also used as the SharedPreferences file name for the stored status. readStatus and saveStatus
   * must use the same name, and renaming it loses any previously stored status.
   */
  private static final String  TAG           =
    "com.TellaLin.Audioplayer_1602939626_b46d20f17b.PlaylistManager";
  /**
   * Static, so a playlist set by one intent is still there for a later EXPAND or SAVE intent and
   * for getLoadedPlaylist, even after this service instance is destroyed, as long as the process
   * lives.
   */
  private static        Playlist                  loadedPlaylist  = null;

  //##################
  //# Object Fields
  //##################

  private volatile boolean                         cancelled = false;

  /**
   * Volatile because onStartCommand and onDestroy run on the main thread and cancel these objects
   * while onHandleIntent uses them on the worker thread.
   */
  private volatile Playlist.PlaylistLoader  loader    = null;
  private volatile Playlist.PlaylistExpander           expander  = null;
  /**
   * Mirrors the value last written by setStatus. broadcastError and the NOT_LOADED broadcast
   * report this field.
   */
  private volatile PlaylistStatus status    = PlaylistStatus.UNKNOWN;
  private          LocalBroadcastManager broadcastManager;

  //################
  //# Constructors
  //################

  /**
   * Constructor.
   */
  public Audioplayer_1602939626_b46d20f17b_PlaylistManager()
  {
    // Name of the IntentService worker thread, which handles intents one at a time in arrival
    // order.
    super("Audioplayer_1602939626_b46d20f17b_PlaylistManager");
  }


  //########################
  //# Class Instance Methods
  //########################

  /**
   * Creates a load intent.
   * @param  context  The context for this Intent.
   * @param  filename The planned playlist filename.
   * @return The Intent
   */
  static Intent createLoadIntent(Context context, String filename)
  {
    // Explicit component intent, so only this service receives it.
    Intent intent = new Intent(
                             ACTION_LOAD, null, context, Audioplayer_1602939626_b46d20f17b_PlaylistManager.class);

    intent.putExtra(EXTRA_FILENAME, filename);
    // A max age of 0 turns off the age check, so intents built here load a file of any age. The
    // 24-hour default applies only when the extra is absent.
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }


  /**
   * PRIVATE HELPER
   * Loads and parses a planned playlist file.
   * @param  filename         The planned playlist filename.
   * @param  maxAgeMillisecs  The maximum number of milliseconds allowed since the
   *   time stamp of the file, or zero or less for no limit.  Older playlists
   *   will not be loaded.
   * @return The loaded planned playlist if it was loaded in proper time and
   *   parsed, ELSE null.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
  {
    Playlist pl     = null;
    // Kept in the field rather than a local so onStartCommand and onDestroy can cancel the load
    // from the main thread.
    loader = new Playlist.PlaylistLoader();

    if (loader != null)
    {
      try
      {
        // The age is measured from when this load began. Example: start 100000, timestamp 40000
        // gives age 60000. That loads with the 86400000 default but is STALE with a limit of
        // 50000.
        long startTime = System.currentTimeMillis();
        loader.load(this, filename);

        // If the loader was cancelled, no status is set here and null is returned. An error
        // reported without throwing sets ERROR_LOADING.
        if (!loader.isCancelled() && !loader.hasError())
        {
          long fileTime = (startTime - loader.timestamp);

          // A negative age, meaning the file time stamp is later than the start, is rejected
          // unless the limit is 0 or less.
          if ((maxAgeMillisecs <= 0) || ((fileTime >= 0)
                                           && (fileTime <= maxAgeMillisecs)))
          {
            pl = loader.createPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told before onHandleIntent sends PLAYLIST_LOADED.
            AudioService.onPlaylistLoaded(pl);
          }
          else
            // Playlist is probably too old.
            setStatus(PlaylistStatus.STALE);
        }
        else if (!loader.isCancelled())
          setStatus(PlaylistStatus.ERROR_LOADING);
      }
      catch (FileNotFoundException e)
      {
        // A missing file gets its own status. Both exceptions return null, which onHandleIntent
        // reports as PLAYLIST_NOT_LOADED with this status.
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException e)
      {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return(pl);
  }


  /**
   * Reads the playlist manager status from the preference file.
   * @param  context The Context for the preference file.
   * @return The status enum constant.
   */
  static PlaylistStatus readStatus(ContextWrapper context)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    String         name   = null;
    SharedPreferences prefs =
      context.getSharedPreferences(TAG, Context.MODE_PRIVATE);

    // With no stored value the result is UNKNOWN.
    if ((prefs != null) && prefs.contains(STATUS_STORE_KEY))
    {
      name   = prefs.getString(STATUS_STORE_KEY, PlaylistStatus.UNKNOWN.name());
      // valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
      // constant, for example after a constant is renamed.
      status = PlaylistStatus.valueOf(name);
    }
    return(status);
  }


  /**
   * Returns the prefix of all action and broadcast names.
   */
  public static String getActionPrefix()
  {
    // TAG plus a dot is a prefix of every ACTION_ and BROADCAST_ string, but not of the EXTRA_
    // keys.
    return(TAG + '.');
  }


  /**
   * Sets the loaded playlist so that it may be expanded.
   * @param pl  The playlist.
   */
  static void setLoadedPlaylist(final Playlist pl)
  {
    // Lets a caller supply the source for a later EXPAND or SAVE without a LOAD.
    loadedPlaylist = pl;
  }


  /**
   * PRIVATE HELPER
   * Saves the playlist and reports events concerning the save.  Any supplied
   * filename must be decided by the user outside of this method.
   * @param pl                The playlist to save.
   * @param filename          The playlist filename to save to (without the path).  A null or
   *   empty filename is reported as an error.
   */
  private void savePlaylist(Playlist pl, String filename)
  {
      // A null playlist or a null or empty filename sets ERROR_SAVING. A null filename is then
      // left out of the error broadcast.
      if (pl == null || filename == null || "".equals(filename))
      {
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
      }
      else
      {
        setStatus(PlaylistStatus.SAVING);
        // Replaces the loader field with one holding this playlist. onDestroy does not cancel the
        // loader while status is SAVING.
        loader = new Playlist.PlaylistLoader(pl);

        if (loader != null)
        {
          try
          {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
          }
          catch (IOException e)
          {
            setStatus(PlaylistStatus.ERROR_SAVING);
            e.printStackTrace();
            broadcastError(filename, null);
          }
        }
      }
  }


  /**
   * PRIVATE HELPER
   * Sets the status and saves it in a preference file.
   * @param status The status
   */
  private void setStatus(PlaylistStatus status)
  {
    // The field is set before the preference write, so a broadcast sent right after carries the
    // new status.
    this.status = status;
    saveStatus(STATUS_STORE_KEY, status);
  }


  /**
   * PRIVATE HELPER
   * Broadcasts that the playlist has been saved.
   * @param filename The filename, not the path, of the saved playlist.
   */
  private void broadcastSaved(String filename)
  {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(intent);
  }


  /**
   * PRIVATE HELPER
   * Saves the status in a preference file.
   * @param name   The preference key to store the status under.
   * @param status The status
   */
  private void saveStatus(String name, PlaylistStatus status)
  {
    SharedPreferences         prefs =
      this.getSharedPreferences(TAG, Context.MODE_PRIVATE);

      if (prefs != null)
      {
        SharedPreferences.Editor ed = prefs.edit();

        if (ed != null)
        {
          ed.putString(name, status.name());
          // commit writes synchronously on the worker thread, so a readStatus after this returns
          // sees the new value.
          ed.commit();
        }
      }
    }


  /**
   * PRIVATE HELPER
   * Broadcasts an error that a load, expand or save of the playlist failed or was canceled via an
   * intent.
   * @param filename   The filename or null.
   * @param playlistId The playlist Id or null.
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // Reads the status field, so callers must call setStatus before this to report the right
    // cause.
    intent.putExtra(EXTRA_STATUS, status.name());

    if (filename != null)
      intent.putExtra(EXTRA_FILENAME, filename);

    if (playlistId != null)
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

    broadcastManager.sendBroadcast(intent);
  }


  /**
   * Returns the loaded playlist.
   */
  static Playlist getLoadedPlaylist()
  {
    return(loadedPlaylist);
  }


  /**
   * Indicates if a playlist expanding task is currently in process.
   * @param context The context of this call.
   * @return True if expanding ELSE false.
   */
  static boolean isExpanding(ContextWrapper context)
  {
    // These static checks read the stored status, not the field, so they work without a service
    // instance. A status left at EXPANDING keeps this true until the next setStatus.
    return(readStatus(context) == PlaylistStatus.EXPANDING);
  }


  /**
   * Indicates if a playlist loading or expanding task is currently in process.
   * @param context The context of this call.
   * @return True if loading or expanding ELSE false.
   */
  static boolean isLoadingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = readStatus(context);
    return((status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING));
  }


  /**
   * Indicates if a saving or expanding task is currently in process.
   *
   * @param context The context of this call.
   * @return True if saving or expanding ELSE false.
   */
  static boolean isSavingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = readStatus(context);
    return((status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING));
  }


  //#########################
  //# Overrides of IntentService
  //#########################


  @Override
  public void onCreate()
  {
    super.onCreate();
    // Broadcasts go only to receivers in this app process.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // Only load work is cancelled here. A loader in use for saving is left to finish.
    if ((status != PlaylistStatus.SAVING) && (loader != null)
          && (loader.isPending() || loader.isRunning()))
      loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;

    if ((expander != null) && (expander.isPending() || expander.isRunning()))
      expander.cancel();

    super.onDestroy();
  }


  /**
   * Runs on the worker thread. Each branch sets its status first, so the static is-checks see the
   * work before it starts.
   */
  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      final String action = intent.getAction();

      // Start loading.
      if (ACTION_LOAD.equals(action))
      {
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Default 86400000 ms is 24 hours. createLoadIntent always sets 0 instead.
        final long   maxAge   =
          intent.getLongExtra(
                             EXTRA_MAX_AGE_MILLISECS, 86400000L);

        if (filename != null && !"".equals(filename))
        {
          // Loads the planned playlist.
          final Playlist pl = loadPlaylist(filename, maxAge);

          // Checks the CANCEL flag and the loader's and expander's own state, since a cancel can
          // arrive from onStartCommand during loading.
          if (!cancelled && (loader == null || !loader.isCancelled())
                           && (expander == null || !expander.isCancelled()))
          {
            if (pl != null)
            {
              if (pl != null)
              {
                // Broadcast that the playlist has been loaded and is ready for expansion.
                Intent broca = new Intent();
                broca.setAction(BROADCAST_PLAYLIST_LOADED);
                broca.addCategory(Intent.CATEGORY_DEFAULT);
                // Stored so a later EXPAND or SAVE intent uses this playlist as its source.
                loadedPlaylist = pl;
                broca.putExtra(EXTRA_FILENAME, filename);
                broca.putExtra(EXTRA_PLAYLIST_ID, pl.id);
                broadcastManager.sendBroadcast(broca);
              }
            }
            else
            {
              Intent broca = new Intent();
              broca.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
              broca.addCategory(Intent.CATEGORY_DEFAULT);
              // NOT_FOUND, STALE or ERROR_LOADING from loadPlaylist.
              broca.putExtra(EXTRA_STATUS, status.name());
              broca.putExtra(EXTRA_FILENAME, filename);
              broadcastManager.sendBroadcast(broca);
            }
          }
          else
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      }
      else if (ACTION_EXPAND.equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        // Local copy, so a setLoadedPlaylist call from another thread does not change the source
        // during expansion.
        final Playlist unexPlaylist = loadedPlaylist;
        Playlist expPlaylist = null;

        if (unexPlaylist != null)
        {
          final String playlistId = unexPlaylist.id;
          // Resource ids default to 0 when the extra is absent. getStringArray throws
          // Resources.NotFoundException for an id that does not exist.
          final int    filesResId =
            intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          final int    titlesResId     =
            intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          final int    descResId       =
            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          final int    typeResId       =
            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          final String filename = intent.getStringExtra(EXTRA_FILENAME);
          // An empty filename turns saving off. A null filename still allows saveAfter, and
          // savePlaylist then reports it as ERROR_SAVING.
          final boolean saveAfter =
            ("".equals(filename) == false)
              && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

          // Only the CANCEL flag is checked before starting. The expander's own cancelled state is
          // checked after expand returns.
          if (cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, unexPlaylist.id);
            return;
          }
          else if (unexPlaylist != null)
          {
            Resources res = getResources();

            if (res != null)
            {
              expander =
                new Playlist.PlaylistExpander(unexPlaylist.id,
                                     unexPlaylist.title);

              if (expander != null)
              {
                final String[] filenames = res.getStringArray(filesResId);
                final String[] titles =
                  res.getStringArray(titlesResId);
                final String[]  descriptions = res.getStringArray(descResId);
                final String[]  types = res.getStringArray(typeResId);

                expander.author = unexPlaylist.author;
                expander.createdDate   = unexPlaylist.createdDate;
                expander.description = unexPlaylist.description;
                expander.language  = unexPlaylist.language;

                // Do the expanding.
                expPlaylist =
                  expander.expand(filenames, titles, descriptions, types)
                  .getPlaylist();
              }
            }
          }

          // Checked before the result, so a cancelled expansion is reported as cancelled even if
          // it returned a playlist.
          if ((expander != null) && expander.isCancelled())
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          }
          else if (expPlaylist != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(expPlaylist);

            if (expPlaylist != null)
            {
              Intent broca = new Intent();
              broca.setAction(BROADCAST_PLAYLIST_EXPANDED);
              broca.addCategory(Intent.CATEGORY_DEFAULT);
              // The expanded playlist replaces the loaded one, so a following SAVE writes the
              // expanded form.
              loadedPlaylist = expPlaylist;
              broca.putExtra(EXTRA_PLAYLIST_ID, expPlaylist.id);
              broadcastManager.sendBroadcast(broca);
            }


            // Runs on the same thread after the EXPANDED broadcast. Status moves from EXPANDED to
            // SAVING, then to SAVED or ERROR_SAVING.
            if (saveAfter)
              // Do the save of the expanded playlist.
              savePlaylist(expPlaylist, filename);
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        }
        else
        {
          // No loaded playlist, so the error broadcast carries neither filename nor id.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else if (ACTION_SAVE.equals(action))
      {
        // savePlaylist sets SAVING again itself unless its input is invalid.
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(loadedPlaylist,
                     intent.getStringExtra(EXTRA_FILENAME));
      }
      else if (ACTION_CANCEL.equals(action))
        // Cancelling is handled in onStartCommand.
        ;
    }
  }


  /**
   * Runs on the main thread as each intent arrives, before it is queued. This lets CANCEL act
   * while an earlier intent is still being handled. The CANCEL intent still reaches
   * onHandleIntent, where it does nothing.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if ((intent != null) && ACTION_CANCEL.equals(intent.getAction()))
    {
      // Stays true for the rest of this instance's life, so any LOAD or EXPAND it handles
      // afterwards takes the cancelled path.
      cancelled = true;

      if (loader != null)
        loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;

      if (expander != null)
          expander.cancel();
      // Leads to onDestroy, which cancels running work. Intents still queued are not handled.
      stopSelf();
    }
    return(super.onStartCommand(intent, flags, startId));
  }
}
