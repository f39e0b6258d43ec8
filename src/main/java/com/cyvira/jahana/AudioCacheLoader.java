/*
 * Loads a saved cache map in the background. Each request deserializes the AudioCacheMap stored
 * under FILENAME and registers it with AudioCacheService under that name. It then broadcasts an
 * action whose last word is the outcome. Requests run one at a time on the IntentService worker
 * thread.
 */
package com.cyvira.jahana;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;

/**
 * Reads FILENAME into a map and registers it with AudioCacheService, then replies LOADED,
 * FILE_NOT_FOUND, CANCELLED or ERROR with the request's extras (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {
	/**
	 * Set when the service is destroyed; a load that has not begun then ends CANCELLED.
	 */
	private volatile boolean cancelled;

	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}

	/**
	 * Reads a map AudioCacheSaver wrote to the app-private file.
	 */
	static AudioCacheMap read(Context context, String filename) throws IOException, ClassNotFoundException
	{
		// openFileInput throws FileNotFoundException when the file does not exist, and
		// onHandleIntent reports that as FILE_NOT_FOUND rather than ERROR.
		ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(context.openFileInput(filename)));

		try {
			// A file that holds some other type fails this cast with ClassCastException, which
			// onHandleIntent reports as ERROR.
			return (AudioCacheMap)in.readObject();
		} finally {
			in.close();
		}
	}

	@Override
	public void onDestroy()
	{
		cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String filename = intent.getStringExtra(AudioCacheService.INTENT_EXTRA_FILENAME);
		// result stays LOADED unless cancellation or a failure overwrites it.
		String result = "LOADED";

		if(cancelled) {
			result = "CANCELLED";
		} else {
			try {
				// Registered before LOADED, since the service takes the map from the registry.
				AudioCacheService.putCacheMap(filename, read(this, filename));
			} catch(FileNotFoundException e) {
				result = "FILE_NOT_FOUND";
			} catch(IOException | ClassNotFoundException | ClassCastException e) {
				result = "ERROR";
			}
		}

		Intent bcast = new Intent("com.cyvira.jahana.AudioCacheLoader.broadcast." + result);
		bcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The reply carries every request extra, so a receiver learns which file and which
		// follow-up it asked for without keeping state of its own.
		bcast.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(bcast);
	}
}
