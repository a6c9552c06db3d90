/*
 * onCreate sets up a two-column grid, registers local receivers for playlist and cache broadcasts,
 * asks the playlist manager to load the saved playlist, and starts and binds the cache service. A
 * playlist broadcast either shows the loaded playlist or, when nothing was loaded, seeds a new one
 * from resources. Binding and showing both call showPlaylist, which switches the cache service to
 * the playlist's cache file once both exist. Cell buttons drive downloads through the
 * AudioCacheManager. A cell tap fetches the track through a PlaybackListener and fills the track
 * fields that dialog 2 shows, with dialog 3 as the spinner meanwhile.
 */
package com.TellaLin;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.ID3v2TagFactory;
import com.mpatric.mp3agic.InvalidDataException;
import com.mpatric.mp3agic.NoSuchTagException;
import com.mpatric.mp3agic.UnsupportedTagException;

import java.io.File;

/**
 * The app's screen: the playlist's tracks in a grid, each cell with a button that downloads,
 * cancels or deletes the track's cached file. A tap on a cell shows the track's info.
 */
public class AudioplayerActivity extends Activity
{
  private static final String TAG = "AudioplayerActivity";
  private static final String PLAYLIST_FILENAME = "playlist.json";

  /**
   * Set by TrackLoadCallback.onMessage, logged when a fetch returns no data, and cleared after a
   * fetch that succeeds.
   */
  String errorMessage;
  String trackTitle;
  String trackArtist;
  String trackAlbum;
  String trackGenre;
  String trackComment;
  String trackLocation;
  /**
   * Set to false when a fetch starts and to true once the track fields are filled.
   */
  boolean trackInfoReady;

  /**
   * Null until a playlist broadcast arrives; the adapter shows no cells until then.
   */
  private Playlist playlist;
  /**
   * Null while the service is not bound; the adapter disables every button in that state.
   */
  private AudioCacheManager cacheManager;
  private TrackAdapter adapter;
  /**
   * Kept so that later fetches can update dialog 2, which onCreateDialog builds only once because
   * it is never removed.
   */
  private AlertDialog trackInfoDialog;

  private final BroadcastReceiver playlistReceiver = new BroadcastReceiver()
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      // Every other registered action, LOADED or EXPANDED, shows the manager's current playlist.
      if (AudioplayerPlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(intent.getAction()))
      {
        expandPlaylist();
      }
      else
      {
        showPlaylist(AudioplayerPlaylistManager.getLoadedPlaylist());
      }
    }
  };

  private final BroadcastReceiver cacheReceiver = new BroadcastReceiver()
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String message = intent.getStringExtra("com.TellaLin.extra.ERROR_MESSAGE");
      if ("com.TellaLin.AudioCache.broadcast.ERROR".equals(intent.getAction()) && message != null && message.length() > 0)
      {
        Toast.makeText(AudioplayerActivity.this, message, Toast.LENGTH_LONG).show();
      }
      // Every cache broadcast redraws all cells, because the broadcast's key is not matched to a
      // position.
      adapter.notifyDataSetChanged();
    }
  };

  private final ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    @SuppressWarnings("unchecked")
    public void onServiceConnected(ComponentName name, IBinder service)
    {
      // The binder is cast to ServiceBinder, and its AudioCacheService is used only through the
      // AudioCacheManager interface.
      cacheManager = ((ServiceBinder<AudioCacheService>) service).getService();
      // Shows the current playlist again so its cache file gets switched now that the manager
      // exists; this covers a playlist that arrived before the binding.
      showPlaylist(playlist);
    }

    @Override
    public void onServiceDisconnected(ComponentName name)
    {
      cacheManager = null;
    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_audioplayer);
    adapter = new TrackAdapter();
    RecyclerView grid = findViewById(R.id.track_grid);
    grid.setLayoutManager(new ColumnGridLayoutManager(this, 2));
    grid.setAdapter(adapter);

    LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
    IntentFilter playlistFilter = new IntentFilter(AudioplayerPlaylistManager.BROADCAST_PLAYLIST_LOADED);
    playlistFilter.addAction(AudioplayerPlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
    playlistFilter.addAction(AudioplayerPlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
    playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
    IntentFilter cacheFilter = new IntentFilter();
    // LocalBroadcastManager matches full action strings, so each status needs an action of its
    // own.
    for (String status : new String[] {"STATUS_CHANGE", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "LOADED", "ERROR"})
    {
      cacheFilter.addAction("com.TellaLin.AudioCache.broadcast." + status);
    }
    cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastManager.registerReceiver(cacheReceiver, cacheFilter);

    // The playlist load and the cache binding can finish in either order; showPlaylist handles
    // both.
    startService(AudioplayerPlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
    Intent cacheIntent = new Intent("com.TellaLin.AudioCache.action.START", null, this, AudioCacheService.class);
    // The service is started as well as bound, so it keeps running after this activity unbinds.
    startService(cacheIntent);
    bindService(cacheIntent, cacheConnection, BIND_AUTO_CREATE);
  }

  @Override
  protected void onDestroy()
  {
    // A load or expand that is still running is cancelled before the receivers that would take its
    // result are unregistered.
    if (AudioplayerPlaylistManager.isLoadingOrExpanding(this))
    {
      startService(new Intent(AudioplayerPlaylistManager.ACTION_CANCEL, null, this, AudioplayerPlaylistManager.class));
    }
    LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
    LocalBroadcastManager.getInstance(this).unregisterReceiver(cacheReceiver);
    unbindService(cacheConnection);
    super.onDestroy();
  }

  /**
   * Nothing saved could be loaded: the playlist is built from the app's track lists over a baseline
   * of the app's playlist id and title, and saved for the next start.
   */
  private void expandPlaylist()
  {
    AudioplayerPlaylistManager.setLoadedPlaylist(new Playlist(getString(R.string.playlist_id), getString(R.string.playlist_title)));
    Intent intent = new Intent(AudioplayerPlaylistManager.ACTION_EXPAND, null, this, AudioplayerPlaylistManager.class);
    intent.putExtra(AudioplayerPlaylistManager.EXTRA_FILES_RES_ID, R.array.track_files);
    intent.putExtra(AudioplayerPlaylistManager.EXTRA_TITLES_RES_ID, R.array.track_titles);
    intent.putExtra(AudioplayerPlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.track_descriptions);
    intent.putExtra(AudioplayerPlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.track_types);
    intent.putExtra(AudioplayerPlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
    intent.putExtra(AudioplayerPlaylistManager.EXTRA_FILENAME, PLAYLIST_FILENAME);
    startService(intent);
  }

  /**
   * Shows the playlist, with the cache file named after it.
   */
  private void showPlaylist(Playlist shownPlaylist)
  {
    playlist = shownPlaylist;
    // A null playlist still redraws the grid, which then has zero cells.
    if (playlist != null)
    {
      setTitle(playlist.title);
      if (cacheManager != null)
      {
        // For example, a playlist with id "main" uses the cache file "main.cache".
        cacheManager.switchCacheFile(playlist.id + ".cache");
      }
    }
    adapter.notifyDataSetChanged();
  }

  private void onCacheButton(AudioItem item)
  {
    // The choice matches the label set in onBindViewHolder: cancel while queued or downloading,
    // delete once downloaded, and download otherwise. The buttons are disabled while cacheManager
    // is null, so it is set by the time this runs.
    CacheItem.CacheItemStatus status = cacheManager.getCacheItem(item.location).status;
    if (status == CacheItem.CacheItemStatus.QUEUED || status == CacheItem.CacheItemStatus.DOWNLOADING)
    {
      cacheManager.cancelDownload(item.location);
    }
    else if (cacheManager.isItemDownloaded(item.location))
    {
      cacheManager.deleteCachedFile(item.location);
    }
    else
    {
      cacheManager.downloadFile(item.location);
    }
    // Redraws at once; later cache broadcasts refresh the labels again.
    adapter.notifyDataSetChanged();
  }

  /**
   * Fetches the track, from its cached file once downloaded, and shows its info in dialog 2.
   */
  private void showTrackInfo(AudioItem item)
  {
    trackInfoReady = false;
    // Dialog 3 is the indeterminate spinner, and whichever callback ends the fetch removes it.
    showDialog(3);
    String location = item.location;
    if (cacheManager != null && cacheManager.isItemDownloaded(location))
    {
      // A downloaded track is read from its cached file, as a file URI, instead of from its remote
      // location.
      location = new File(cacheManager.getItemPath(location)).toURI().toString();
    }
    // TrackLoadCallback passes the result to onTrackFetched together with the tapped item.
    new PlaybackListener(new TrackLoadCallback(this, item)).fetch(location);
  }

  private String trackInfoText()
  {
    // The order of the arguments must match the placeholders of R.string.track_info_text.
    return getString(R.string.track_info_text, trackTitle, trackArtist, trackAlbum, trackGenre, trackComment, trackLocation);
  }

  @Override
  protected Dialog onCreateDialog(int id)
  {
    // showDialog calls this only the first time for an id until removeDialog is called. Dialog 3
    // is removed after every fetch, so it is rebuilt for each one.
    if (id == 3)
    {
      ProgressDialog progressDialog = new ProgressDialog(this);
      progressDialog.setMessage(getString(R.string.fetching_track_info));
      progressDialog.setIndeterminate(true);
      return progressDialog;
    }
    if (id == 2)
    {
      // Built from the fields as they are now; later fetches update it through applyTrackInfo.
      trackInfoDialog = new AlertDialog.Builder(this)
          .setTitle(R.string.track_info)
          .setMessage(trackInfoText())
          .setPositiveButton(android.R.string.ok, null)
          .create();
      return trackInfoDialog;
    }
    return super.onCreateDialog(id);
  }

  /**
   * Reads the fetched track's ID3v2 tag on the fetching thread, then shows its info, or its title
   * and location alone when it has no tag, or a toast when the fetch failed, on the UI thread.
   */
  static void onTrackFetched(final AudioplayerActivity activity, AudioItem item, FetchResult result)
  {
    // A null data array means the fetch failed. errorMessage holds whatever onMessage stored last,
    // if anything.
    if (result.data == null)
    {
      Log.w(TAG, activity.errorMessage);
      activity.runOnUiThread(new TrackInfoErrorToast(activity));
      return;
    }
    try
    {
      // createTag throws when the bytes hold no tag or one it cannot read, and that leads to the
      // title-and-location fallback.
      ID3v2 tag = ID3v2TagFactory.createTag(result.data);
      // The title comes from the playlist, not from the tag; only artist, album and genre are read
      // from the tag.
      final TrackInfo trackInfo = new TrackInfo(tag.getArtist(), tag.getAlbum(), tag.getGenreDescription());
      final TrackInfoListener listener = new TrackInfoDialogListener(activity, item);
      activity.runOnUiThread(() -> listener.onTrackInfo(trackInfo));
    }
    catch (NoSuchTagException | UnsupportedTagException | InvalidDataException e)
    {
      activity.runOnUiThread(new TitleAndLocationFallback(activity, item));
    }
  }

  /**
   * Puts the track fields into dialog 2 once it exists; before that onCreateDialog reads them.
   */
  static void applyTrackInfo(AudioplayerActivity activity)
  {
    if (activity.trackInfoDialog != null)
    {
      activity.trackInfoDialog.setMessage(activity.trackInfoText());
    }
  }

  /**
   * The fetch is over and did not fail, so no earlier fetch's error stays.
   */
  static void clearErrorMessage(AudioplayerActivity activity)
  {
    activity.errorMessage = null;
  }

  /**
   * Shows the grid anew, with cache states that changed while the info was fetched.
   */
  static void refreshGrid(AudioplayerActivity activity)
  {
    activity.adapter.notifyDataSetChanged();
  }

  /**
   * Load callback for a track: hands the fetch result on with the track it is for.
   */
  static final class TrackLoadCallback
    implements PlaybackListener.LoadCallback
  {
    final AudioplayerActivity activity;
    final AudioItem item;

    TrackLoadCallback(AudioplayerActivity activity, AudioItem item)
    {
      this.activity = activity;
      this.item = item;
    }

    @Override
    public final void onResult(FetchResult result)
    {
      onTrackFetched(activity, item, result);
    }

    @Override
    public final void onMessage(String message, int code)
    {
      // Only codes -3 and -1 store the message; all other codes are ignored.
      if ((code == -3) || (code == -1))
        activity.errorMessage = message;
    }
  }

  static final class TrackInfoDialogListener
    implements TrackInfoListener
  {
    final AudioplayerActivity activity;
    final AudioItem item;

    TrackInfoDialogListener(AudioplayerActivity activity, AudioItem item)
    {
      this.activity = activity;
      this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
      // Dialog 3 is removed before dialog 2 is shown at the end.
      activity.removeDialog(3);
      // A fetch that succeeded drops the message that onMessage kept.
      clearErrorMessage(activity);
      activity.trackTitle = item.title;
      // Without track info the fields are blanked, so values from an earlier track never carry over.
      if (trackInfo != null)
      {
        activity.trackArtist = trackInfo.artist;
        activity.trackAlbum = trackInfo.album;
        activity.trackGenre = trackInfo.genre;
      }
      else
      {
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackGenre = "";
      }
      activity.trackComment = "";
      // The playlist's location is shown even when the track was read from its cached file.
      activity.trackLocation = item.location;
      applyTrackInfo(activity);
      // The ready flag is set before dialog 2 opens.
      activity.trackInfoReady = true;
      refreshGrid(activity);
      activity.showDialog(2);
    }
  }

  /**
   * Fallback that shows only title and location for a track.
   */
  static final class TitleAndLocationFallback
    implements Runnable
  {
    final AudioplayerActivity activity;
    final AudioItem item;

    TitleAndLocationFallback(AudioplayerActivity activity, AudioItem item)
    {
      this.activity = activity;
      this.item = item;
    }

    @Override
    public final void run()
    {
      // The same steps as TrackInfoDialogListener with no tag, except that the grid is refreshed
      // before the fields change.
      activity.removeDialog(3);
      clearErrorMessage(activity);
      refreshGrid(activity);
      activity.trackTitle = item.title;
      // Artist, album, genre and comment are blanked so no earlier track's values remain.
      activity.trackArtist = "";
      activity.trackAlbum = "";
      activity.trackGenre = "";
      activity.trackComment = "";
      activity.trackLocation = item.location;
      applyTrackInfo(activity);
      activity.trackInfoReady = true;
      activity.showDialog(2);
    }
  }

  static final class TrackInfoErrorToast
    implements Runnable
  {
    final AudioplayerActivity activity;

    TrackInfoErrorToast(AudioplayerActivity activity)
    {
      this.activity = activity;
    }

    @Override
    public final void run()
    {
      // Only the spinner is removed; the track fields keep the values of the last track shown.
      activity.removeDialog(3);
      Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
  }

  static class TrackHolder extends RecyclerView.ViewHolder
  {
    final TextView title;
    final Button button;

    TrackHolder(View view)
    {
      super(view);
      title = view.findViewById(R.id.track_title);
      button = view.findViewById(R.id.track_button);
    }
  }

  class TrackAdapter extends RecyclerView.Adapter<TrackHolder>
  {
    @Override
    public int getItemCount()
    {
      // No cells until a playlist is shown.
      return playlist == null ? 0 : playlist.tracks.size();
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
      return new TrackHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.track_cell, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position)
    {
      final AudioItem item = playlist.tracks.get(position);
      holder.title.setText(item.title);
      // Download is the label while the manager is unbound, or when the track is not queued, not
      // downloading and not downloaded.
      int word = R.string.download;
      if (cacheManager != null)
      {
        CacheItem.CacheItemStatus status = cacheManager.getCacheItem(item.location).status;
        if (status == CacheItem.CacheItemStatus.QUEUED || status == CacheItem.CacheItemStatus.DOWNLOADING)
        {
          word = R.string.cancel;
        }
        else if (cacheManager.isItemDownloaded(item.location))
        {
          word = R.string.delete;
        }
      }
      holder.button.setText(word);
      // The buttons stay disabled until binding, because onCacheButton uses cacheManager with no
      // null check.
      holder.button.setEnabled(cacheManager != null);
      // Listeners are set on every bind, because recycled holders still hold the previous
      // position's item.
      holder.button.setOnClickListener(view -> onCacheButton(item));
      holder.itemView.setOnClickListener(view -> showTrackInfo(item));
    }
  }
}
