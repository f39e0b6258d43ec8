/*
 * Each run reads one source: only the first URI is used. The retriever is released on every path,
 * and every outcome, including failure, reaches the listener.
 */
package com.cyvira.jahana;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

// Reads the tags of the track at a URI in the background and hands them to the listener on the
// UI thread.
class UrlTrackInfoLoader extends TrackInfoTask<String, TrackTags>
{
	private final TrackTagsListener listener;

	UrlTrackInfoLoader(TrackTagsListener listener)
	{
		this.listener = listener;
	}

	@Override
	protected TrackTags doInBackground(String... uris)
	{
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			// The header map is empty. A runtime failure while setting the source or reading the
			// tags gives null, the same result as a track with no tags.
			retriever.setDataSource(uris[0], new HashMap<String, String>());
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
				// Releasing in finally frees the retriever even after a failed read; a failure to
				// release is only printed.
				retriever.release();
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
		// Runs on the UI thread, and tags may be null here.
		listener.onTagsRead(tags);
	}
}
