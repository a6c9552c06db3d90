/*
 * Runs playlist work on the IntentService worker thread: LOAD reads a playlist file, EXPAND builds
 * a larger playlist from string-array resources on top of the current one, and SAVE writes the
 * current playlist to a file. Each result is kept in the static currentPlaylist and announced
 * through local broadcasts. Every status change is also written to shared preferences, so the
 * static helpers can answer from any Context. A CANCEL intent is caught in onStartCommand on the
 * main thread, which sets a flag and cancels the active loader or expander; the worker checks
 * those after loading or expanding and reports a cancelled status.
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

public class Audioplayer_1602939627_c5951dd546_PlaylistManager extends IntentService {

	/**
	 * Written on the worker thread and cancelled from onStartCommand or onDestroy on the main
	 * thread, hence volatile; holds the loader of the current load or save.
	 */
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander expander = null;
	/**
	 * Mirrors the last status stored in preferences; broadcastError sends its name and onDestroy
	 * checks it to leave a save alone.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a CANCEL intent and not reset in this class; onHandleIntent checks it after a load
	 * and before an expand.
	 */
	private volatile boolean cancelled = false;
	private LocalBroadcastManager broadcaster;

	/**
	 * Static so it outlives each service instance; LOAD and EXPAND replace it, SAVE writes it, and
	 * other classes reach it through the two accessors.
	 */
	private static Playlist currentPlaylist = null;


	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist currentList) {
		Audioplayer_1602939627_c5951dd546_PlaylistManager.currentPlaylist = currentList;
	}

	public Audioplayer_1602939627_c5951dd546_PlaylistManager() {
		super(Audioplayer_1602939627_c5951dd546_PlaylistManager.class.getSimpleName());
	}

	/**
	 * Convenience method for constructing a common load intent
	 */
	static Intent newLoadIntent(Context context, final String filename) {
		// A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age is
		// read.
		Intent intent = new Intent("com.TellaLin.Audioplayer_1602939627_c5951dd546.PlaylistManager.action.LOAD", null, context, Audioplayer_1602939627_c5951dd546_PlaylistManager.class);
		intent.putExtra("com.TellaLin.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.TellaLin.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * These checks read the stored status, so they reflect the last setStatus of any instance,
	 * even after the service has stopped.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Reads the same preferences file that saveStatus writes; a missing key yields UNKNOWN.
	 * valueOf throws for a name that is not a PlaylistStatus constant, and saveStatus stores
	 * name() values.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences preferences = context.getSharedPreferences("com.TellaLin.Audioplayer_1602939627_c5951dd546.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS")) {
			final String statusString = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusString);
		}
		return status;
	}

	/**
	 * Shared start of the action and broadcast names used here; the extra keys use a different
	 * prefix.
	 */
	public static String prefix() {
		return "com.TellaLin.Audioplayer_1602939627_c5951dd546.PlaylistManager.";
	}

	/**
	 * Keeps the field and the stored value in step: broadcastError reads the field, the static
	 * helpers read preferences.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty name, fails at once with ERROR_SAVING; a SAVE with
		// no current playlist ends here.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Kept in the field; onDestroy skips cancelling it while the status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			// On IOException control leaves the try and reaches the error status and broadcast
			// below; success returns after SAVED.
			loader.write(this, filename);

			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.TellaLin.Audioplayer_1602939627_c5951dd546.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.TellaLin.PlaylistManager.extra.FILENAME", filename);
		broadcaster.sendBroadcast(intent);
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.TellaLin.Audioplayer_1602939627_c5951dd546.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Callers set the status first, so receivers learn which step failed; filename and
		// playlist id are added only when given.
		intent.putExtra("com.TellaLin.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.TellaLin.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.TellaLin.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}


	private void saveStatus(final String key, final PlaylistStatus playlistStatus) {
		final SharedPreferences preferences = getSharedPreferences("com.TellaLin.Audioplayer_1602939627_c5951dd546.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, playlistStatus.name());
				// commit writes synchronously, so the status is stored before the caller goes on
				// to broadcast.
				editor.commit();
			}
		}
	}

	/**
	 * Returns null on cancel, loader failure, stale file, missing file or IO error. Cancel leaves
	 * the status unchanged, and loader failure sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge) {
		// Stored in the field so a CANCEL or onDestroy on the main thread can mark it cancelled
		// while load runs.
		this.loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		// This local shadows the field; only the catch blocks set it, and it is applied once after
		// the try.
		PlaylistStatus status = null;

		if (loader != null) {
			try {
				// Taken before load, so age is measured from the start of the request.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.isFailed()) {
					if (!loader.isCancelled()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}
				// Example: maxAge 86400000 and a file modified 30 hours before now give age
				// 108000000, above maxAge, so STALE. A modification time later than now gives a
				// negative age, also STALE; maxAge 0 skips the check.
				long age = now - loader.lastModified;
				if (maxAge > 0 && (age < 0 || age > maxAge)) {
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}

				// Only a fresh read gets here; AudioService is told before onHandleIntent stores
				// and broadcasts the playlist.
				playlist = loader.read(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException e) {
				status = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				status = PlaylistStatus.ERROR_LOADING;
			}
		}
		if (status != null) {
			setStatus(status);
		}
		return playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created before any intent is handled, since every broadcast here goes through it.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running or pending load is marked cancelled, but a save in progress is not.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if ("com.TellaLin.Audioplayer_1602939627_c5951dd546.PlaylistManager.action.LOAD".equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra("com.TellaLin.PlaylistManager.extra.FILENAME");
			// When the extra is absent the limit is 86400000 ms, one day; newLoadIntent passes 0
			// to disable it.
			long maxAge = intent.getLongExtra("com.TellaLin.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

			// A null or empty name fails before any loader is created.
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);

			} else {
				Playlist playlist = loadPlaylist(filename, maxAge);
				// loadPlaylist returns null on cancel without setting a status, so cancellation is
				// found here from the flag or either worker object and reported as
				// CANCELLED_LOADING.
				if (cancelled || (loader != null && loader.isCancelled()) ||
						(expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null) {
					if (playlist != null) {
						Intent loadedIntent = new Intent();
						loadedIntent.setAction("com.TellaLin.Audioplayer_1602939627_c5951dd546.PlaylistManager.broadcast.PLAYLIST_LOADED");
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Becomes current before the broadcast, so receivers can fetch it with
						// getCurrentPlaylist.
						currentPlaylist = playlist;
						loadedIntent.putExtra("com.TellaLin.PlaylistManager.extra.FILENAME", filename);
						loadedIntent.putExtra("com.TellaLin.PlaylistManager.extra.PLAYLIST_ID", playlist.playlistId);
						broadcaster.sendBroadcast(loadedIntent);

					}
				} else {
					Intent loadedIntent = new Intent();
					loadedIntent.setAction("com.TellaLin.Audioplayer_1602939627_c5951dd546.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// This is the last status set by loadPlaylist: STALE, NOT_FOUND or
					// ERROR_LOADING.
					loadedIntent.putExtra("com.TellaLin.PlaylistManager.extra.STATUS", status.name());
					loadedIntent.putExtra("com.TellaLin.PlaylistManager.extra.FILENAME", filename);
					broadcaster.sendBroadcast(loadedIntent);
				}
			}
		} else if ("com.TellaLin.Audioplayer_1602939627_c5951dd546.PlaylistManager.action.EXPAND".equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);

			String playlistId = null;
			int filesResId = 0;
			int titlesResId = 0;
			int descriptionsResId = 0;
			int typesResId = 0;
			String filename = null;
			boolean saveAfterExpanding = false;
			Playlist expandedPlaylist = null;

			// Expansion builds on the current playlist; with none it ends in the outer else with
			// ERROR_EXPANDING and no ids.
			Playlist playlist = currentPlaylist;
			if (playlist != null) {
				playlistId = playlist.playlistId;
				// Resource ids that are absent default to 0.
				filesResId = intent.getIntExtra("com.TellaLin.PlaylistManager.extra.FILES_RES_ID", 0);
				titlesResId = intent.getIntExtra("com.TellaLin.PlaylistManager.extra.TITLES_RES_ID", 0);
				descriptionsResId = intent.getIntExtra("com.TellaLin.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				typesResId = intent.getIntExtra("com.TellaLin.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				filename = intent.getStringExtra("com.TellaLin.PlaylistManager.extra.FILENAME");
				// A null filename passes this test too; the later save then fails in savePlaylist
				// with ERROR_SAVING.
				if (!"".equals(filename)) {
					saveAfterExpanding = intent.getBooleanExtra("com.TellaLin.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				}

				Resources resources = null;
				String[] files = null;
				String[] titles = null;
				String[] descriptions = null;
				String[] types = null;

				// A CANCEL that arrived before this point stops the work before any resources are
				// read.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.playlistId);
					return;
				} else if (playlist != null) {
					resources = getResources();
					if (resources != null) {

						// Stored in the field so CANCEL or onDestroy can cancel it while build
						// runs.
						expander = new Playlist.PlaylistExpander(playlist.playlistId, playlist.title);
						if (expander != null) {
							files = resources.getStringArray(filesResId);
							titles = resources.getStringArray(titlesResId);
							descriptions = resources.getStringArray(descriptionsResId);
							types = resources.getStringArray(typesResId);

							// Copies base URL, category, cover URL and language of the current
							// playlist onto the expander before build.
							Playlist.PlaylistExpander builder = expander;
							builder.baseUrl = playlist.baseUrl;
							builder.category = playlist.category;
							builder.coverUrl = playlist.coverUrl;
							builder.language = playlist.language;
							expandedPlaylist =
									builder.
									withResources(files, titles, descriptions, types).
									build();
						}
					}
				}

				// Checked after build returns, so a cancel during build discards its result.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the expanded playlist. currentPlaylist is swapped
					// afterwards.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					if (expandedPlaylist != null) {
						Intent loadedIntent = new Intent();
						loadedIntent.setAction("com.TellaLin.Audioplayer_1602939627_c5951dd546.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaced only after AudioService has the new playlist; a later SAVE
						// writes this expanded one.
						currentPlaylist = expandedPlaylist;
						loadedIntent.putExtra("com.TellaLin.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.playlistId);
						broadcaster.sendBroadcast(loadedIntent);
					}
					// Runs in the same call, so the status moves from EXPANDED to SAVING and then
					// SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					// Reached when build returns null or no resources were available.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		} else if ("com.TellaLin.Audioplayer_1602939627_c5951dd546.PlaylistManager.action.SAVE".equals(action)) {
			setStatus(PlaylistStatus.SAVING);

			// SAVE always writes whatever playlist is current, null until a LOAD or EXPAND
			// succeeds or setCurrentPlaylist is called.
			Playlist playlist = Audioplayer_1602939627_c5951dd546_PlaylistManager.currentPlaylist;
			final String filename = intent.getStringExtra("com.TellaLin.PlaylistManager.extra.FILENAME");
			savePlaylist(playlist, filename);
		} else if ("com.TellaLin.Audioplayer_1602939627_c5951dd546.PlaylistManager.action.CANCEL".equals(action)) {
			// cancellation is handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread, so a CANCEL takes effect at once instead of waiting behind the
		// intent being handled.
		if (intent != null &&
				"com.TellaLin.Audioplayer_1602939627_c5951dd546.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		// Every intent, CANCEL included, is still passed on to be queued; onHandleIntent does
		// nothing for CANCEL.
		return super.onStartCommand(intent, flags, startId);
	}
}
