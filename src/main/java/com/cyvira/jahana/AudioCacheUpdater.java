/*
 * Marks one track as downloaded in a saved cache file and writes the file back. It prefers the map
 * AudioCacheService has registered in memory, so the live map sees the change too. Failing that it
 * reads the file from disk, and it starts an empty map when no file exists yet. It runs in the
 * foreground with the saver's notification.
 */
package com.cyvira.jahana;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records KEY as downloaded at PATH in the cache file AUDIO_CACHE_FILENAME and
 * saves that file, then replies SAVED, CANCELLED or ERROR with every extra it was given.
 */
public class AudioCacheUpdater extends IntentService {
	/**
	 * Set when the service is destroyed; an update that has not begun writing then ends CANCELLED.
	 */
	private volatile boolean cancelled;

	public AudioCacheUpdater()
	{
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Started with startForegroundService, so it must enter the foreground at once.
		startForeground(R.id.audio_cache_notification, AudioCacheSaver.buildNotification(this));
	}

	@Override
	public void onDestroy()
	{
		cancelled = true;
		stopForeground(true);
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String filename = intent.getStringExtra("com.cyvira.jahana.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.cyvira.jahana.extra.KEY");
		String path = intent.getStringExtra("com.cyvira.jahana.extra.PATH");
		String result = "ERROR";

		try {
			// The map registered for that file, else the file itself, else a new map.
			AudioCacheMap map = AudioCacheService.getCacheMap(filename);

			if(map == null) {
				try {
					map = AudioCacheLoader.read(this, filename);
				} catch(FileNotFoundException e) {
					// A missing file is not an error; the first track to finish downloading
					// creates the cache file.
					map = new AudioCacheMap(null);
				}
			}

			// The map keeps file names relative to its directory.
			map.setFlag(key, true);
			map.setStatus(key, CacheItem.Status.DOWNLOADED);
			// For example, a PATH ending in audio_cache/1a2b_song.mp3 is stored as 1a2b_song.mp3.
			map.setPath(key, new File(path).getName());

			if(cancelled) {
				result = "CANCELLED";
			} else {
				AudioCacheSaver.write(this, filename, map);
				result = "SAVED";
			}
		} catch(IOException | ClassNotFoundException | ClassCastException e) {
		}

		Intent bcast = new Intent("com.cyvira.jahana.AudioCacheUpdater.broadcast." + result);
		bcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Copying the request extras hands KEY and PATH back to the receiver.
		bcast.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(bcast);
	}
}
