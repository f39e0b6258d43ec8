/*
 * Shares one tag-reading step among background metadata loaders. A subclass points a retriever at
 * its source and then calls readTags, which gathers artist, album and year into one holder.
 */
package com.cyvira.jahana;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

// The base of the track info loaders, so one field can hold any of them.
abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R>
{
	// Artist, album and year from the retriever; null when none of them could be read.
	static TrackTags readTags(MediaMetadataRetriever retriever)
	{
		TrackTags tags = new TrackTags();
		tags.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		tags.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		tags.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		// One readable tag is enough to return the holder, and the tags that could not be read
		// stay null.
		if(tags.artist == null && tags.album == null && tags.year == null) return null;
		return tags;
	}
}
