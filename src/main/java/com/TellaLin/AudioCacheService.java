/*
 * Keeps a cache map of audio items for one named cache file at a time, and runs downloading,
 * loading, saving and updating by starting helper services and reacting to their local broadcasts.
 * Public calls and start intents queue, cancel or delete downloads and switch the current file.
 * Each reply updates item status in the current map and is re-broadcast to the app. A static
 * registry keyed by cache file name shares maps between files and with the saver, and change and
 * save timestamps decide when a save is needed. onCreate must run first, since every broadcast and
 * receiver uses the manager it sets up.
 */
package com.TellaLin;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheManager
{
	/**
	 * Registry of cache maps keyed by cache file name, shared by every instance because it is
	 * static; it stays null until the first registration creates a ConcurrentHashMap.
	 */
	private static Map<String, AudioCacheMap> cacheMapsByKey = null;
	/**
	 * Name of the cache file the live map belongs to; an empty value means none has been chosen
	 * yet, which switchCacheFile treats as the initial restore.
	 */
	private String currentFilename = "";
	/**
	 * Name of a load that waits for the running save to finish; loadFile clears it when that name
	 * is loaded, and the saver receiver loads it once the save ends.
	 */
	private String queuedFilename = "";
	private NotificationCompat.Builder notificationBuilder = null;
	/**
	 * Unsaved changes exist while lastChangeTime is later than lastSaveTime; both start at zero,
	 * so nothing counts as changed until a status change or a load.
	 */
	private long lastSaveTime = 0;
	private long lastChangeTime = 0;
	/**
	 * Number of foreground starts not yet matched by onDownloadFinished; it is clamped so it never
	 * stays below zero.
	 */
	private int activeDownloads = 0;
	/**
	 * Keys whose download this service started or saw begin; the set is null whenever empty, and
	 * only downloads in it, or in the current cache file, count down activeDownloads.
	 */
	private Set<String> pendingUrls = null;

	private NotificationManager notificationManager = null;
	/**
	 * Set in onCreate; every broadcast helper and receiver registration uses it, so none of them
	 * may run before onCreate.
	 */
	LocalBroadcastManager localBroadcastManager = null;

	private FileDownloaderReceiver downloaderReceiver = null;
	private AudioCacheSaverReceiver saverReceiver = null;
	private AudioCacheLoaderReceiver loaderReceiver = null;
	private AudioCacheUpdaterReceiver updaterReceiver = null;

	/**
	 * Names of the save and load in progress, used to skip duplicate starts and to ignore replies
	 * for other files; null before onCreate, empty when idle.
	 */
	private String savingFilename = null;
	private String loadingFilename = null;

	/**
	 * Optional extra listener that receives each status change after it has been broadcast
	 * locally.
	 */
	private AudioCacheManager.StatusListener statusListener = null;

	/**
	 * Given to every map this service adopts, so a deletion the map performs is reported as a
	 * DELETED broadcast or as an error message carrying the path.
	 */
	private AudioCacheMap.DeleteCallback mapCallback = new AudioCacheMap.DeleteCallback()
	{
		@Override
		public final void onDeleteResult(String key, String path, boolean success)
		{
			if (success)
			{
				// Broadcast that the file has been deleted.
				broadcastDeleted(key, path);
			}
			else
			{
				// Notify error that the file could not be deleted.
				broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
			}
		}
	};

	/**
	 * Built at construction with the default size so the field is never null; its status listener
	 * is only attached in onCreate.
	 */
	private AudioCacheMap cacheMap = new AudioCacheMap(defaultCacheSize(), mapCallback);

	/**
	 * Attached to the current map so each status change stamps lastChangeTime, which makes the
	 * next saveCurrentIfChanged write the map, and sends the status name and key as a
	 * STATUS_CHANGE broadcast.
	 */
	private AudioCacheManager.StatusListener statusBroadcaster = new AudioCacheManager.StatusListener()
	{
		@Override
		public final void onStatusChanged(String key, CacheItem.CacheItemStatus status)
		{
			updateChangeTime();

			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction("com.TellaLin.AudioCache.broadcast.STATUS_CHANGE");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra("com.TellaLin.extra.STATUS", status.name());
			broadcastIntent.putExtra("com.TellaLin.extra.FILE", key);
			localBroadcastManager.sendBroadcast(broadcastIntent);
			if (statusListener != null)
			{
				statusListener.onStatusChanged(key, status);
			}
		}
	};

	/**
	 * Builds one builder lazily and reuses it for every download notification; only-alert-once
	 * keeps progress updates silent, and the channel id matches the channel created in onCreate.
	 */
	private NotificationCompat.Builder getNotificationBuilder()
	{
		if (notificationBuilder == null)
		{
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
										.setContentTitle(getString(R.string.status_downloading))
										.setCategory(Notification.CATEGORY_SERVICE)
										.setSmallIcon(android.R.drawable.stat_sys_download)
										.setTicker("").setOnlyAlertOnce(true).setOngoing(true)
										.setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * Creates the set on the first add.
	 */
	private void addPendingUrl(String urlToDownload)
	{
		if (pendingUrls == null)
		{
			pendingUrls = new ArraySet<>();
		}
		pendingUrls.add(urlToDownload);
	}

	/**
	 * Drops the set once it is empty so isPendingUrl returns false through its null check.
	 */
	private void removePendingUrl(String urlToRemove)
	{
		if (pendingUrls != null)
		{
			pendingUrls.remove(urlToRemove);
			if (pendingUrls.isEmpty())
			{
				pendingUrls = null;
			}
		}
	}

	/**
	 * A null key or an empty set gives false.
	 */
	final boolean isPendingUrl(String checkUrl)
	{
		if (pendingUrls != null && checkUrl != null)
		{
			return pendingUrls.contains(checkUrl);
		}
		return false;
	}

	/**
	 * Decrements the foreground count; when it reaches zero or below it is reset to zero, the map
	 * is saved if changed and the notification is removed. Example: two queued downloads give 2;
	 * the first finish leaves 1 and stays foreground, the second reaches 0, saves and stops.
	 */
	private void onDownloadFinished()
	{
		if (--activeDownloads <= 0)
		{
			activeDownloads = 0;
			saveCurrentIfChanged();
			stopForeground(true);
		}
	}

	private void updateChangeTime()
	{
		lastChangeTime = System.currentTimeMillis();
	}

	private boolean hasUnsavedChanges()
	{
		return lastChangeTime > lastSaveTime;
	}

	private void updateSaveTime()
	{
		lastSaveTime = System.currentTimeMillis();
	}

	/**
	 * Each broadcast helper sends a local intent with the default category so that filters adding
	 * that category receive it; keys go in FROM_URI and file paths in TO_PATH.
	 */
	final void broadcastDownloaded(String fromUri, String toFilePath)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.TellaLin.AudioCache.broadcast.DOWNLOADED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.TellaLin.extra.FROM_URI", fromUri);
		broadcastIntent.putExtra("com.TellaLin.extra.TO_PATH", toFilePath);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastAlreadyInCache(String fromUri, String toFilePath)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.TellaLin.AudioCache.broadcast.ALREADY_IN_CACHE");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.TellaLin.extra.FROM_URI", fromUri);
		broadcastIntent.putExtra("com.TellaLin.extra.TO_PATH", toFilePath);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	final void broadcastDeleted(String fromUri, String toFilePath)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.TellaLin.AudioCache.broadcast.DELETED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.TellaLin.extra.FROM_URI", fromUri);
		broadcastIntent.putExtra("com.TellaLin.extra.TO_PATH", toFilePath);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	final void broadcastLoaded(String filename)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.TellaLin.AudioCache.broadcast.LOADED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.TellaLin.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	final void broadcastCancelled(String filename)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.TellaLin.AudioCache.broadcast.CANCELLED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.TellaLin.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Generic error with an empty FILE extra and no message, used when no specific text is
	 * available.
	 */
	final void broadcastError()
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.TellaLin.AudioCache.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.TellaLin.extra.FILE", "");
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	final void broadcastErrorMessage(String key, String errorMessage)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.TellaLin.AudioCache.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.TellaLin.extra.ERROR_MESSAGE", errorMessage);
		broadcastIntent.putExtra("com.TellaLin.extra.FILE", key);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Ignores null, empty and already loading names. loadingFilename is set before the loader
	 * starts so its reply can be matched, and a queued request for the same file is dropped
	 * because it is now running.
	 */
	final void loadFile(String filenameToLoad)
	{
		if (filenameToLoad != null && filenameToLoad.length() > 0 && !filenameToLoad.equals(loadingFilename))
		{
			Intent service = new Intent(this, AudioCacheLoader.class);
			service.putExtra("com.TellaLin.extra.FILENAME", filenameToLoad);
			loadingFilename = filenameToLoad;
			startService(service);
			if (filenameToLoad.equals(queuedFilename))
			{
				queuedFilename = "";
			}
		}
	}

	/**
	 * The saver intent carries only the file name, so the map is first registered under that name;
	 * a save already running for the same name is not started twice.
	 */
	private void startSaver(String fileToSave, AudioCacheMap map)
	{
		if (fileToSave != null && fileToSave.length() > 0 && map != null && !fileToSave.equals(savingFilename))
		{
			Intent service = new Intent(this, AudioCacheSaver.class);
			registerCacheMap(fileToSave, map);
			service.putExtra("com.TellaLin.extra.FILENAME", fileToSave);
			savingFilename = fileToSave;
			ContextCompat.startForegroundService(this, service);
		}
	}

	/**
	 * Saves the live map under the current name only when a change is newer than the last save.
	 */
	private void saveCurrentIfChanged()
	{
		if (hasUnsavedChanges())
		{
			startSaver(currentFilename, cacheMap);
		}
	}

	/**
	 * Returns the part after the last slash, trying backslash only when no forward slash exists.
	 * Example: "/a/b/track.mp3" gives "track.mp3", "C:\\x\\y.ogg" gives "y.ogg", "name" stays as
	 * it is and null gives "".
	 */
	static String extractFileName(String path)
	{
		if (path == null)
		{
			return "";
		}
		int slashIndex = path.lastIndexOf('/');
		if (slashIndex < 0)
		{
			// Check other slash formats.
			slashIndex = path.lastIndexOf('\\');
		}
		if (slashIndex >= 0)
		{
			path = path.substring(slashIndex + 1);
		}
		return path;
	}

	/**
	 * Hands a finished download to the updater so it is recorded in another cache file. The
	 * original extras, such as autoplay, are copied first and then the file, key and path are set;
	 * all three must be non-empty or nothing starts.
	 */
	private void startUpdater(String cacheFile, String key, String path, Intent originalIntent)
	{
		if (cacheFile != null && !cacheFile.isEmpty() && key != null && !key.isEmpty() && path != null && !path.isEmpty())
		{
			Context applicationContext = getApplicationContext();
			Intent updaterIntent = new Intent("com.TellaLin.AudioCacheUpdater.action.SET_DOWNLOADED", null, applicationContext, AudioCacheUpdater.class);
			if (originalIntent != null)
			{
				updaterIntent.putExtras(originalIntent.getExtras());
			}
			updaterIntent.putExtra("com.TellaLin.extra.AUDIO_CACHE_FILENAME", cacheFile);
			updaterIntent.putExtra("com.TellaLin.extra.KEY", key);
			updaterIntent.putExtra("com.TellaLin.extra.PATH", path);
			ContextCompat.startForegroundService(this, updaterIntent);
		}
	}

	/**
	 * Each call adds one to the count that onDownloadFinished takes down; progress updates reuse
	 * the same notification id, so they replace this notification.
	 */
	private void startForegroundNotification(Notification notification)
	{
		++activeDownloads;
		startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * With no registered map for the name, a fresh one is registered and a load is requested. When
	 * the loader reports LOADED, this runs again with loadExisting true, and the registered map
	 * becomes current, merging in the live map if they differ. A registered map always gets this
	 * service's callbacks because it may have been created elsewhere.
	 */
	private void setCurrentFile(String newCurrentFile, boolean loadExisting)
	{
		AudioCacheMap map = getCacheMap(newCurrentFile);
		if (map == null)
		{
			cacheMap = new AudioCacheMap(defaultCacheSize(), mapCallback);
			cacheMap.statusListener = statusBroadcaster;
			registerCacheMap(newCurrentFile, cacheMap);
			loadFile(newCurrentFile);
		}
		else
		{
			map.deleteCallback = mapCallback;
			map.statusListener = statusBroadcaster;
			// Only merge the cache back if it was switching from one cache
			// to another temporarily, otherwise use the one that was saved.
			if (loadExisting && cacheMap != null && map != cacheMap)
			{
				map.mergeFrom(cacheMap);
			}
			cacheMap = map;
		}
		// The name is set last; the load request above carries the name itself and does not read
		// this field.
		currentFilename = newCurrentFile;
	}

	/**
	 * Folds another cache file into the current one: the live map is merged into that file's
	 * registered map, which then becomes current under currentFilename. The stored file is then
	 * deleted, marked not found and dropped from the registry. It returns false for the current
	 * file, an empty name or an unregistered map.
	 */
	private boolean mergeAndDelete(String filenameToMerge)
	{
		if (filenameToMerge != null && filenameToMerge.length() > 0 && !filenameToMerge.equals(currentFilename))
		{
			AudioCacheMap map = getCacheMap(filenameToMerge);
			if (map != null)
			{
				map.deleteCallback = mapCallback;
				map.statusListener = statusBroadcaster;
				if (map != cacheMap && cacheMap != null)
				{
					map.mergeFrom(cacheMap);
				}
				cacheMap = map;
				registerCacheMap(currentFilename, cacheMap);
				// Now that it's merged, delete the file.
				File fileToDelete = getFileStreamPath(filenameToMerge);
				String path = fileToDelete.getAbsolutePath();
				if (fileToDelete.exists())
				{
					// The delete result is ignored; the file is marked not found whether or not
					// the deletion succeeds.
					new FileDeleteTask(new FileDeleteTask.DeleteResultListener()
					{
						@Override
						public final void onResult(boolean success)
						{
						}
					}).execute(path);
				}
				// Stops scheduleMergeAndDelete from asking for this file again.
				markNotFound(this, filenameToMerge);
				if (cacheMapsByKey != null)
				{
					cacheMapsByKey.remove(filenameToMerge);
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Records a "notfound_" flag per file name in private preferences; apply writes it
	 * asynchronously.
	 */
	private static void markNotFound(Context context, String filenameNotFound)
	{
		if (filenameNotFound != null && filenameNotFound.length() > 0)
		{
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putBoolean("notfound_" + filenameNotFound, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * A null map removes the entry and an empty id is ignored; the registry is created even when
	 * only removing.
	 */
	public static void registerCacheMap(String id, AudioCacheMap map)
	{
		if (id != null && id.length() > 0)
		{
			if (cacheMapsByKey == null)
			{
				cacheMapsByKey = new ConcurrentHashMap<>();
			}
			if (map != null)
			{
				cacheMapsByKey.put(id, map);
			}
			else
			{
				cacheMapsByKey.remove(id);
			}
		}
	}

	/**
	 * Returns null for a null or empty id and before anything has been registered.
	 */
	public static AudioCacheMap getCacheMap(String id)
	{
		if (id != null && id.length() > 0 && cacheMapsByKey != null)
		{
			return cacheMapsByKey.get(id);
		}
		return null;
	}

	///////////////////////////////////////////////////////////////////
	//   Receivers.

	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		/**
		 * Downloader replies are used only when they belong to the current cache file or when the
		 * live map already holds the key. The DOWNLOADING branch has no return and falls through
		 * to checks that cannot match the same action.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			String sourceFile = intent.getStringExtra("com.TellaLin.extra.AUDIO_CACHE_FILENAME");
			// Determine if the source file is the current cache.
			boolean isCurrent = (sourceFile != null && sourceFile.equals(currentFilename));
			if ("com.TellaLin.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				String fromUri = intent.getStringExtra("com.TellaLin.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && (isCurrent || cacheMap.containsKey(fromUri)))
				{
					String toPath = intent.getStringExtra("com.TellaLin.extra.TO_PATH");
					cacheMap.setStatus(fromUri, CacheItem.CacheItemStatus.DOWNLOADING);
					addPendingUrl(fromUri);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.TellaLin.AudioCache.broadcast.DOWNLOADING");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.TellaLin.extra.FROM_URI", fromUri);
					broadcastIntent.putExtra("com.TellaLin.extra.TO_PATH", toPath);
					localBroadcastManager.sendBroadcast(broadcastIntent);
				}
			}
			// Marks the item available and downloaded, fires autoplay and counts the download down
			// once. If the reply came from another cache file, the updater also records it there.
			if ("com.TellaLin.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.TellaLin.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					if (isCurrent || cacheMap.containsKey(fromUri))
					{
						String toPath = intent.getStringExtra("com.TellaLin.extra.TO_PATH");
						cacheMap.setAvailable(fromUri, true);
						cacheMap.setStatus(fromUri, CacheItem.CacheItemStatus.DOWNLOADED);
						if (intent.getBooleanExtra("com.TellaLin.extra.AUTOPLAY", false))
						{
							// Autoplay failures from a cancelled PendingIntent are ignored so the
							// download is still reported.
							PendingIntent onAudioAvailable = intent.getParcelableExtra("com.TellaLin.extra.AUTOPLAY_INTENT");
							if (onAudioAvailable != null)
							{
								// Automatically play this track.
								try
								{
									onAudioAvailable.send();
								}
								catch (PendingIntent.CanceledException ch)
								{
									// Ignore.
								}
							}
						}
						// Decided before the key is removed from the pending set, because after
						// removal isPendingUrl would always be false.
						boolean finished = (isCurrent || isPendingUrl(fromUri));
						removePendingUrl(fromUri);
						broadcastDownloaded(fromUri, toPath);
						if (finished)
						{
							onDownloadFinished();
						}
					}
					// Runs even when the live map also held the key, so the other file's stored
					// map is updated as well.
					if (!isCurrent)
					{
						String toPath = intent.getStringExtra("com.TellaLin.extra.TO_PATH");
						startUpdater(sourceFile, fromUri, toPath, intent);
					}
				}
				return;
			}
			if ("com.TellaLin.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String fromUri = intent.getStringExtra("com.TellaLin.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && (isCurrent || cacheMap.containsKey(fromUri)))
				{
					long currentBytes = intent.getLongExtra("com.TellaLin.extra.PROGRESS_BYTES", 0L);
					long totalBytes = intent.getLongExtra("com.TellaLin.extra.TOTAL_BYTES", 0L);
					String filePath = intent.getStringExtra("com.TellaLin.extra.TO_PATH");
					String fileTitle = "";
					if (filePath != null)
					{
						fileTitle = extractFileName(filePath);
					}
					// The total bytes become the bar maximum and the received bytes its position;
					// the file name shown comes from the destination path.
					Notification notification = getNotificationBuilder().setContentText(fileTitle).setProgress((int) totalBytes, (int) currentBytes, false).build();
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
				return;
			}
			if ("com.TellaLin.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.TellaLin.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && (isCurrent || cacheMap.containsKey(fromUri)))
				{
					cacheMap.setStatus(fromUri, CacheItem.CacheItemStatus.CANCELLED);
					// Only downloads this service counts may take the foreground count down;
					// others just get the CANCELLED status.
					if (isCurrent || isPendingUrl(fromUri))
					{
						removePendingUrl(fromUri);
						onDownloadFinished();
					}
				}
				return;
			}
			if ("com.TellaLin.FileDownloader.broadcast.ERROR".equals(action))
			{
				String fromUri = intent.getStringExtra("com.TellaLin.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && (isCurrent || cacheMap.containsKey(fromUri)))
				{
					cacheMap.setStatus(fromUri, CacheItem.CacheItemStatus.ERROR);
					String customErrorMessage = intent.getStringExtra("com.TellaLin.extra.ERROR_MESSAGE");
					// A non-empty message from the downloader is passed on with the key; otherwise
					// the generic error without a message is sent.
					if (customErrorMessage != null && customErrorMessage.length() > 0)
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.TellaLin.AudioCache.broadcast.ERROR");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra("com.TellaLin.extra.ERROR_MESSAGE", customErrorMessage);
						broadcastIntent.putExtra("com.TellaLin.extra.FILE", fromUri);
						localBroadcastManager.sendBroadcast(broadcastIntent);
					}
					else
					{
						broadcastError();
					}
					if (isCurrent || isPendingUrl(fromUri))
					{
						removePendingUrl(fromUri);
						onDownloadFinished();
					}
				}
				return;
			}
		}
	}

	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		/**
		 * Replies from the saver count only for the file being saved. Saved, cancelled and error
		 * replies all clear savingFilename and start any queued load, so that load runs after the
		 * save ends either way. Only SAVED updates the save time, so a failed save leaves the
		 * changes marked unsaved.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.TellaLin.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				String sourceFile = intent.getStringExtra("com.TellaLin.extra.FILENAME");
				if (sourceFile != null && sourceFile.equals(savingFilename))
				{
					updateSaveTime();
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.TellaLin.AudioCache.broadcast.SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.TellaLin.extra.FILENAME", sourceFile);
					localBroadcastManager.sendBroadcast(broadcastIntent);
					// Cleared so that a later save of the same file is not taken for a duplicate
					// by startSaver.
					savingFilename = "";
					if (queuedFilename != null && queuedFilename.length() > 0)
					{
						loadFile(queuedFilename);
						queuedFilename = "";
					}
				}
				return;
			}
			if ("com.TellaLin.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				String sourceFile = intent.getStringExtra("com.TellaLin.extra.FILENAME");
				if (sourceFile != null && sourceFile.equals(savingFilename))
				{
					broadcastCancelled(sourceFile);
					savingFilename = "";
					if (queuedFilename != null && queuedFilename.length() > 0)
					{
						loadFile(queuedFilename);
						queuedFilename = "";
					}
				}
				return;
			}
			if ("com.TellaLin.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				String sourceFile = intent.getStringExtra("com.TellaLin.extra.FILENAME");
				if (sourceFile != null && sourceFile.equals(savingFilename))
				{
					broadcastError();
					savingFilename = "";
					if (queuedFilename != null && queuedFilename.length() > 0)
					{
						loadFile(queuedFilename);
						queuedFilename = "";
					}
				}
				return;
			}
		}
	}

	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		/**
		 * A LOADED reply for a merge goes to mergeAndDelete; otherwise it is used only if it is
		 * still the current file. Merge loads are started without setting loadingFilename, so the
		 * merge branch leaves it untouched.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.TellaLin.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				String sourceFile = intent.getStringExtra("com.TellaLin.extra.FILENAME");
				if (sourceFile != null && sourceFile.length() > 0)
				{
					if (intent.getBooleanExtra("com.TellaLin.extra.MERGE_AND_DELETE", false))
					{
						if (mergeAndDelete(sourceFile))
						{
							updateChangeTime();
							broadcastLoaded(sourceFile);
						}
					}
					else if (sourceFile.equals(currentFilename))
					{
						// Passing true merges the live map into the loaded one, keeping changes
						// made while the load ran.
						setCurrentFile(sourceFile, true);
						if (sourceFile.equals(queuedFilename))
						{
							queuedFilename = "";
						}
						// Stamped as changed so the merged result is written on the next save.
						updateChangeTime();
						broadcastLoaded(sourceFile);
						loadingFilename = "";
					}
				}
				return;
			}
			if ("com.TellaLin.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				String sourceFile = intent.getStringExtra("com.TellaLin.extra.FILENAME");
				if (sourceFile != null && sourceFile.equals(loadingFilename))
				{
					broadcastCancelled(sourceFile);
					loadingFilename = "";
				}
				return;
			}
			if ("com.TellaLin.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
			{
				String sourceFile = intent.getStringExtra("com.TellaLin.extra.FILENAME");
				// For a merge, a missing file is remembered so scheduleMergeAndDelete skips it
				// next time; no error is broadcast.
				if (intent.getBooleanExtra("com.TellaLin.extra.MERGE_AND_DELETE", false))
				{
					// Remember that there is nothing to merge from this file.
					markNotFound(AudioCacheService.this, sourceFile);
				}
				else if (sourceFile != null && sourceFile.equals(loadingFilename))
				{
					broadcastError();
					loadingFilename = "";
				}
				return;
			}
			if ("com.TellaLin.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				String sourceFile = intent.getStringExtra("com.TellaLin.extra.FILENAME");
				// Errors from merge loads are dropped silently; only the tracked load reports an
				// error.
				if (!intent.getBooleanExtra("com.TellaLin.extra.MERGE_AND_DELETE", false))
				{
					if (sourceFile != null && sourceFile.equals(loadingFilename))
					{
						broadcastError();
						loadingFilename = "";
					}
				}
				return;
			}
		}
	}

	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		/**
		 * The updater reports downloads saved into another cache file. The copied autoplay extras
		 * are acted on here, and the foreground count goes down only for keys still pending;
		 * DOWNLOADED is broadcast in both cases.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.TellaLin.AudioCacheUpdater.broadcast.SAVED".equals(action))
			{
				String key = intent.getStringExtra("com.TellaLin.extra.KEY");
				if (key != null && key.length() > 0)
				{
					String path = intent.getStringExtra("com.TellaLin.extra.PATH");
					if (intent.getBooleanExtra("com.TellaLin.extra.AUTOPLAY", false))
					{
						PendingIntent onAudioAvailable = intent.getParcelableExtra("com.TellaLin.extra.AUTOPLAY_INTENT");
						if (onAudioAvailable != null)
						{
							// Automatically play this track.
							try
							{
								onAudioAvailable.send();
							}
							catch (PendingIntent.CanceledException ch)
							{
								// Ignore.
							}
						}
					}
					if (isPendingUrl(key))
					{
						removePendingUrl(key);
						broadcastDownloaded(key, path);
						onDownloadFinished();
					}
					else
					{
						broadcastDownloaded(key, path);
					}
				}
				return;
			}
			if ("com.TellaLin.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
			{
				String key = intent.getStringExtra("com.TellaLin.extra.KEY");
				// Cancels and errors only matter to the foreground count for keys still pending.
				if (key != null && key.length() > 0 && isPendingUrl(key))
				{
					removePendingUrl(key);
					onDownloadFinished();
				}
				return;
			}
			if ("com.TellaLin.AudioCacheUpdater.broadcast.ERROR".equals(action))
			{
				String key = intent.getStringExtra("com.TellaLin.extra.KEY");
				if (key != null && key.length() > 0 && isPendingUrl(key))
				{
					removePendingUrl(key);
					onDownloadFinished();
				}
				return;
			}
		}
	}

	///////////////////////////////////////////////////////////////////
	//   AudioCacheManager implementation.

	static int defaultCacheSize()
	{
		// Value passed as the size to every new map created by this service.
		return 1024;
	}

	/**
	 * An empty name does nothing and a null name throws from length(). The same name is a no-op;
	 * with no current name the live map is merged into the target. Otherwise the old map is
	 * registered and saved before switching without a merge.
	 */
	public final void switchCacheFile(String newFilename)
	{
		if (newFilename.length() > 0)
		{
			if (cacheMap != null)
			{
				if (newFilename.equals(currentFilename))
				{
					return;
				}
				// When there is no current file yet, this is the initial restore.
				if (currentFilename == null || currentFilename.length() <= 0)
				{
					// Initial restore: entries gathered before any file was chosen are merged into
					// the registered map instead of being lost.
					setCurrentFile(newFilename, true);
					return;
				}
				// Save the current state before switching.
				registerCacheMap(currentFilename, cacheMap);
				saveCache(currentFilename);
			}
			// Also reached with no live map, in which case nothing is saved first.
			setCurrentFile(newFilename, false);
		}
	}

	/**
	 * These item accessors act on the live map and do nothing when there is none.
	 */
	public final void setItemAvailable(String key, boolean isAvailable)
	{
		if (cacheMap != null)
		{
			cacheMap.setAvailable(key, isAvailable);
		}
	}

	public final void setItemStatus(String key, CacheItem.CacheItemStatus status)
	{
		if (cacheMap != null)
		{
			cacheMap.setStatus(key, status);
		}
	}

	public final void setItemProgress(String key, int percentDownloaded)
	{
		if (cacheMap != null)
		{
			cacheMap.setProgress(key, percentDownloaded);
		}
	}

	public final void setItemProgressAndStatus(String key, int percentDownloaded, CacheItem.CacheItemStatus status)
	{
		if (cacheMap != null)
		{
			cacheMap.setProgressAndStatus(key, percentDownloaded, status);
		}
	}

	/**
	 * Without a live map the getters return an empty string, false or CacheItem.empty() instead of
	 * null.
	 */
	public final String getItemPath(String key)
	{
		if (cacheMap != null)
		{
			return cacheMap.getPath(key);
		}
		return "";
	}

	public final String getItemFileName(String key)
	{
		if (cacheMap != null)
		{
			return cacheMap.getFileName(key);
		}
		return "";
	}

	public final boolean isItemDownloaded(String key)
	{
		if (cacheMap != null)
		{
			return cacheMap.isDownloaded(key);
		}
		return false;
	}

	public final boolean containsItem(String key)
	{
		if (cacheMap != null)
		{
			return cacheMap.containsKey(key);
		}
		return false;
	}

	public final CacheItem getCacheItem(String key)
	{
		if (cacheMap != null)
		{
			return cacheMap.getItem(key);
		}
		return CacheItem.empty();
	}

	/**
	 * Downloads a file for the key iff it is not already downloaded.
	 * @param key An Uniform Resource Indentifier (URI) for the file to download.
	 * @return False if not downloading.
	 */
	public final boolean downloadFile(String key)
	{
		// Never overwrites or autoplays; it also returns true when the key is already pending or
		// already cached.
		return queueDownload(key, false, false, null);
	}

	/**
	 * Downloads a file. If autoplay is enabled, the play command will execute
	 * once the file is successfully downloaded.
	 * @param key An Uniform Resource Indentifier (URI) for the file to download.
	 * @param forceOverwrite Whether to force the overwrite of the file.
	 * @param autoplay Automatically plays the track once it has been downloaded.
	 * @param forward The intent sent to play the track once it is available.
	 * @return False if the download could not be queued.
	 */
	public final boolean queueDownload(String key, boolean forceOverwrite, boolean autoplay, PendingIntent forward)
	{
		if (isPendingUrl(key))
		{
			// Immediately indicate if it's already in the list.
			return true;
		}
		// A null or empty key, or no live map, returns false.
		if (cacheMap != null && key != null && key.length() > 0)
		{
			// A cached item is reused only if its file still exists; a missing file falls through
			// to a new download.
			if (!forceOverwrite && cacheMap.isDownloaded(key))
			{
				String path = cacheMap.getPath(key);
				File localFile = new File(path);
				if (localFile.exists())
				{
					cacheMap.setStatus(key, CacheItem.CacheItemStatus.READY);
					broadcastAlreadyInCache(key, path);
					return true;
				}
			}
			// With no network nothing changes and false is returned.
			if (NetworkChecker.isAvailable())
			{
				Notification notification = getNotificationBuilder().setContentText("").build();
				// Entering the foreground adds one to the count, which a later DOWNLOADED,
				// CANCELLED or ERROR reply takes down.
				startForegroundNotification(notification);
				cacheMap.setStatus(key, CacheItem.CacheItemStatus.QUEUED);
				// Before starting to download, make sure the path exists.
				new File(cacheMap.getCachePath()).mkdirs();
				String fileName = cacheMap.createFileName(key);
				// Commit the file location (once it's downloaded).
				cacheMap.setFileName(key, fileName);
				// Start downloader.
				Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra("com.TellaLin.extra.FROM_URI", key);
				intent.putExtra("com.TellaLin.extra.TO_PATH", cacheMap.getPath(key));
				intent.putExtra("com.TellaLin.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra("com.TellaLin.extra.AUTOPLAY", autoplay);
				// Tags the request with the current cache file so the receiver can tell whether
				// the reply still belongs to the live map.
				intent.putExtra("com.TellaLin.extra.AUDIO_CACHE_FILENAME", currentFilename);
				intent.putExtra("com.TellaLin.extra.TIMESTAMP", System.currentTimeMillis());
				if (forward != null)
				{
					intent.putExtra("com.TellaLin.extra.AUTOPLAY_INTENT", forward);
				}
				intent.putExtra("com.TellaLin.extra.OVERWRITE", forceOverwrite);
				// Responses of these types are passed to the downloader as not acceptable.
				ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
				unacceptableMimeTypes.add("text/html");
				intent.putStringArrayListExtra("com.TellaLin.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
				startService(intent);
				// Added after the service is started so the next request for the same key returns
				// true at once.
				addPendingUrl(key);
				return true;
			}
		}
		return false;
	}

	/**
	 * Only queued or downloading items are sent a cancel; the status change arrives later through
	 * the downloader's CANCELLED reply.
	 */
	public final void cancelDownload(String key)
	{
		if (cacheMap != null && key != null && key.length() > 0)
		{
			CacheItem.CacheItemStatus status = cacheMap.getStatus(key);
			if (status == CacheItem.CacheItemStatus.QUEUED || status == CacheItem.CacheItemStatus.DOWNLOADING)
			{
				Context context = getApplicationContext();
				Intent intent = new Intent("com.TellaLin.FileDownloader.action.CANCEL", null, context, FileDownloader.class);
				intent.putExtra("com.TellaLin.extra.FROM_URI", key);
				intent.putExtra("com.TellaLin.extra.TIMESTAMP", System.currentTimeMillis());
				intent.putExtra("com.TellaLin.extra.AUDIO_CACHE_FILENAME", currentFilename);
				startService(intent);
			}
		}
	}

	/**
	 * Returns true whenever the item is marked downloaded, even with an empty path. The file is
	 * removed by a background task, and the item is marked unavailable and READY only after a
	 * successful delete.
	 */
	public final boolean deleteCachedFile(final String key)
	{
		if (cacheMap != null && key != null && key.length() > 0)
		{
			if (cacheMap.isDownloaded(key))
			{
				final String path = cacheMap.getPath(key);
				if (path != null && path.length() > 0)
				{
					File file = new File(path);
					if (file.exists())
					{
						new FileDeleteTask(new FileDeleteTask.DeleteResultListener()
						{
							@Override
							public final void onResult(boolean success)
							{
								if (success)
								{
									cacheMap.setAvailable(key, false);
									cacheMap.setStatus(key, CacheItem.CacheItemStatus.READY);
									broadcastDeleted(key, path);
								}
								else
								{
									broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
								}
							}
						}).execute(path);
					}
					else
					{
						// Already deleted.
						cacheMap.setAvailable(key, false);
						cacheMap.setStatus(key, CacheItem.CacheItemStatus.READY);
					}
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Empty string when there is no live map.
	 */
	public final String getCachePath()
	{
		if (cacheMap != null)
		{
			return cacheMap.getCachePath();
		}
		return "";
	}

	/**
	 * Always writes the live map, so a different id stores the current contents under that name.
	 */
	private void saveCache(String id)
	{
		startSaver(id, cacheMap);
	}

	/**
	 * A null id throws from length(). Files flagged not found, and the current file, are skipped;
	 * the loader is started with the merge flag and its reply is handled by the loader receiver.
	 */
	public final void scheduleMergeAndDelete(String id)
	{
		if (id.length() > 0)
		{
			boolean markedNotFound = false;
			SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (prefs != null)
			{
				markedNotFound = prefs.getBoolean("notfound_" + id, false);
			}
			if (!markedNotFound)
			{
				if (!id.equals(currentFilename))
				{
					Intent service = new Intent(this, AudioCacheLoader.class);
					service.putExtra("com.TellaLin.extra.FILENAME", id);
					service.putExtra("com.TellaLin.extra.MERGE_AND_DELETE", true);
					startService(service);
				}
			}
		}
	}

	///////////////////////////////////////////////////////////////////
	//   Android Service lifecycle methods.

	@Override
	public IBinder onBind(Intent intent)
	{
		// Pass the service to be used by the bound connection.
		return new ServiceBinder<>(this);
	}

	/**
	 * Returning true makes later binds call onRebind.
	 */
	@Override
	public boolean onUnbind(Intent intent)
	{
		return true;
	}

	/**
	 * The broadcast manager is set first because receiver registration and every broadcast use it.
	 * The network checker context and the static cache path are set before any download or map
	 * path is needed.
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		NetworkChecker.context = getApplicationContext();
		AudioCacheMap.cachePath = new File(getCacheDir(), "audio").getAbsolutePath();

		// In Android 8.0 use NotificationChannels.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			// Notification channels are now mandatory.
			int importance = NotificationManager.IMPORTANCE_LOW;
			final String notificationChannelTitle = getString(R.string.audio_manager_notification_channel);

			// The channel id matches the one used by the notification builder; low importance and
			// no lights, vibration or badge keep download progress quiet.
			NotificationChannel mChannel = new NotificationChannel("audio_cache", notificationChannelTitle, importance);
			// Configure the notification channel.
			mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			mChannel.setShowBadge(false);
			mChannel.enableLights(false);
			mChannel.enableVibration(false);
			notificationManager.createNotificationChannel(mChannel);
		}

		// Keep the instance if it was already restored.
		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
		{
			cacheMap = new AudioCacheMap(defaultCacheSize(), mapCallback);
		}
		// The live map reports status changes to the broadcaster from here on.
		cacheMap.statusListener = statusBroadcaster;

		// Each receiver is registered only once; the saver and loader registrations also reset the
		// in-progress names to empty.
		if (downloaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.TellaLin.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.TellaLin.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.TellaLin.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.TellaLin.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.TellaLin.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			localBroadcastManager.registerReceiver(downloaderReceiver, filter);
		}
		if (saverReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.TellaLin.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.TellaLin.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.TellaLin.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			localBroadcastManager.registerReceiver(saverReceiver, filter);
			savingFilename = "";
		}
		if (loaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.TellaLin.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.TellaLin.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.TellaLin.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.TellaLin.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			localBroadcastManager.registerReceiver(loaderReceiver, filter);
			loadingFilename = "";
		}
		if (updaterReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.TellaLin.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.TellaLin.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.TellaLin.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			localBroadcastManager.registerReceiver(updaterReceiver, filter);
		}
	}

	/**
	 * An intent without an action throws at equals. START is accepted with no extra work, and
	 * SET_ITEM does nothing. START_NOT_STICKY keeps the system from restarting the service later
	 * with a null intent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String action = intent.getAction();
		if (!action.equals("com.TellaLin.AudioCache.action.START"))
		{
			if (action.equals("com.TellaLin.AudioCache.action.SAVE_CACHE"))
			{
				String idToSave = intent.getStringExtra("com.TellaLin.extra.FILENAME");
				if (idToSave == null || idToSave.length() == 0)
				{
					// If null, save as the current file.
					if (currentFilename != null && currentFilename.length() > 0)
					{
						idToSave = currentFilename;
					}
				}
				// With ONLY_IF_CHANGED the save runs only when a change is newer than the last
				// save.
				if (!intent.getBooleanExtra("com.TellaLin.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges())
				{
					// If no name was given and there is no current file, the empty name is ignored
					// by startSaver.
					saveCache(idToSave);
				}
			}
			else if (action.equals("com.TellaLin.AudioCache.action.LOAD_CACHE"))
			{
				String idToLoad = intent.getStringExtra("com.TellaLin.extra.FILENAME");
				if (idToLoad == null || idToLoad.length() == 0)
				{
					// If null, load the current file.
					if (currentFilename != null && currentFilename.length() > 0)
					{
						idToLoad = currentFilename;
					}
				}
				// An empty name with no current file is ignored by loadFile.
				loadFile(idToLoad);
			}
			else if (action.equals("com.TellaLin.AudioCache.action.SET_ITEM"))
			{
			}
			else if (action.equals("com.TellaLin.AudioCache.action.DOWNLOAD"))
			{
				String fromUri = intent.getStringExtra("com.TellaLin.extra.FROM_URI");
				boolean overwrite = intent.getBooleanExtra("com.TellaLin.extra.OVERWRITE", false);
				boolean autoplay = intent.getBooleanExtra("com.TellaLin.extra.AUTOPLAY", false);
				PendingIntent onAudioAvailable = intent.getParcelableExtra("com.TellaLin.extra.AUTOPLAY_INTENT");
				// Uses the same path as queueDownload called directly, including its false result
				// when offline.
				queueDownload(fromUri, overwrite, autoplay, onAudioAvailable);
			}
			else if (action.equals("com.TellaLin.AudioCache.action.DELETE"))
			{
				String fromUri = intent.getStringExtra("com.TellaLin.extra.FROM_URI");
				deleteCachedFile(fromUri);
			}
		}
		return Service.START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
	}

	/**
	 * Receivers are removed first so no late replies reach a dying service; then the map is saved
	 * if changed. Its callbacks are cleared because a copy registered in the static registry can
	 * outlive this instance. The save reply arrives after the saver receiver is gone, so it is not
	 * handled here.
	 */
	@Override
	public void onDestroy()
	{
		if (downloaderReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFilename = "";
		}
		if (loaderReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}
		if (updaterReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		// Save the cache map if it has changes.
		saveCurrentIfChanged();

		if (cacheMap != null)
		{
			cacheMap.statusListener = null;
			cacheMap.deleteCallback = null;
		}
		// Free all references.
		cacheMap = null;
		super.onDestroy();
	}

	/**
	 * Only defers to the base class; the map is not trimmed here.
	 */
	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}
}
