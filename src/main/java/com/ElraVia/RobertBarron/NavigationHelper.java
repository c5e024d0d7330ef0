/*
 * Static lookups of theme colours and resource strings for screens. Colours resolve through the
 * context's current theme, so the same call can give different values under different themes.
 */
package com.ElraVia.RobertBarron;

import android.content.Context;
import android.util.TypedValue;

/**
 * Colours and names that the screens show, read from the theme and the resources.
 */
final class NavigationHelper
{
	private NavigationHelper()
	{
	}

	static int getAccentColor(Context context)
	{
		return resolveColor(context, R.attr.colorAccent);
	}

	static int getWindowColor(Context context)
	{
		return resolveColor(context, android.R.attr.colorBackground);
	}

	/**
	 * The title of the screen at the given index of the activity list, or "" for none.
	 */
	static String getActivityName(Context context, int index)
	{
		String[] titles = context.getResources().getStringArray(R.array.activity_000_titles);
		// An out-of-range index, for example -1 or titles.length, gives "" instead of throwing.
		return (index >= 0 && index < titles.length ? titles[index] : "");
	}

	/**
	 * The name that shared texts give as their source: the app's name.
	 */
	static String getSourceName(Context context, int accentColor)
	{
		return context.getString(R.string.app_name);
	}

	private static int resolveColor(Context context, int attr)
	{
		TypedValue value = new TypedValue();
		// With resolveRefs true, references are followed to the final value and value.data holds
		// the colour. A theme without the attribute gives -1.
		return (context.getTheme().resolveAttribute(attr, value, true) ? value.data : -1);
	}
}
