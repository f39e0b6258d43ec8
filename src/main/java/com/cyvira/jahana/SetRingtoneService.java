/*
 * Runs on the IntentService worker thread, one intent at a time. onHandleIntent reads the item,
 * its asset folder and the sound type from extras. setSound picks the public folder, copy writes
 * the track there, and the new file is added to the media store and made the default for that
 * type. Any exception along the way, not only IOException, becomes the ERROR broadcast with the
 * exception's text in MESSAGE.
 */
package com.cyvira.jahana;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a track into the public Ringtones, Notifications or Alarms folder, adds it to the media
 * store and makes it the default sound of its type. RINGTONE_SET or ERROR is broadcast after.
 */
public class SetRingtoneService extends IntentService {

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		// A null intent does nothing and sends no broadcast.
		if (intent != null) {
			final AudioItem item = intent.getParcelableExtra("com.cyvira.jahana.SetRingtoneService.AUDIO_ITEM");
			final String folder = intent.getStringExtra("com.cyvira.jahana.SetRingtoneService.AUDIO_FOLDER");
			// The type is one of RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM.
			final int type = intent.getIntExtra("com.cyvira.jahana.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
			final Intent result = new Intent();
			result.addCategory("android.intent.category.DEFAULT");
			try {
				this.setSound(item, folder, type);
				result.setAction("com.cyvira.jahana.SetRingtoneService.RINGTONE_SET");
			} catch (final Exception e) {
				result.setAction("com.cyvira.jahana.SetRingtoneService.ERROR");
				result.putExtra("com.cyvira.jahana.SetRingtoneService.MESSAGE", e.toString());
			}
			// The result goes through LocalBroadcastManager, so only receivers in this app get it.
			LocalBroadcastManager.getInstance(this).sendBroadcast(result);
		}
	}

	private void setSound(final AudioItem item, final String folder, final int type) throws IOException {
		final String directory;
		if (type == RingtoneManager.TYPE_NOTIFICATION) {
			directory = Environment.DIRECTORY_NOTIFICATIONS;
		} else if (type == RingtoneManager.TYPE_ALARM) {
			directory = Environment.DIRECTORY_ALARMS;
		} else {
			// Any other type value uses the Ringtones folder.
			directory = Environment.DIRECTORY_RINGTONES;
		}
		final File dir = Environment.getExternalStoragePublicDirectory(directory);
		// An existing folder is used; otherwise it is created. If both fail, the work ends before
		// anything is copied.
		if (dir == null || !(dir.isDirectory() || dir.mkdirs())) {
			throw new IOException("No folder for " + directory);
		}
		// The copy keeps the track's own file name, so its extension still tells its format.
		final File file = new File(dir, new File(Uri.parse(item.uri).getPath()).getName());
		// Example: the uri "bells/chime.ogg" gives Ringtones/chime.ogg, and an existing file of
		// that name is overwritten.
		this.copy(item, folder, file);

		final ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
		values.put(MediaStore.MediaColumns.TITLE, item.title);
		final String mimeType = URLConnection.guessContentTypeFromName(file.getName());
		values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
		// At most one of these three flags is true.
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		// A row the media store already holds for the path would refuse the new one.
		this.getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.MediaColumns.DATA + "=?", new String[] { file.getAbsolutePath() });
		final Uri uri = this.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
		// A null uri means the insert failed. It is raised as IOException, so ERROR is broadcast.
		if (uri == null) {
			throw new IOException("Not added to the media store: " + file);
		}
		// The default points at the media store row, not at the file path.
		RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
	}

	private void copy(final AudioItem item, final String folder, final File file) throws IOException {
		// An asset is read from assets/<folder>/<uri>, a URI with a scheme through URL, else a file.
		final InputStream in;
		if (item.isAsset()) {
			in = this.getAssets().open(folder + "/" + item.uri);
		} else if (Uri.parse(item.uri).getScheme() != null) {
			in = new URL(item.uri).openStream();
		} else {
			in = new FileInputStream(item.uri);
		}
		// The output is closed before the input, and each is closed even if the copy fails.
		try {
			final OutputStream out = new FileOutputStream(file);
			try {
				final byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}
}
