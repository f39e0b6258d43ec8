/*
 * Checks the external storage state.
 */
package com.cyvira.jahana;

import android.os.Environment;

public class StorageUtil {
	/**
	 * True when external storage is mounted for writing.
	 */
	public static boolean isAvailable()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public static boolean isDownloadAllowed()
	{
		// Downloading is allowed exactly when storage is writable; there is no other condition.
		return isAvailable();
	}
}
