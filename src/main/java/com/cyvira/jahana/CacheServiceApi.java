/*
 * Declares the status callback that AudioCacheMap calls from setStatus.
 */
package com.cyvira.jahana;

public interface CacheServiceApi {
	/**
	 * Told of every status an AudioCacheMap item is given.
	 */
	interface StatusListener {
		void onStatusChanged(String key, CacheItem.Status status);
	}
}
