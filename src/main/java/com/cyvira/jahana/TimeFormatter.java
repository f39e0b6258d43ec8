/*
 * Turns a millisecond count into clock text, clamping negatives to zero and dropping any leftover
 * milliseconds.
 */
package com.cyvira.jahana;

import java.util.Locale;

public final class TimeFormatter
{
	// Milliseconds as m:ss, or h:mm:ss from an hour.
	public static String format(int ms)
	{
		int seconds = Math.max(ms, 0) / 1000;
		int hours = seconds / 3600;
		// For example, 3725000 ms is 3725 s, which gives 1:02:05; minutes wrap at 60 only in this
		// branch.
		if(hours > 0) return String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
