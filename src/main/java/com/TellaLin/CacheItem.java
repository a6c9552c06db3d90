/*
 * Starts as an empty entry with no file, not available, status READY and progress 0. AudioCacheMap
 * creates such entries for new keys and returns them for unknown ones.
 */
package com.TellaLin;

/**
 * One entry of the audio cache: the file a key is kept in, whether that file is there, and how far
 * its download has come.
 */
public class CacheItem
{
	public enum CacheItemStatus
	{
		READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
	}

	public String fileName = "";
	public boolean available = false;
	public CacheItemStatus status = CacheItemStatus.READY;
	public int progress = 0;

	public static CacheItem empty()
	{
		return new CacheItem();
	}
}
