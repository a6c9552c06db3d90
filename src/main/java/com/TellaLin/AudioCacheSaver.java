/*
 * onCreate moves the service to the foreground with a sync notification before any work starts.
 * onHandleIntent then looks up the map that AudioCacheService has registered under the file name
 * and writes its JSON through write, a method AudioCacheUpdater also uses. A missing map or a
 * failed write leaves the result at ERROR, and a cancel flag set by onDestroy gives CANCELLED
 * before anything is written. The broadcast carries the file name back.
 */
package com.TellaLin;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the map registered under a cache file's name into that file, as a foreground service,
 * and broadcasts SAVED, CANCELLED or ERROR.
 */
public class AudioCacheSaver extends IntentService
{
	/**
	 * Volatile because onDestroy writes it on the main thread and the worker thread reads it.
	 */
	private volatile boolean cancelled = false;

	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}

	static void write(Context context, String filename, AudioCacheMap map) throws IOException, JSONException
	{
		// MODE_PRIVATE truncates the file rather than appending to it, so each write leaves one
		// whole JSON array.
		try (FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE))
		{
			out.write(map.toJson().getBytes("UTF-8"));
		}
	}

	/**
	 * The notification that AudioCacheSaver and AudioCacheUpdater show while they write a file.
	 */
	static void showFileNotification(Service service)
	{
		Notification notification = new NotificationCompat.Builder(service, "audio_cache")
										.setSmallIcon(android.R.drawable.stat_notify_sync)
										.setCategory(Notification.CATEGORY_SERVICE)
										.build();
		// Both services use the same notification id, so they share one notification slot.
		service.startForeground(R.id.audio_cache_file_notification, notification);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		showFileNotification(this);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String filename = intent.getStringExtra("com.TellaLin.extra.FILENAME");
		AudioCacheMap map = AudioCacheService.getCacheMap(filename);
		// ERROR is the default, so a missing map and a caught exception end the same way.
		String result = "ERROR";
		if (cancelled)
		{
			result = "CANCELLED";
		}
		else if (map != null)
		{
			try
			{
				write(this, filename, map);
				result = "SAVED";
			}
			catch (IOException | JSONException | IllegalArgumentException e)
			{
				e.printStackTrace();
			}
		}
		Intent broadcastIntent = new Intent("com.TellaLin.AudioCacheSaver.broadcast." + result);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.TellaLin.extra.FILENAME", filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
	}

	@Override
	public void onDestroy()
	{
		cancelled = true;
		super.onDestroy();
	}
}
