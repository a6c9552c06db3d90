/*
 * Keeps cache entries in an access-ordered LinkedHashMap, so every get or put moves a key to the
 * end and the first entry is the least recently used. When an insertion pushes the size past the
 * capacity, the eldest entry is removed and its file is deleted by a background FileDeleteTask,
 * whose result goes to deleteCallback. Setters create missing entries on demand, while getters
 * return a blank CacheItem instead. toJson and putAllFromJson turn the entries into and from the
 * JSON array that the cache files hold.
 */
package com.TellaLin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache's entries by key (a track's URI), least recently used first. Past its capacity it
 * drops the oldest entry and deletes that entry's file. The files live under getCachePath().
 */
public class AudioCacheMap
{
	public interface DeleteCallback
	{
		void onDeleteResult(String key, String path, boolean success);
	}

	/**
	 * With capacity 0, removeEldestEntry drops each entry right after it is put, so EMPTY stays
	 * empty.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	/**
	 * The folder of every map's files; AudioCacheService sets it when it is created.
	 */
	static String cachePath = "";

	public AudioCacheManager.StatusListener statusListener = null;
	public DeleteCallback deleteCallback = null;

	private final LinkedHashMap<String, CacheItem> items;

	public AudioCacheMap(final int capacity, DeleteCallback deleteCallback)
	{
		this.deleteCallback = deleteCallback;
		// The third argument, true, orders iteration by access instead of by insertion; 16 and
		// 0.75 are the usual initial capacity and load factor.
		items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true)
		{
			@Override
			protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest)
			{
				// Called by put after each insertion. For example, with capacity 2, putting a
				// third key removes the key that was touched longest ago.
				if (size() > capacity)
				{
					deleteFile(eldest.getKey(), eldest.getValue());
					return true;
				}
				return false;
			}
		};
	}

	private void deleteFile(final String key, CacheItem item)
	{
		final String path = getCachePath() + File.separator + item.fileName;
		// An entry with no file name, or whose file is already gone, is dropped without a delete
		// or a callback.
		if (item.fileName.length() > 0 && new File(path).exists())
		{
			new FileDeleteTask(new FileDeleteTask.DeleteResultListener()
			{
				@Override
				public final void onResult(boolean success)
				{
					if (deleteCallback != null)
					{
						deleteCallback.onDeleteResult(key, path, success);
					}
				}
			}).execute(path);
		}
	}

	private CacheItem itemFor(String key)
	{
		// get also counts as an access, so it moves the key to the end.
		CacheItem item = items.get(key);
		if (item == null)
		{
			item = new CacheItem();
			// This put can evict the eldest entry when the map is full.
			items.put(key, item);
		}
		return item;
	}

	public final synchronized void setAvailable(String key, boolean isAvailable)
	{
		itemFor(key).available = isAvailable;
	}

	public final void setStatus(String key, CacheItem.CacheItemStatus status)
	{
		synchronized (this)
		{
			itemFor(key).status = status;
		}
		// The listener runs outside the lock, so it can call back into this map without blocking
		// on it.
		if (statusListener != null)
		{
			statusListener.onStatusChanged(key, status);
		}
	}

	public final synchronized void setProgress(String key, int percentDownloaded)
	{
		itemFor(key).progress = percentDownloaded;
	}

	public final void setProgressAndStatus(String key, int percentDownloaded, CacheItem.CacheItemStatus status)
	{
		// These take the lock twice, so a reader can see the new progress together with the old
		// status in between.
		setProgress(key, percentDownloaded);
		setStatus(key, status);
	}

	public final synchronized void setFileName(String key, String fileName)
	{
		itemFor(key).fileName = fileName;
	}

	public final synchronized CacheItem getItem(String key)
	{
		CacheItem item = items.get(key);
		// A missing key gets a new blank item and is not added, so changes to that item never
		// reach the map.
		return item != null ? item : CacheItem.empty();
	}

	public final CacheItem.CacheItemStatus getStatus(String key)
	{
		return getItem(key).status;
	}

	public final String getFileName(String key)
	{
		return getItem(key).fileName;
	}

	public final String getPath(String key)
	{
		String fileName = getFileName(key);
		// An empty file name gives an empty path instead of the bare cache folder.
		return fileName.length() > 0 ? getCachePath() + File.separator + fileName : "";
	}

	public final boolean isDownloaded(String key)
	{
		return getItem(key).available;
	}

	public final synchronized boolean containsKey(String key)
	{
		return items.containsKey(key);
	}

	public final String getCachePath()
	{
		return cachePath;
	}

	/**
	 * The key's own file name, after a hash of the whole key so that two URIs never share a file.
	 */
	public final String createFileName(String key)
	{
		// hashCode can be negative; toHexString prints its two's-complement form, so the prefix
		// never has a minus sign.
		return Integer.toHexString(key.hashCode()) + "_" + AudioCacheService.extractFileName(key);
	}

	/**
	 * Takes in every entry of the other map; its entries replace this map's for the same key.
	 */
	public final synchronized void mergeFrom(AudioCacheMap other)
	{
		// Locks this map, then the other. The CacheItem objects end up shared by both maps rather
		// than copied, and each put can evict this map's eldest entries and delete their files.
		synchronized (other)
		{
			for (Map.Entry<String, CacheItem> entry : other.items.entrySet())
			{
				items.put(entry.getKey(), entry.getValue());
			}
		}
	}

	final synchronized String toJson() throws JSONException
	{
		JSONArray array = new JSONArray();
		for (Map.Entry<String, CacheItem> entry : items.entrySet())
		{
			CacheItem item = entry.getValue();
			array.put(new JSONObject().put("key", entry.getKey()).put("fileName", item.fileName)
					.put("available", item.available).put("status", item.status.name()).put("progress", item.progress));
		}
		return array.toString();
	}

	final synchronized void putAllFromJson(String json) throws JSONException
	{
		JSONArray array = new JSONArray(json);
		for (int i = 0; i < array.length(); i++)
		{
			JSONObject object = array.getJSONObject(i);
			// Keys already present are updated in place; each new key can evict the eldest entry
			// once the capacity is passed.
			CacheItem item = itemFor(object.getString("key"));
			item.fileName = object.getString("fileName");
			item.available = object.getBoolean("available");
			// valueOf throws IllegalArgumentException for an unknown name, and both the loader and
			// the updater catch that.
			item.status = CacheItem.CacheItemStatus.valueOf(object.getString("status"));
			item.progress = object.getInt("progress");
		}
	}
}
