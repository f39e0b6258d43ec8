/*
 * Fills Audio569369's track-info fields from the item alone, leaving artist, album, year and
 * shoutcast blank, and then swaps dialog 3 for dialog 2.
 */
package com.cyvira.jahana;

final class AssetTrackInfoErrorCallback implements Runnable {
	final Audio569369 this$0;
	final AudioItem item;

	AssetTrackInfoErrorCallback(Audio569369 audio, AudioItem item) {
		this$0 = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		// This matches the tag listener but has no tags, so every field except title and
		// description is blank.
		this$0.removeDialog(3);
		// Clearing trackInfoTask marks the lookup as finished.
		this$0.trackInfoTask = null;
		// Here the item is cleared before the fields and showingTrackInfo are set.
		this$0.trackInfoItem = null;
		this$0.trackInfoTitle = item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		// The info dialog opens scrolled to the top.
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
