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

/** PlaylistManager - An IntentService that loads, expands and saves Playlist objects. */
public class Audioplayer_1602939625_b426aa4cb1_PlaylistManager extends IntentService {
	
	/**
	 * Actions this service accepts. CANCEL is acted on in onStartCommand() and does nothing when
	 * it later reaches onHandleIntent().
	 */
	public static final String ACTION_LOAD =
			"com.TellaLin.Audioplayer_1602939625_b426aa4cb1.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND =
			"com.TellaLin.Audioplayer_1602939625_b426aa4cb1.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE =
			"com.TellaLin.Audioplayer_1602939625_b426aa4cb1.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL =
			"com.TellaLin.Audioplayer_1602939625_b426aa4cb1.PlaylistManager.action.CANCEL";

	/** Preference key under which the current status is stored. */
	static final String PREF_STATUS = "STATUS";
	
	/** Name of the preferences file that holds the status. */
	static final String PREFS_NAME =
			"com.TellaLin.Audioplayer_1602939625_b426aa4cb1.PlaylistManager";
	
	/**
	 * Result actions, sent only through the local broadcast manager with CATEGORY_DEFAULT.
	 */
	public static final String ACTION_PLAYLIST_LOADED =
			"com.TellaLin.Audioplayer_1602939625_b426aa4cb1.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED =
			"com.TellaLin.Audioplayer_1602939625_b426aa4cb1.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED =
			"com.TellaLin.Audioplayer_1602939625_b426aa4cb1.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_SAVED =
			"com.TellaLin.Audioplayer_1602939625_b426aa4cb1.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String ACTION_ERROR =
			"com.TellaLin.Audioplayer_1602939625_b426aa4cb1.PlaylistManager.broadcast.ERROR";
	
	/**
	 * Extra keys use a shorter prefix than the actions, so getPackagePrefix() cannot be used to
	 * build them.
	 */
	public static final String EXTRA_STATUS =
			"com.TellaLin.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID =
			"com.TellaLin.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILENAME =
			"com.TellaLin.PlaylistManager.extra.FILENAME";
	/**
	 * Compared against the age of the stored data in loadPlaylist(); 0 disables the check.
	 */
	public static final String EXTRA_USAGE_CHECK_PERIOD_MS =
			"com.TellaLin.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID =
			"com.TellaLin.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID =
			"com.TellaLin.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.TellaLin.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.TellaLin.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.TellaLin.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	// One day in milliseconds
	public static final long DEFAULT_USAGE_CHECK_PERIOD = 24 * 60 * 60 * 1000;
	
	/** The Playlist from the last successful load or expansion. */
	private static Playlist loadedPlaylist;
	
	/**
	 * Set in onCreate(); every broadcast depends on it.
	 */
	private LocalBroadcastManager broadcastManager;
	
	/** The Playlist loader. It is kept as a field so that loading can be cancelled. */
	private volatile Playlist.PlaylistLoader loader;
	
	/**
	 * Kept as a field so onStartCommand() and onDestroy() can cancel an expansion that is in
	 * progress.
	 */
	private volatile Playlist.PlaylistExpander expander;
	
	// status is marked volatile since it is read and written from different threads
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/** A cancelled service remains so. */
	private volatile boolean cancelled = false;
	
	/** Creates a new instance of PlaylistManager. */
	public Audioplayer_1602939625_b426aa4cb1_PlaylistManager() {
		super("Audioplayer_1602939625_b426aa4cb1_PlaylistManager");
	}
	
	/** Creates an intent configured to load a Playlist xml file.
	 * @param filename - An xml file name. */
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent =
				new Intent(ACTION_LOAD, null, context, Audioplayer_1602939625_b426aa4cb1_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// 0 turns off the age check. Without this extra, onHandleIntent() would apply the one-day
		// default.
		intent.putExtra(EXTRA_USAGE_CHECK_PERIOD_MS, 0L);
		return  intent;
	}
	
	/** Does the actual work of loading the Playlist from the xml file.
	 * @param filename - An xml file name.
	 * @param usageCheckPeriodMs - The maximum age in milliseconds of the loaded data.
	 *                             A value of 0 disables this check.
	 * @return The loaded Playlist, or null if it could not be loaded. */
	private Playlist loadPlaylist(final String filename, final long usageCheckPeriodMs) {
		Playlist ret = null;
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null) {
		try {
			final long start = System.currentTimeMillis();
			this.loader.read(this, filename);
			// Returns null without touching the status, so the caller decides between a cancelled
			// and a not-loaded report.
			if (this.loader.isCancelled() || this.loader.isStopped()) {
				// the load was cancelled or stopped
				return ret;
			}
			if (usageCheckPeriodMs > 0L) {
				// A negative duration means the stored timestamp is later than the start, and it
				// is rejected too. Example: a period of 86,400,000 and a timestamp 90,000,000 ms
				// before start give STALE.
				final long duration = start - this.loader.timestamp;
				if (duration < 0L || duration > usageCheckPeriodMs) {
					// too old
					setStatus(PlaylistStatus.STALE);
					return ret;
				}
			}
			// parse the xml into the loaded Playlist object
			ret = this.loader.parse(this);
			// FRESH is set before the playlist is handed to AudioService.
			setStatus(PlaylistStatus.FRESH);
			// hand the loaded playlist to the audio service
			AudioService.onPlaylistLoaded(ret);
		} catch (final FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (final IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		}
		return ret;
	}
	
	/** Reads whatever status value is currently stored in preferences.
	 * An unset value defaults to UNKNOWN.
	 *
	 * @param ctx - A context used to access the preferences.
	 * @return The stored PlaylistStatus
	 *         or PlaylistStatus.UNKNOWN if no status pref exists. */
	static PlaylistStatus readStatus(final ContextWrapper ctx) {
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs =
			ctx.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		// The stored string must be a PlaylistStatus constant name, or valueOf throws
		// IllegalArgumentException. savePref() only ever writes value.name().
		if (prefs != null && prefs.contains(PREF_STATUS))
			ret = PlaylistStatus.valueOf(
				prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		return ret;
	}
	
	/** Returns the namespace prefix of this service
	 * with a trailing separator. */
	public static String getPackagePrefix() {
		// Must stay equal to the prefix of the ACTION_ constants.
		return "com.TellaLin.Audioplayer_1602939625_b426aa4cb1.PlaylistManager.";
	}
	
	/** Sets the current Playlist.
	 * @param playlist - a Playlist object */
	static void setLoadedPlaylist(final Playlist playlist) {
		// Static, so the playlist outlives any one service instance and is shared by every caller.
		loadedPlaylist = playlist;
	}
	
	/** Saves a Playlist xml file to local storage.
	 * @param playlist - The Playlist to save
	 * @param filename - The name of the file to save to */
	private void savePlaylist(final Playlist playlist,
			  final String filename) {
		boolean success = false;
		// A null or empty playlist or filename goes straight to the ERROR_SAVING path below.
		if ((playlist != null) && (filename != null && !"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			// This reuses the loader field, which is why onDestroy() skips cancelling it while the
			// status is SAVING.
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader == null)
				return;
			try {
				this.loader.write(this, filename);
				success = true;
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch (final IOException ioe) {
				ioe.printStackTrace();
			}
		}
		if (!success) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			// filename may be null here; broadcastError() then leaves it out.
			broadcastError(filename, null);
		}
	}
	
	/** Sets the status to the parameter supplied and persists it in preferences.
	 * @param newStatus the PlaylistStatus to set */
	private void setStatus(final PlaylistStatus newStatus) {
		this.status = newStatus;
		// Persisting the status lets the static is...() checks read it without a service instance.
		savePref(PREF_STATUS, newStatus);
	}
	
	/** Broadcasts the saved filename as a local intent. */
	private void broadcastPlaylistSaved(final String filename) {
		final Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		// broadcast it
		this.broadcastManager.a(intent);
	}
	
	/** Saves a status value to the PlaylistManager preferences file.
	 *
	 * @param key The pref key
	 * @param value The pref value to save */
	private void savePref(final String key, final PlaylistStatus value) {
		final SharedPreferences prefs =
			getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit() writes synchronously, so a readStatus() right after sees the new value.
				editor.commit();
			}
		}
	}
	
	/** Broadcasts a playlist error as a local intent. */
	private void broadcastError(final String filename,
				final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reports the current status, so setStatus() must be called before this.
		intent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		this.broadcastManager.a(intent);
	}
	
	/** Retrieves the stored Playlist.
	 * @return - The current Playlist object. */
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	/** Answers whether the stored status is LOADING or EXPANDING.
	 * @param ctx - A context used to access the preferences.
	 * @return True if the playlist is being loaded or expanded, otherwise False. */
	static boolean isLoadingOrExpanding(final ContextWrapper ctx) {
		boolean ret = false;
		final PlaylistStatus test = readStatus(ctx);
		// Reads the persisted status, not the instance field.
		if ((test == PlaylistStatus.LOADING || test == PlaylistStatus.EXPANDING))
			ret = true;
		return ret;
	}
	
	/** Answers whether the stored status is EXPANDING.
	 * @param ctx - A context used to access the preferences.
	 * @return True if the playlist is being expanded, otherwise False. */
	static boolean isExpanding(final ContextWrapper ctx) {
		boolean ret = false;
		final PlaylistStatus test = readStatus(ctx);
		if (test == PlaylistStatus.EXPANDING)
			ret = true;
		return ret;
	}
	
	/** Answers whether the stored status is SAVING or EXPANDING.
	 * @param ctx - A context used to access the preferences.
	 * @return True if the playlist is being saved or expanded, otherwise False. */
	static boolean isSavingOrExpanding(final ContextWrapper ctx) {
		boolean ret = false;
		final PlaylistStatus test = readStatus(ctx);
		if ((test == PlaylistStatus.SAVING || test == PlaylistStatus.EXPANDING))
			ret = true;
		return ret;
	}
	
	/**{@inheritDoc}
	 * Sets up the service by storing the broadcast manager. */
	@Override
	public void onCreate() {
		super.onCreate();
		// Must run before onHandleIntent(), which broadcasts.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);

	}
	
	/** {@inheritDoc}
	 * Cancels any running loading or expanding task. */
	@Override
	public void onDestroy() {
		// While saving, the loader field holds the writer, so it is not cancelled.
		if (this.status != PlaylistStatus.SAVING
		// in case there's a running loader
		&& this.loader != null && (this.loader.isReading() || this.loader.isParsing())) {
			// try to cancel the loading/parsing process cooperatively
			this.loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
		}
		if (this.expander != null && (this.expander.isPending() || this.expander.isRunning()))
			this.expander.cancel();
		super.onDestroy();
	}
	
	/** Processes each call off the Intent queue sequentially as a 'blocking' call. */
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is set even when the filename turns out to be missing.
				setStatus(PlaylistStatus.LOADING);
				final String filename
				= intent.getStringExtra(EXTRA_FILENAME);
				// The one-day default applies only when the extra is absent.
				long usageCheckPeriodMs =
				intent.getLongExtra(EXTRA_USAGE_CHECK_PERIOD_MS,
					DEFAULT_USAGE_CHECK_PERIOD);
				if (filename != null && !"".equals(filename)) {
					final Playlist newPlaylist = loadPlaylist(filename, usageCheckPeriodMs);
					// a cancelled load is reported as an error
					if (this.cancelled || this.loader != null && this.loader.isCancelled()
					|| this.expander != null && this.expander.isCancelled()) {
						// Cancellation is checked before the result, so a playlist returned after
						// a cancel is discarded.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (newPlaylist != null) {
						final Intent loadedIntent = new Intent();
						loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The shared playlist is replaced before the broadcast, so receivers that
						// call getLoadedPlaylist() get the new one.
						loadedPlaylist = newPlaylist;
						loadedIntent.putExtra(EXTRA_FILENAME, filename);
						loadedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
						this.broadcastManager.a(loadedIntent);
					} else {
						final Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// At this point the status is STALE, NOT_FOUND or ERROR_LOADING, or still
						// LOADING if the loader was stopped.
						notLoadedIntent.putExtra(EXTRA_STATUS, this.status.name());
						notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
						this.broadcastManager.a(notLoadedIntent);
					}
				} else { // can't load a "Playlist" without a filename
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Snapshot of the shared field, so a concurrent setLoadedPlaylist() cannot change
				// it mid-expansion.
				final Playlist starter = loadedPlaylist;
				if (starter != null) {
					final String errContext = starter.id;
					Playlist newPlaylist = null;
					// All four ids are required. An id of 0 makes getStringArray() throw
					// Resources.NotFoundException.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveNewPlaylist = false;
					// A null filename passes this test. savePlaylist() then rejects it and reports
					// ERROR_SAVING.
					if (!"".equals(saveFilename)) {
						saveNewPlaylist = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					if (this.cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, starter.id);
						return;
					} else {
						final Resources resources = getResources();
						if (resources != null) {
							this.expander = new Playlist.PlaylistExpander(starter.id, starter.title);
							if (this.expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								this.expander.creator = starter.creator;
								this.expander.location = starter.location;
								this.expander.info = starter.info;
								this.expander.image = starter.image;
								newPlaylist
										= this.expander.addTracks(files, titles, descriptions, trackTypes)
												.build();
							}
						}
					}
					// A cancel takes precedence over a playlist that was already built.
					if (this.expander != null && this.expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, errContext);
					} else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(newPlaylist);
						final Intent expandedIntent = new Intent();
						expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaced before the broadcast, so receivers see the expanded playlist.
						loadedPlaylist = newPlaylist;
						expandedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
						this.broadcastManager.a(expandedIntent);
						if (saveNewPlaylist) {
							// Runs after the EXPANDED broadcast, so the status then moves on to
							// SAVED or ERROR_SAVING.
							savePlaylist(newPlaylist, saveFilename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, errContext);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves the shared playlist. If none has been loaded, this ends in ERROR_SAVING.
				savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand()
			}
		}
	}
	
	/**{@inheritDoc} */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// This runs on the main thread while onHandleIntent() may be blocked on the worker thread.
		// That is why the cancel flags are volatile.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			this.cancelled = true;
			if (this.loader != null)
				// try to cancel the loading/parsing process cooperatively
				this.loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
			// The service stays cancelled, so later EXPAND intents fail at once.
			if (this.expander != null)
				this.expander.cancel();
			// stop the Service to free up resources
			stopSelf();
		}
		// the superclass queues the intent for onHandleIntent()
		return super.onStartCommand(intent, flags, startId);
	}
	
}
