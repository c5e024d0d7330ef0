/*
 * Static helpers that read the given context's theme or wrap a context in another theme.
 */
package com.ElraVia.RobertBarron;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Theme look-ups.
 */
final class ThemeUtils
{
	private ThemeUtils()
	{
	}

	/**
	 * The resource id that a theme attribute names, or 0.
	 */
	static int resolveAttribute(Context context, int attr)
	{
		TypedValue value = new TypedValue();
		// With resolveRefs true, references are followed to the final value. An attribute the
		// theme lacks gives 0 rather than an exception.
		return (context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0);
	}

	static Context getThemedContext(Context context, int themeResId)
	{
		return new ContextThemeWrapper(context, themeResId);
	}

	/**
	 * The theme's primary text colour.
	 */
	static int getTextColor(Context context)
	{
		TypedArray a = context.obtainStyledAttributes(new int[] { android.R.attr.textColorPrimary });
		// 0xDFFFFFFF is used only when the theme gives no primary text colour. After recycle the
		// TypedArray must not be read again.
		int color = a.getColor(0, 0xDFFFFFFF);
		a.recycle();
		return color;
	}
}
