/*
 * One-shot AsyncTask: it is executed with a path, File.delete runs off the UI thread, and the
 * callback gets true only if the file was removed.
 */
package com.cyvira.jahana;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given path in the background and reports the result on the UI thread.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {
	public interface DeleteCallback {
		void onResult(boolean result);
	}

	private final DeleteCallback callback;

	public FileDeleter(DeleteCallback callback)
	{
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths)
	{
		// Only the first path is used.
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean result)
	{
		callback.onResult(result);
	}
}
