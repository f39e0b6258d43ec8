package com.cyvira.jahana;

final class Audio569369$18 implements Runnable {
	final Audio569369 this$0;
	final AudioItem item;

	Audio569369$18(Audio569369 audio, AudioItem item) {
		this$0 = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		// This matches the tag listener but has no tags, so every field except title and path is
		// blank.
		this$0.removeDialog(3);
		Audio569369.cleanupCurrentTrackInfo(this$0);
		// Here the graphic is redrawn before the fields and ready are set.
		Audio569369.setPlayPauseGraphic(this$0);
		this$0.title = item.title;
		this$0.artist = "";
		this$0.album = "";
		this$0.genre = "";
		this$0.comment = "";
		this$0.path = item.path;
		Audio569369.scanCurrentAlbumArt(this$0);
		this$0.ready = true;
		this$0.showDialog(2);
	}
}
