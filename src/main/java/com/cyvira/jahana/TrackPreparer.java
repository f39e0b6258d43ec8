/*
 * Callback contract for a track preparer: either the prepared info, or an error message with its
 * code.
 */
package com.cyvira.jahana;

interface TrackPreparer
{
	interface Callback
	{
		void onPrepared(ShoutcastInfo info);

		void onError(String message, int code);
	}
}
