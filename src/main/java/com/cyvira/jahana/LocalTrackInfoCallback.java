/*
 * Takes the tags read for a local track and copies them, with the item's title and description,
 * into Audio569369's track-info fields. It then swaps dialog 3 for dialog 2 to show them.
 */
package com.cyvira.jahana;

final class LocalTrackInfoCallback implements TrackTagsListener {
	final Audio569369 this$0;
	final AudioItem item;

	LocalTrackInfoCallback(Audio569369 audio, AudioItem item) {
		this$0 = audio;
		this.item = item;
	}

	@Override
	public final void onTagsRead(final TrackTags tags) {
		// Dialog 3 is removed before dialog 2 is shown.
		this$0.removeDialog(3);
		this$0.trackInfoTask = null;
		this$0.trackInfoTitle = item.title;
		// Null tags blank artist, album and year, so nothing from the previous track remains.
		if (tags != null) {
			this$0.trackInfoArtist = tags.artist;
			this$0.trackInfoAlbum = tags.album;
			this$0.trackInfoYear = tags.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		// Local tracks have no stream info, so the Shoutcast line is always blank.
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		// The dialog opens at the top rather than at the previous track's offset.
		this$0.trackInfoScrollY = 0;
		// showingTrackInfo is set only after the scroll offset is reset.
		this$0.showingTrackInfo = true;
		this$0.trackInfoItem = null;
		this$0.showDialog(2);
	}
}
