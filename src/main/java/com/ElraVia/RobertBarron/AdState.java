package com.ElraVia.RobertBarron;

/**
 * The states of an interstitial ad, as InterstitialHelperBase.getState reports them.
 */
final class AdState
{
	static final int UNAVAILABLE = 0;
	static final int LOADING = 1;
	static final int READY = 2;
	static final int SHOWING = 3;
	static final int DISMISSED = 4;
	static final int COMPLETED = 5;
	static final int FAILED = 6;

	private AdState()
	{
	}
}
