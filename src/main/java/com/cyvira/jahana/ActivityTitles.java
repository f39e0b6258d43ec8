/*
 * Turns an index into activity_000_classes into a title by building a string resource name from
 * that class entry and looking it up at run time. Any index or name that finds no string falls
 * back to the application's label from the package manager.
 */
package com.cyvira.jahana;

import android.content.Context;

public final class ActivityTitles
{
	// The title of the activity at that index of activity_000_classes ("<class>_activity_title");
	// the app's name for -1 or a class without a title.
	public static String getTitle(Context context, int index)
	{
		String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
		if(index >= 0 && index < classes.length)
		{
			// getIdentifier returns 0 when no string of that name exists, and that sends control
			// to the fallback below.
			int id = context.getResources().getIdentifier(classes[index] + "_activity_title", "string", context.getPackageName());
			if(id != 0) return context.getString(id);
		}
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}
}
