/*
 * Decides what a banner container shows by asking AdConfig for the activity's config; a null
 * config empties the layout and hides it.
 */
package com.cyvira.jahana;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public final class AdLoader
{
	public static void loadBanner(Activity activity, LinearLayout layout)
	{
		// A screen with no banner layout is left alone.
		if(layout == null) return;
		// With no ad config the layout stays empty and hidden.
		if(AdConfig.forActivity(activity) == null)
		{
			layout.removeAllViews();
			layout.setVisibility(View.GONE);
		}
	}

	// No ad is ever loaded, so there is nothing to reset.
	public static void reset()
	{
	}
}
