/*
 * Handles only SET_DOWNLOADED. It takes the map registered for AUDIO_CACHE_FILENAME, or else reads
 * that file, or else starts an empty map when the file does not exist, and then marks KEY as
 * downloaded under the file name taken from PATH. Unless it was cancelled meanwhile, it writes the
 * map back with AudioCacheSaver.write. The broadcast copies every extra of the request, so
 * receivers get the key and path back.
 */
package com.TellaLin;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Marks a key downloaded at a path in another cache file (and in the map registered under that
 * file's name), as a foreground service, and broadcasts SAVED, CANCELLED or ERROR with the
 * request's extras.
 */
public class AudioCacheUpdater extends IntentService
{
	private volatile boolean cancelled = false;

	public AudioCacheUpdater()
	{
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		AudioCacheSaver.showFileNotification(this);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// Any other action ends with no broadcast at all.
		if (!"com.TellaLin.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
		{
			return;
		}
		String cacheFile = intent.getStringExtra("com.TellaLin.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.TellaLin.extra.KEY");
		String path = intent.getStringExtra("com.TellaLin.extra.PATH");
		String result = "ERROR";
		try
		{
			AudioCacheMap map = AudioCacheService.getCacheMap(cacheFile);
			if (map == null)
			{
				try
				{
					map = AudioCacheLoader.read(this, cacheFile);
				}
				catch (FileNotFoundException e)
				{
					// A missing file counts as an empty cache. Other read errors reach the outer
					// catch and end as ERROR.
					map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
				}
			}
			// extractFileName's result is stored as the entry's file name, and getPath later
			// prefixes it with the shared cache folder.
			map.setFileName(key, AudioCacheService.extractFileName(path));
			map.setAvailable(key, true);
			// setStatus also calls the map's status listener, if one is set.
			map.setStatus(key, CacheItem.CacheItemStatus.DOWNLOADED);
			if (cancelled)
			{
				result = "CANCELLED";
			}
			else
			{
				AudioCacheSaver.write(this, cacheFile, map);
				result = "SAVED";
			}
		}
		catch (IOException | JSONException | IllegalArgumentException e)
		{
			e.printStackTrace();
		}
		Intent broadcastIntent = new Intent("com.TellaLin.AudioCacheUpdater.broadcast." + result);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
	}

	@Override
	public void onDestroy()
	{
		cancelled = true;
		super.onDestroy();
	}
}
