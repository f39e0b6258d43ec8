/*
 * Reports the player type; the context is unused because the answer is fixed.
 */
package com.cyvira.jahana;

import android.content.Context;

public final class PodcastPreferences
{
	// Tracks are streamed; this app offers no other player type.
	public static PlayerType getPlayerType(Context context)
	{
		return PlayerType.STREAM;
	}
}
