package com.cyvira.jahana;

final class Audio569369$16 implements TrackPreparer.Callback {
	final Audio569369 this$0;
	final AudioItem item;

	Audio569369$16(Audio569369 audio, AudioItem item) {
		this$0 = audio;
		this.item = item;
	}

	@Override
	public final void onPrepared(final PreparedTrack track) {
		Audio569369.commitPlayPauseChange(this$0, item, track);
	}

	@Override
	public final void onError(final String errorMessage, final int errorCode) {
		// Only codes -3 and -1 store the message. Other error codes leave errorMessage unchanged.
		if (errorCode == -3 || errorCode == -1)
			this$0.errorMessage = errorMessage;
	}
}
