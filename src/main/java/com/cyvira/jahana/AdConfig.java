/*
 * Gives each activity's ad settings; it always returns null, and AdLoader takes null to mean no
 * ads.
 */
package com.cyvira.jahana;

import android.app.Activity;

public final class AdConfig
{
	// This app's ad network is "none", so no activity has an ad config.
	public static AdConfig forActivity(Activity activity)
	{
		return null;
	}
}
