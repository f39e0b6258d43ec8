/*
 * Base activity whose subclasses supply the layout, title, type, class list and toolbar colouring.
 * onCreate installs the layout, and onPostCreate later reads the toolbar theme attribute and
 * passes its colours to applyToolbarColors.
 */
package com.cyvira.jahana;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

public abstract class AndromoActivity extends AppCompatActivity
{
	// A value worked out once and then kept.
	static class LazyFlag
	{
		boolean computed;
		boolean value;
	}

	protected abstract boolean isAdSupported();

	public abstract String[] getActivityClasses();

	protected abstract String getActivityTitle();

	protected abstract String getActivityType();

	protected abstract void setContentLayout();

	protected abstract void applyToolbarColors(int backgroundColor, int foregroundColor);

	@Override
	protected void onCreate(Bundle bundle)
	{
		super.onCreate(bundle);
		// A subclass that calls super.onCreate first has its layout in place for the rest of its
		// own onCreate.
		setContentLayout();
	}

	@Override
	protected void onPostCreate(Bundle bundle)
	{
		super.onPostCreate(bundle);
		// This runs after the subclass's onCreate, once the views it inflates are in place. The
		// toolbar theme gives the background (android:colorBackground, -1 when none) and the
		// foreground (its text colour).
		int themeResId = ThemeUtil.getResourceId(this, R.attr.toolbar_theme);
		// A theme with no toolbar_theme resolves to resource id 0, and the toolbar colours are
		// then left untouched.
		if(themeResId != 0)
		{
			Resources.Theme theme = ThemeUtil.resolveStyle(this, themeResId);
			applyToolbarColors(ThemeUtil.getColor(theme, android.R.attr.colorBackground, -1), ThemeUtil.getColor(theme));
		}
	}

	public void reloadAds()
	{
	}

	protected boolean finishCreateOptionsMenu(MenuInflater menuInflater, Menu menu)
	{
		return true;
	}
}
