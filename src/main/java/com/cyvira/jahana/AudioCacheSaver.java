/*
 * Writes a registered AudioCacheMap to app-private storage in the foreground. AudioCacheUpdater
 * reuses its write method and its notification. Each request looks the map up in AudioCacheService
 * by FILENAME, serializes it, and broadcasts an action whose last word is the outcome.
 */
package com.cyvira.jahana;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Writes the map registered under FILENAME to that app-private file and replies SAVED, CANCELLED
 * or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {
	/**
	 * Set when the service is destroyed; a save that has not begun writing then ends CANCELLED.
	 */
	private volatile boolean cancelled;

	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}

	/**
	 * The notification AudioCacheSaver and AudioCacheUpdater show in the foreground, on
	 * AudioCacheService's channel.
	 */
	static Notification buildNotification(Context context)
	{
		return new NotificationCompat.Builder(context, "audio_cache")
				.setContentTitle(context.getString(R.string.audio_manager_notification_channel))
				.setSmallIcon(android.R.drawable.stat_notify_sync)
				.setShowWhen(false)
				.build();
	}

	static void write(Context context, String filename, AudioCacheMap map) throws IOException
	{
		// MODE_PRIVATE replaces any earlier file of that name instead of appending to it.
		ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)));

		try {
			// writeObject serializes the whole map, its CacheItems included. Closing in finally
			// flushes the buffer and releases the file even when the write fails.
			out.writeObject(map);
		} finally {
			out.close();
		}
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Started with startForegroundService, so it must enter the foreground at once.
		startForeground(R.id.audio_cache_notification, buildNotification(this));
	}

	@Override
	public void onDestroy()
	{
		cancelled = true;
		// Passing true also removes the notification.
		stopForeground(true);
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String filename = intent.getStringExtra(AudioCacheService.INTENT_EXTRA_FILENAME);
		AudioCacheMap map = AudioCacheService.getCacheMap(filename);
		// result starts as ERROR, so a map missing from the registry and a failed write both
		// report ERROR.
		String result = "ERROR";

		if(cancelled) {
			result = "CANCELLED";
		} else if(map != null) {
			try {
				write(this, filename, map);
				result = "SAVED";
			} catch(IOException e) {
			}
		}

		Intent bcast = new Intent("com.cyvira.jahana.AudioCacheSaver.broadcast." + result);
		bcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Only FILENAME goes back, whereas the loader and the updater copy every request extra.
		bcast.putExtra(AudioCacheService.INTENT_EXTRA_FILENAME, filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(bcast);
	}
}
