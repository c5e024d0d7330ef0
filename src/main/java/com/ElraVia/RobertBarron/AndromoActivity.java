/*
 * Sets up every screen in onCreate: the subclass's layout first, then its toolbar as the action
 * bar, then an up arrow for detail screens. The options menu lists every other screen named by
 * getParentClassNamesArray, and each item's id is that screen's index in the list.
 * onOptionsItemSelected turns the id back into a class in the app's package and starts that class.
 * Subclasses supply the layout, the list and the flags through the abstract methods.
 */
package com.ElraVia.RobertBarron;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.Arrays;

/**
 * Base of the app's screens: lays out the screen and its toolbar, and offers the other screens of
 * the activity list (getParentClassNamesArray) in the options menu.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
	/**
	 * Options menu group of the navigation items; an item's id is its index in the activity list.
	 */
	private static final int NAVIGATION_GROUP = 100;

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract boolean getHandleCustomWindowColor();

	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isParentReachable();

	protected abstract boolean isToolbarEnabled();

	protected abstract void setContentView();

	/**
	 * Called with the toolbar's swatch colour and its text colour; -1 when there is none.
	 */
	protected void onToolbarSwatchReady(int swatchColor, int textColor)
	{
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The layout must be in place before the lookup below, or findViewById finds no toolbar.
		setContentView();
		if (isToolbarEnabled())
		{
			Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
			if (toolbar != null)
				setSupportActionBar(toolbar);
		}
		// A detail screen goes back up to the screen that opened it.
		ActionBar actionBar = getSupportActionBar();
		// getSupportActionBar is null when no toolbar was set and the theme gives no action bar,
		// so the up arrow is then skipped.
		if (actionBar != null && isDetailActivity())
			actionBar.setDisplayHomeAsUpEnabled(true);
	}

	protected void setToolbarTitle(int resId)
	{
		setTitle(resId);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
			actionBar.setTitle(resId);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		return onCreateOptionsMenu(getMenuInflater(), menu, true);
	}

	/**
	 * Adds an item for each other screen of the activity list when navigation is asked for and
	 * this screen is one of that list.
	 */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean navigation)
	{
		// The list is built only when the caller asks for navigation and this screen is itself on
		// the list, as ParentChecker tests.
		if (navigation && isParentReachable())
		{
			String[] classNames = getParentClassNamesArray();
			for (int index = 0; index < classNames.length; index++)
			{
				// The screen's own entry is skipped, but the other items keep their list index as
				// id. With the list {"A", "B", "C"} on screen B, the items are A with id 0 and C
				// with id 2.
				if (!classNames[index].equals(getClass().getSimpleName()))
					menu.add(NAVIGATION_GROUP, index, Menu.NONE, NavigationHelper.getActivityName(this, index));
			}
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getGroupId() == NAVIGATION_GROUP)
		{
			Intent intent = new Intent();
			// The id indexes the same array that built the menu, so the class name resolves as the
			// package name, a dot and the list entry.
			intent.setClassName(this, getPackageName() + "." + getParentClassNamesArray()[item.getItemId()]);
			startActivity(intent);
			return true;
		}
		// The up arrow finishes the detail screen and returns to whatever screen opened it. No
		// parent is started.
		if (item.getItemId() == android.R.id.home && isDetailActivity())
		{
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Tells whether a screen is one of its own activity list, so that the list's navigation
	 * reaches it.
	 */
	static class ParentChecker
	{
		boolean isReachable(AndromoActivity activity, String theme)
		{
			// The test compares simple class names, so a subclass whose simple name differs from
			// its list entry counts as unreachable.
			return Arrays.asList(activity.getParentClassNamesArray()).contains(activity.getClass().getSimpleName());
		}
	}
}
