/*
 * Reads resources and colours from themes, resolving attribute references. Colour lookups accept
 * literal colours and colour state lists, taking a list's default colour, and otherwise return the
 * given fallback.
 */
package com.cyvira.jahana;

import android.content.Context;
import android.content.res.Resources;
import android.support.v4.content.res.ResourcesCompat;
import android.util.TypedValue;

public final class ThemeUtil
{
	// The resource a theme attribute names, or 0.
	public static int getResourceId(Context context, int attr)
	{
		TypedValue value = new TypedValue();
		if(!context.getTheme().resolveAttribute(attr, value, true)) return 0;
		// resourceId is 0 when the attribute holds a literal value rather than a resource.
		return value.resourceId;
	}

	// A theme made of the style alone, such as the toolbar theme.
	public static Resources.Theme resolveStyle(Context context, int styleId)
	{
		// Starts from an empty theme, so only the style's own attributes and those of its parents
		// are set.
		Resources.Theme theme = context.getResources().newTheme();
		theme.applyStyle(styleId, true);
		return theme;
	}

	// The style's text colour (android:textColorPrimary), white when it has none.
	public static int getColor(Resources.Theme theme)
	{
		return getColor(theme, android.R.attr.textColorPrimary, 0xFFFFFFFF);
	}

	// The style's secondary text colour (android:textColorSecondary), or the default.
	public static int getColorOrDefault(Resources.Theme theme, int defaultColor)
	{
		return getColor(theme, android.R.attr.textColorSecondary, defaultColor);
	}

	// A colour attribute of the context's theme, or -1 when the theme has none.
	public static int getAttrColor(Context context, int attr)
	{
		// -1 is also opaque white (0xFFFFFFFF), so a white attribute and a missing one look the
		// same.
		return getColor(context.getTheme(), attr, -1);
	}

	static int getColor(Resources.Theme theme, int attr, int defaultColor)
	{
		TypedValue value = new TypedValue();
		if(!theme.resolveAttribute(attr, value, true)) return defaultColor;
		// Literal colours such as #RGB or #AARRGGBB hold their ARGB value in data.
		if(value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) return value.data;
		// A colour state list gives its default colour.
		if(value.resourceId != 0) return ResourcesCompat.getColorStateList(theme.getResources(), value.resourceId, theme).getDefaultColor();
		return defaultColor;
	}
}
