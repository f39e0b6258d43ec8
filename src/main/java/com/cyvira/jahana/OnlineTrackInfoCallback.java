/*
 * Passes a stream's status info on to showTrackInfo, and keeps the message of a failed lookup in
 * lastBadHtml.
 */
package com.cyvira.jahana;

final class OnlineTrackInfoCallback implements TrackPreparer.Callback {
	final Audio569369 this$0;
	final AudioItem item;

	OnlineTrackInfoCallback(Audio569369 audio, AudioItem item) {
		this$0 = audio;
		this.item = item;
	}

	@Override
	public final void onPrepared(final ShoutcastInfo info) {
		// The loader follows every error with onPrepared(ShoutcastInfo.empty()), so this runs
		// after a failure too.
		this$0.showTrackInfo(item, info);
	}

	@Override
	public final void onError(final String errorMessage, final int errorCode) {
		// Only codes -3 and -1 store the message. Other error codes leave lastBadHtml unchanged.
		if (errorCode == -3 || errorCode == -1)
			this$0.lastBadHtml = errorMessage;
	}
}
