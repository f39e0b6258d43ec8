/*
 * Reads the tags of one asset file on a background thread, and always closes the descriptor it was
 * given. The listener gets the tags, or null when they could not be read, back on the UI thread.
 */
package com.cyvira.jahana;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

// Reads an asset's tags in the background and hands them to the listener on the UI thread.
class AssetTrackInfoLoader extends TrackInfoTask<AssetFileDescriptor, TrackTags>
{
	private final TrackTagsListener listener;

	AssetTrackInfoLoader(TrackTagsListener listener)
	{
		this.listener = listener;
	}

	@Override
	protected TrackTags doInBackground(AssetFileDescriptor... files)
	{
		// Only the first descriptor is read, and this task closes it in the finally block.
		AssetFileDescriptor file = files[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
			return readTags(retriever);
		}
		catch (RuntimeException e)
		{
			return null;
		}
		finally
		{
			try
			{
				// The retriever is released before the file is closed; an IOException from close
				// is only logged.
				retriever.release();
				file.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onPostExecute(TrackTags tags)
	{
		listener.onTagsRead(tags);
	}
}
