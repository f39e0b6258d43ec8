/*
 * Serializable cache record kept in AudioCacheMap, whose setters change its public fields
 * directly.
 */
package com.cyvira.jahana;

import java.io.Serializable;

/**
 * One track's cache record: whether its file is downloaded, the file's name in the cache
 * directory, its status and its size.
 */
public class CacheItem implements Serializable {
	private static final long serialVersionUID = 1L;
	private static final CacheItem EMPTY = new CacheItem();

	public enum Status {
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
	}

	public boolean downloaded;
	public String localFile;
	/**
	 * NONE is the default, and it is what getStatus reports for a key with no record.
	 */
	public Status status = Status.NONE;
	public int size;

	/**
	 * One shared item standing for a missing record.
	 */
	public static CacheItem empty()
	{
		return EMPTY;
	}
}
