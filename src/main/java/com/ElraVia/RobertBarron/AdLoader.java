/*
 * Collects the ad calls that screens make around their lifecycle, layouts and clicks. Every method
 * except runAfterAd does nothing. runAfterAd calls the action directly, so a click's action always
 * runs at once on the caller's thread.
 */
package com.ElraVia.RobertBarron;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: no ad network is present, so no ad is loaded or shown, and the
 * action of runAfterAd runs at once.
 */
final class AdLoader
{
	private AdLoader()
	{
	}

	static void initialize()
	{
	}

	/**
	 * Loads no ad: the ad layout stays empty.
	 */
	static void loadAd(Activity activity, LinearLayout adLayout, AdSettings.Placement placement)
	{
	}

	/**
	 * Runs the action that was to follow an interstitial ad.
	 */
	static void runAfterAd(Activity activity, Runnable action)
	{
		action.run();
	}

	static void resume()
	{
	}

	static void onActivityStop(Activity activity)
	{
	}

	static void onInterstitialDone()
	{
	}
}
