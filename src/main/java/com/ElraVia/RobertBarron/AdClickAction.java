/*
 * Wraps an activity and an intent in a Runnable, so that AdLoader.runAfterAd can open the screen
 * later without knowing what the action is.
 */
package com.ElraVia.RobertBarron;

import android.app.Activity;
import android.content.Intent;

/**
 * Opens a screen once the ad that a click may show is done.
 */
final class AdClickAction implements Runnable
{
	private final Activity activity;
	private final Intent intent;

	AdClickAction(Activity activity, Intent intent)
	{
		this.activity = activity;
		this.intent = intent;
	}

	@Override
	public void run()
	{
		activity.startActivity(intent);
	}
}
