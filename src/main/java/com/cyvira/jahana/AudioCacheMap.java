/*
 * Serializable store of cache records, one per track, keyed by URI string. Setters create a record
 * on first use through obtain. Readers return the shared empty CacheItem for a missing key, so
 * they never return null. Each status change is pushed to an optional listener, and merge folds a
 * loaded map into this one, preferring records that are downloaded.
 */
package com.cyvira.jahana;

import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Cache records by track URI. AudioCacheSaver writes it whole and AudioCacheLoader reads it back;
 * the listeners are not written.
 */
public class AudioCacheMap implements Serializable {
	private static final long serialVersionUID = 1L;

	public interface DeleteListener {
		void onDeleted(String key, String path, boolean result);
	}

	public static final AudioCacheMap EMPTY = new AudioCacheMap(null);
	/**
	 * Both listeners are transient, so after AudioCacheLoader reads a map they are null until
	 * someone sets them again.
	 */
	public transient CacheServiceApi.StatusListener statusListener;
	public transient DeleteListener deleteListener;
	/**
	 * Concurrent, since the cache pass and the saver use it off the main thread.
	 */
	private final Map<String,CacheItem> items = new ConcurrentHashMap<>();

	public AudioCacheMap(DeleteListener deleteListener)
	{
		this.deleteListener = deleteListener;
	}

	private CacheItem find(String key)
	{
		// A null key finds nothing here; ConcurrentHashMap.get would throw on null.
		return key != null ? items.get(key) : null;
	}

	/**
	 * Returns the key's item, adding an empty one when it has none.
	 */
	private CacheItem obtain(String key)
	{
		// Setters must pass a non-null key, because ConcurrentHashMap rejects a null key with
		// NullPointerException.
		CacheItem item = items.get(key);

		if(item == null) {
			item = new CacheItem();
			items.put(key, item);
		}

		return item;
	}

	public boolean isCached(String key)
	{
		CacheItem item = find(key);
		return item != null && item.downloaded;
	}

	public boolean hasItem(String key)
	{
		return find(key) != null;
	}

	public CacheItem getItem(String key)
	{
		CacheItem item = find(key);
		// A missing key gets the one shared CacheItem.empty(), so callers must not change the item
		// this returns.
		return item != null ? item : CacheItem.empty();
	}

	public CacheItem.Status getStatus(String key)
	{
		return getItem(key).status;
	}

	public void setStatus(String key, CacheItem.Status status)
	{
		// The listener is told of every status that is set, even one equal to the old status.
		obtain(key).status = status;

		if(statusListener != null) {
			statusListener.onStatusChanged(key, status);
		}
	}

	public void setFlag(String key, boolean flag)
	{
		obtain(key).downloaded = flag;
	}

	public void setSize(String key, int size)
	{
		obtain(key).size = size;
	}

	/**
	 * Stores the item's file name, as createPath gives it, relative to getDirectory().
	 */
	public void setPath(String key, String path)
	{
		obtain(key).localFile = path;
	}

	/**
	 * Names a file in getDirectory() for the URI: the URI's hash, then its last path segment.
	 */
	public String createPath(String key)
	{
		String name = Uri.parse(key).getLastPathSegment();
		// The hex hash keeps apart two URIs that share a last segment, and characters other than
		// word characters, dots and dashes become underscores. For example, a URI ending in
		// /music/My Song!.mp3 gives the hash, then _My_Song_.mp3. A URI with no path segment gives
		// the hash alone.
		return Integer.toHexString(key.hashCode()) + (name != null ? "_" + name.replaceAll("[^\\w.-]", "_") : "");
	}

	/**
	 * The full path of an item's local file. A key with no item is taken as a localFile itself;
	 * "" when there is no file name.
	 */
	public String getItemPath(String key)
	{
		CacheItem item = find(key);
		String file = item != null ? item.localFile : key;

		if(file == null || file.length() == 0) {
			return "";
		}

		return new File(getDirectory(), file).getPath();
	}

	/**
	 * The folder on external storage that holds the downloaded files.
	 */
	public String getDirectory()
	{
		// The path is rebuilt from the current external storage root on every call.
		return new File(Environment.getExternalStorageDirectory(), "Android/data/com.cyvira.jahana/files/audio_cache").getPath();
	}

	/**
	 * Adds the other map's items. One under a key this map has replaces it, unless only this
	 * map's item is downloaded.
	 */
	public void merge(AudioCacheMap other)
	{
		for(Map.Entry<String,CacheItem> entry : other.items.entrySet()) {
			CacheItem item = items.get(entry.getKey());

			// Worked cases: this map's item is downloaded and the other's is only queued, so this
			// one is kept. Both are downloaded, or neither is, so the other's wins. The other
			// map's CacheItem objects are stored as they are, so both maps then share them.
			if(item == null || !item.downloaded || entry.getValue().downloaded) {
				items.put(entry.getKey(), entry.getValue());
			}
		}
	}
}
