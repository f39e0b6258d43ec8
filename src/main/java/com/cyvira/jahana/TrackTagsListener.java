/*
 * Receives the tags a loader has read; from UrlTrackInfoLoader the argument is null when nothing
 * was found.
 */
package com.cyvira.jahana;

interface TrackTagsListener
{
	void onTagsRead(TrackTags tags);
}
