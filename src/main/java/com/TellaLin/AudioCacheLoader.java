/*
 * Runs on an IntentService worker thread: onHandleIntent reads the named cache file through read,
 * which parses its JSON into a new map of the default capacity, then registers that map with
 * AudioCacheService unless onDestroy has set the cancelled flag meanwhile. The outcome picks the
 * broadcast action's suffix. The filename and MERGE_AND_DELETE extras are passed back so a
 * receiver can tell which request ended. AudioCacheUpdater also calls read when no map is
 * registered for a file.
 */
package com.TellaLin;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file from the app's files folder, registers its map with AudioCacheService and
 * broadcasts LOADED, or FILE_NOT_FOUND, CANCELLED or ERROR.
 */
public class AudioCacheLoader extends IntentService
{
	/**
	 * Volatile because onDestroy sets it on the main thread while onHandleIntent reads it on the
	 * worker thread.
	 */
	private volatile boolean cancelled = false;

	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}

	static AudioCacheMap read(Context context, String filename) throws IOException, JSONException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (FileInputStream in = context.openFileInput(filename))
		{
			byte[] buffer = new byte[8192];
			// Copies chunks until read returns -1 at the end of the file.
			for (int n; (n = in.read(buffer)) > 0; )
			{
				bytes.write(buffer, 0, n);
			}
		}
		// With no delete callback, entries evicted during loading still get their files deleted,
		// but nobody is told.
		AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
		map.putAllFromJson(bytes.toString("UTF-8"));
		return map;
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String filename = intent.getStringExtra("com.TellaLin.extra.FILENAME");
		String result;
		try
		{
			AudioCacheMap map = read(this, filename);
			// The file is read in full even after a cancel; the map is only not registered.
			if (cancelled)
			{
				result = "CANCELLED";
			}
			else
			{
				AudioCacheService.registerCacheMap(filename, map);
				result = "LOADED";
			}
		}
		catch (FileNotFoundException e)
		{
			result = "FILE_NOT_FOUND";
		}
		catch (IOException | JSONException | IllegalArgumentException e)
		{
			// IllegalArgumentException comes from CacheItemStatus.valueOf when a stored status
			// name is unknown.
			result = "ERROR";
		}
		Intent broadcastIntent = new Intent("com.TellaLin.AudioCacheLoader.broadcast." + result);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.TellaLin.extra.FILENAME", filename);
		broadcastIntent.putExtra("com.TellaLin.extra.MERGE_AND_DELETE", intent.getBooleanExtra("com.TellaLin.extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
	}

	@Override
	public void onDestroy()
	{
		cancelled = true;
		super.onDestroy();
	}
}
