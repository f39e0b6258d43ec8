/*
 * Runs when no track info could be read: closes dialog 3 and shows a long error toast.
 */
package com.cyvira.jahana;

import android.widget.Toast;

final class NoTrackInfoCallback implements Runnable {
	final Audio569369 this$0;

	NoTrackInfoCallback(Audio569369 audio) {
		this$0 = audio;
	}

	@Override
	public final void run() {
		// Dialog 3 is dismissed before the error toast appears.
		this$0.removeDialog(3);
		// A duration of 1 is Toast.LENGTH_LONG.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
