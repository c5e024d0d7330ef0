package com.ElraVia.RobertBarron;

/**
 * The custom views' styleables.
 */
final class AppResources
{
	private AppResources()
	{
	}

	static final class Styleables
	{
		static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
		static final int[] ScrimInsetsFrameLayout = R.styleable.ScrimInsetsFrameLayout;
		static final int[] SlidingPanel = R.styleable.SlidingPanel;
		static final int[] TintableImageView = R.styleable.TintableImageView;
	}
}
