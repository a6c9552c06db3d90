/*
 * Declares the operations the activity calls on the bound cache service: switching the cache file
 * behind the entries, editing an entry's availability, status and progress, reading its paths, and
 * starting, cancelling or deleting downloads.
 */
package com.TellaLin;

import android.app.PendingIntent;

/**
 * What a client of the audio cache can ask of it; AudioCacheService implements it.
 */
public interface AudioCacheManager
{
	/**
	 * Told of every change of an item's status.
	 */
	interface StatusListener
	{
		/**
		 * AudioCacheMap calls this after storing the status and outside its lock, so an
		 * implementation may call back into the map.
		 */
		void onStatusChanged(String key, CacheItem.CacheItemStatus status);
	}

	void switchCacheFile(String newFilename);

	void setItemAvailable(String key, boolean isAvailable);

	void setItemStatus(String key, CacheItem.CacheItemStatus status);

	void setItemProgress(String key, int percentDownloaded);

	void setItemProgressAndStatus(String key, int percentDownloaded, CacheItem.CacheItemStatus status);

	String getItemPath(String key);

	String getItemFileName(String key);

	boolean isItemDownloaded(String key);

	boolean containsItem(String key);

	CacheItem getCacheItem(String key);

	boolean downloadFile(String key);

	boolean queueDownload(String key, boolean forceOverwrite, boolean autoplay, PendingIntent forward);

	void cancelDownload(String key);

	boolean deleteCachedFile(String key);

	String getCachePath();

	void scheduleMergeAndDelete(String id);
}
