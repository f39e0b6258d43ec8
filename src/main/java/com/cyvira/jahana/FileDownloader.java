/*
 * Downloads one HTTP resource per request. Each download goes into a ".part" file beside the
 * target and is renamed into place only when complete, so the target never holds a partial
 * download. Replies go out as local broadcasts named DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED
 * or ERROR. Requests queue on the IntentService worker thread. CANCEL is read on the main thread,
 * and the running download checks it between chunks through two volatile fields.
 */
package com.cyvira.jahana;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time on the worker thread. Every reply carries
 * the request's extras back, with AUDIO_CACHE_FILENAME and the autoplay request among them.
 */
public class FileDownloader extends IntentService {
	private static final String INTENT_ACTION_CANCEL = "com.cyvira.jahana.FileDownloader.action.CANCEL";
	/**
	 * Each request and each CANCEL carries its own timestamp; comparing them keeps a CANCEL from
	 * stopping a later request for the same URI.
	 */
	private static final String INTENT_EXTRA_TIMESTAMP = "com.cyvira.jahana.extra.TIMESTAMP";
	private LocalBroadcastManager broadcaster;
	/**
	 * Written by CANCEL on the main thread and read by the download on the worker thread.
	 */
	private volatile String cancelUri;
	private volatile long cancelTime;

	public FileDownloader()
	{
		super("FileDownloader");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// CANCEL is handled here on the main thread. Queued for onHandleIntent, it would wait
		// until the running download finished.
		if(intent != null && INTENT_ACTION_CANCEL.equals(intent.getAction())) {
			// A newer CANCEL overwrites an older one, so only one URI is cancelled at a time.
			cancelTime = intent.getLongExtra(INTENT_EXTRA_TIMESTAMP, 0);
			cancelUri = intent.getStringExtra(AudioCacheService.INTENT_EXTRA_FROM_URI);
		}

		// super still queues CANCEL like any other request, and onHandleIntent then skips it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * A CANCEL for this URI stops its downloads begun at or before the CANCEL's time.
	 */
	private boolean isCancelled(String fromUri, long timestamp)
	{
		// For example, a request stamped 1000 is stopped by a CANCEL stamped 1500 for the same
		// URI, but a request stamped 2000 is not.
		return fromUri.equals(cancelUri) && timestamp <= cancelTime;
	}

	private Intent reply(Intent request, String name)
	{
		Intent intent = new Intent("com.cyvira.jahana.FileDownloader.broadcast." + name);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtras(request);
		return intent;
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if(intent == null || INTENT_ACTION_CANCEL.equals(intent.getAction())) {
			return;
		}

		String fromUri = intent.getStringExtra(AudioCacheService.INTENT_EXTRA_FROM_URI);
		long timestamp = intent.getLongExtra(INTENT_EXTRA_TIMESTAMP, 0);
		// TO_PATH is required, because new File throws on a null path.
		File file = new File(intent.getStringExtra(AudioCacheService.INTENT_EXTRA_TO_PATH));

		File partFile = new File(file.getPath() + ".part");
		HttpURLConnection connection = null;

		try {
			// DOWNLOADING goes out before the connection is made, so it is sent even when the
			// connection then fails.
			broadcaster.sendBroadcast(reply(intent, "DOWNLOADING"));
			connection = (HttpURLConnection)new URL(fromUri).openConnection();
			connection.setRequestProperty("Accept", intent.getStringExtra("com.cyvira.jahana.extra.ACCEPT_HEADER"));
			int code = connection.getResponseCode();

			if(code != HttpURLConnection.HTTP_OK) {
				// Any status other than 200 becomes an ERROR whose message is the code and the
				// reason, such as "404 Not Found".
				throw new IOException(code + " " + connection.getResponseMessage());
			}

			// The type is compared without its parameters, so "text/html; charset=utf-8" is
			// refused as "text/html".
			String type = connection.getContentType();
			ArrayList<String> unacceptableTypes = intent.getStringArrayListExtra("com.cyvira.jahana.extra.UNACCEPTABLE_MIME_TYPES");

			if(type != null && unacceptableTypes != null && unacceptableTypes.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
				throw new IOException(type);
			}

			// getContentLength gives -1 when the server sends no length, and TOTAL_BYTES then
			// carries -1.
			long total = connection.getContentLength();
			long progress = 0;
			// lastReport starts at 0, so the first chunk always sends PROGRESS.
			long lastReport = 0;
			boolean cancelled = false;
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(partFile);

			try {
				byte[] buffer = new byte[16384];

				for(int count; (count = in.read(buffer)) != -1; ) {
					// Cancellation is checked after each read, so a CANCEL takes effect within one
					// chunk and the bytes just read are not written.
					if(isCancelled(fromUri, timestamp)) {
						cancelled = true;
						break;
					}

					out.write(buffer, 0, count);
					progress += count;

					// PROGRESS goes out at most once a second.
					if(System.currentTimeMillis() - lastReport >= 1000) {
						lastReport = System.currentTimeMillis();
						broadcaster.sendBroadcast(reply(intent, "PROGRESS").putExtra("com.cyvira.jahana.extra.PROGRESS_BYTES", progress).putExtra("com.cyvira.jahana.extra.TOTAL_BYTES", total));
					}
				}
			} finally {
				// Both streams close even when a read fails, and before the part file is renamed
				// or deleted.
				out.close();
				in.close();
			}

			if(cancelled) {
				partFile.delete();
				broadcaster.sendBroadcast(reply(intent, "CANCELLED"));
			} else if(partFile.renameTo(file)) {
				broadcaster.sendBroadcast(reply(intent, "DOWNLOADED"));
			} else {
				// A failed rename becomes an IOException, so the ERROR path deletes the part file
				// and reports the target path.
				throw new IOException(file.getPath());
			}
		} catch(IOException e) {
			// On every IOException the part file is deleted so no partial data is left; the ERROR
			// message is the exception's message and can be null.
			partFile.delete();
			broadcaster.sendBroadcast(reply(intent, "ERROR").putExtra(AudioCacheService.INTENT_EXTRA_ERROR_MESSAGE, e.getMessage()));
		} finally {
			if(connection != null) {
				// The connection is closed on every path: done, cancelled or failed.
				connection.disconnect();
			}
		}
	}
}
