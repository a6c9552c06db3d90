/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one intent at a
 * time, and reports each outcome through local broadcasts. The current status is kept both in a
 * volatile field and in private shared preferences, so the static readStatus helpers let other
 * components check progress without a handle to the service. A loaded or expanded playlist is held
 * in the static loadedPlaylist, which later EXPAND and SAVE requests read, so a successful LOAD or
 * a setLoadedPlaylist call has to come first. CANCEL is acted on in onStartCommand on the main
 * thread, where it sets a flag and stops the loader and expander that the worker checks
 * afterwards.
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

public class Audioplayer_1602939628_722ce637d6_PlaylistManager extends IntentService {
  /**
   * Set in onCreate; every broadcast helper sends through it, so none of them may run before
   * onCreate.
   */
  private LocalBroadcastManager broadcastManager;

  public Audioplayer_1602939628_722ce637d6_PlaylistManager() {
    super("Audioplayer_1602939628_722ce637d6_PlaylistManager");
  }

  public static final String PREFIX = "com.TellaLin.Audioplayer_1602939628_722ce637d6.PlaylistManager.";

  private static final String PREFS_NAME = "com.TellaLin.Audioplayer_1602939628_722ce637d6.PlaylistManager";

  private static final String STATUS = "STATUS";

  /**
   * Static, so it is shared by every instance and outlives one service run; it is replaced on each
   * successful load or expansion.
   */
  private static Playlist loadedPlaylist;

  /**
   * Volatile because the worker thread writes these while onStartCommand and onDestroy read them
   * on the main thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  private volatile boolean cancelled;

  /**
   * Falls back to UNKNOWN when nothing has been stored yet; a stored string that is not an enum
   * name makes valueOf throw IllegalArgumentException.
   */
  static PlaylistStatus readStatus(ContextWrapper cw) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = cw.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (prefs != null && prefs.contains(STATUS)) {
      status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }

  static boolean isExpanding(ContextWrapper cw) {
    return readStatus(cw) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper cw) {
    PlaylistStatus status = readStatus(cw);
    return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper cw) {
    PlaylistStatus status = readStatus(cw);
    return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
  }

  /**
   * The field feeds the broadcasts, and the preference feeds readStatus; commit writes
   * synchronously, so the new status is readable as soon as this returns.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    putStatusPref(STATUS, status);
  }

  private void putStatusPref(String prefKey, PlaylistStatus value) {
    SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor ed = prefs.edit();
      if (ed != null) {
        ed.putString(prefKey, value.name());
        ed.commit();
      }
    }
  }

  public static final String ACTION_PREFIX = PREFIX + "action.";

  public static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";

  /**
   * A max age of 0 turns off the freshness check in loadPlaylist, so any successfully read file is
   * accepted.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1602939628_722ce637d6_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  public static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";

  public static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";

  public static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";

  public static final String BROADCAST_PREFIX = PREFIX + "broadcast.";

  public static final String BROADCAST_PLAYLIST_LOADED =
                               BROADCAST_PREFIX + "PLAYLIST_LOADED";

  public static final String BROADCAST_ERROR =
                               BROADCAST_PREFIX + "ERROR";

  public static final String BROADCAST_PLAYLIST_NOT_LOADED =
                               BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

  public static final String BROADCAST_PLAYLIST_EXPANDED =
                               BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

  public static final String BROADCAST_PLAYLIST_SAVED =
                               BROADCAST_PREFIX + "PLAYLIST_SAVED";

  public static final String EXTRA_PREFIX = "com.TellaLin.PlaylistManager.extra.";

  public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";

  public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";

  public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

  public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

  public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

  public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

  public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

  public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

  public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

  /**
   * 1000 * 60 * 60 * 24 = 86,400,000 ms; used only when a LOAD intent has no max-age extra.
   */
  private static final long ONE_DAY_MILLISECS = 1000L * 60L * 60L * 24L;

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // A running or pending loader is told to stop unless a save is in progress, so an unfinished
    // save is not interrupted by the service being destroyed.
    if (status != PlaylistStatus.SAVING
        && loader != null
        && (loader.isRunning() || loader.isPending()))
      loader.cancelMode = Playlist.PlaylistLoader.CancelMode.STOP;
    if (expander != null && (expander.isRunning() || expander.isPending()))
      expander.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Intents from createLoadIntent always carry 0 here, so the one-day default applies only
        // to intents built elsewhere.
        long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_MILLISECS);
        if (filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        } else {
          Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
          // Cancellation is checked after the load returns and takes precedence over a successful
          // result, so a playlist read just before CANCEL is not broadcast as loaded.
          if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          } else if (playlist != null) {
            broadcastPlaylistLoaded(playlist, filename);
          } else {
            // The status broadcast here is whatever loadPlaylist left: NOT_FOUND, STALE or
            // ERROR_LOADING.
            broadcastPlaylistNotLoaded(filename);
          }
        }
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist result = null;
        // Read once into a local so that a concurrent setLoadedPlaylist cannot change the playlist
        // partway through the expansion.
        final Playlist playlist = loadedPlaylist;
        if (playlist != null) {
          final String playlistId = playlist.id;
          boolean savePlaylist = false;
          // A missing extra gives resource id 0, and getStringArray then throws
          // Resources.NotFoundException.
          final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          final String filename = intent.getStringExtra(EXTRA_FILENAME);
          // Saving is only honoured when a filename is not empty; a null filename still passes
          // this check, and savePlaylist then reports ERROR_SAVING.
          if (!"".equals(filename)) {
            savePlaylist = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
          }
          // Checked before any resources are read, so a CANCEL received during the load step skips
          // the expansion entirely.
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            return;
          } else {
            if (playlist != null) {
              final Resources res = getResources();
              if (res != null) {
                expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                if (expander != null) {
                  String[] files = res.getStringArray(filesResId);
                  String[] titles = res.getStringArray(titlesResId);
                  String[] descriptions = res.getStringArray(descriptionsResId);
                  String[] trackTypes = res.getStringArray(trackTypesResId);
                  // The expanded playlist takes its artist, cover art, album and genre from the
                  // loaded playlist, not from the resource arrays.
                  expander.artist = playlist.artist;
                  expander.coverArt = playlist.coverArt;
                  expander.album = playlist.album;
                  expander.genre = playlist.genre;
                  result = expander
                    .setTracks(files, titles, descriptions, trackTypes)
                    .build();
                }
              }
            }
          }
          // A cancelled expander wins over any result that build() returned.
          if (expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          } else if (result != null) {
            // The order matters: the status is set first, so the broadcast sees EXPANDED, and
            // broadcastPlaylistExpanded replaces loadedPlaylist before the optional save writes
            // that same result, which moves the status on to SAVING and then SAVED.
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(result);
            broadcastPlaylistExpanded(result);
            if (savePlaylist) {
              savePlaylist(result, filename);
            }
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        } else {
          // No playlist has been loaded, so neither a filename nor a playlist id can be reported.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Saves whatever the static field currently holds; if nothing was loaded, savePlaylist
        // reports ERROR_SAVING.
        savePlaylist(loadedPlaylist, filename);
      } else if (ACTION_CANCEL.equals(action)) {
        // cancellation is handled in onStartCommand
      }
    }
  }

  /**
   * Returns a playlist only when the file was read and is fresh enough, and sets FRESH, STALE,
   * NOT_FOUND or ERROR_LOADING as it goes. A cancelled load returns null and leaves the status as
   * LOADING, so the caller can set CANCELLED_LOADING.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    Playlist result = null;
    loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      try {
        // The time is taken before the read, so the time the read takes does not count toward the
        // age.
        long now = System.currentTimeMillis();
        loader.load(this, filename);
        if (!loader.isCancelled() && !loader.hasFailed()) {
          long ageMillisecs = now - loader.timestampMillis;
          // Example: with a one-day limit and a timestamp two hours old, the age is 7,200,000 ≤
          // 86,400,000, so the playlist is fresh. A timestamp in the future gives a negative age,
          // which is treated as stale.
          if (maxAgeMillisecs <= 0L || (ageMillisecs >= 0L && ageMillisecs <= maxAgeMillisecs)) {
            // AudioService is told about the playlist here, before the caller broadcasts it.
            result = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(result);
          } else {
            setStatus(PlaylistStatus.STALE);
          }
        } else if (!loader.isCancelled()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      } catch (FileNotFoundException ex) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException ex) {
        ex.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return result;
  }

  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist == null
        || filename == null
        || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    } else {
      setStatus(PlaylistStatus.SAVING);
      // Replaces any earlier loader, so a later CANCEL or onDestroy acts on this save. While the
      // status is SAVING, onDestroy leaves it running.
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader == null) {
        return;
      }
      try {
        loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(filename);
      } catch (IOException ex) {
        ex.printStackTrace();
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
      }
    }
  }

  /**
   * The status extra is the field's value at send time, so callers must call setStatus before
   * this.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      intent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(intent);
  }

  private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
    if (playlist != null) {
      Intent intent = new Intent();
      intent.setAction(BROADCAST_PLAYLIST_LOADED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      // Stored before sending, so receivers that call getLoadedPlaylist in response see the new
      // playlist.
      Audioplayer_1602939628_722ce637d6_PlaylistManager.loadedPlaylist = playlist;
      intent.putExtra(EXTRA_FILENAME, filename);
      intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
      broadcastManager.sendBroadcast(intent);
    }
  }

  private void broadcastPlaylistNotLoaded(String filename) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, status.name());
    intent.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(intent);
  }

  private void broadcastPlaylistExpanded(Playlist playlist) {
    if (playlist != null) {
      Intent intent = new Intent();
      intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      Audioplayer_1602939628_722ce637d6_PlaylistManager.loadedPlaylist = playlist;
      intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
      broadcastManager.sendBroadcast(intent);
    }
  }

  private void broadcastPlaylistSaved(String filename) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Runs on the main thread as soon as the intent arrives, while onHandleIntent may still be busy
   * with an earlier request, which is why cancellation has to happen here. The CANCEL intent is
   * still queued by super, and onHandleIntent ignores it.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
      cancelled = true;
      if (loader != null)
        loader.cancelMode = Playlist.PlaylistLoader.CancelMode.STOP;
      if (expander != null)
        expander.cancel();
      // stopSelf ends the service once its queue is done; the cancelled flag then keeps any
      // current LOAD or EXPAND from reporting success.
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }

  public static String getPrefix() {
    return PREFIX;
  }

  /**
   * Lets other components supply the playlist that EXPAND and SAVE will use without going through
   * a LOAD.
   */
  static void setLoadedPlaylist(Playlist playlist) {
    loadedPlaylist = playlist;
  }

  static Playlist getLoadedPlaylist() {
    return loadedPlaylist;
  }

}
