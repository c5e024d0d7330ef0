/*
 * Holds the Placement values that AdLoader.loadAd takes; CONTENT is the only one.
 */
package com.ElraVia.RobertBarron;

/**
 * Where an ad goes on a screen (part of the ad service's stand-in, see AdLoader).
 */
final class AdSettings
{
	private AdSettings()
	{
	}

	enum Placement
	{
		CONTENT
	}
}
