package com.cyvira.jahana;

final class Audio569369$17 implements TrackTagsListener {
	final Audio569369 this$0;
	final AudioItem item;

	Audio569369$17(Audio569369 audio, AudioItem item) {
		this$0 = audio;
		this.item = item;
	}

	@Override
	public final void onTagsRead(final TrackTags tags) {
		// Dialog 3 is removed before dialog 2 is shown.
		this$0.removeDialog(3);
		Audio569369.cleanupCurrentTrackInfo(this$0);
		this$0.title = item.title;
		// Null tags blank artist, album and genre, so nothing from the previous track remains.
		if (tags != null) {
			this$0.artist = tags.artist;
			this$0.album = tags.album;
			this$0.genre = tags.genre;
		} else {
			this$0.artist = "";
			this$0.album = "";
			this$0.genre = "";
		}
		this$0.comment = "";
		this$0.path = item.path;
		Audio569369.scanCurrentAlbumArt(this$0);
		// ready is set only after the album art scan.
		this$0.ready = true;
		Audio569369.setPlayPauseGraphic(this$0);
		this$0.showDialog(2);
	}
}
