/*
 * Integer codes for an interstitial's outcome, numbered 0 to 3 from UNAVAILABLE to FAILED; no
 * other value is defined here.
 */
package com.ElraVia.RobertBarron;

/**
 * The states of an interstitial ad, as InterstitialHelperBase.getState reports them.
 */
final class AdState
{
	static final int UNAVAILABLE = 0;
	static final int DISMISSED = 1;
	static final int COMPLETED = 2;
	static final int FAILED = 3;

	private AdState()
	{
	}
}
